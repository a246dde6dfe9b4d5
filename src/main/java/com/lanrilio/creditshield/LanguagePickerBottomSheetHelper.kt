/*
 * Shows a bottom sheet for picking one of four languages and, on Apply, saves the choice and
 * restarts the app at MainActivity. A local selection starts from the saved language. Card taps
 * change it and redraw the radio icons and card styles, and only Apply persists it. In forced mode
 * the sheet cannot be cancelled by back press or outside taps and Cancel is hidden, so Apply is
 * the only way out.
 */
package com.lanrilio.creditshield

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView

object LanguagePickerBottomSheetHelper {

    /**
     * onLanguageApplied runs after the choice is saved and the sheet dismissed, but before the
     * restart intent is started.
     */
    fun show(
        activity: Activity,
        forceSelection: Boolean,
        onLanguageApplied: (() -> Unit)? = null
    ) {
        val dialog = BottomSheetDialog(activity)
        val view = activity.layoutInflater.inflate(R.layout.dialog_language_picker, null)
        dialog.setContentView(view)
        // Both cancel paths are switched off together when selection is forced: back press and
        // touches outside the sheet.
        dialog.setCancelable(!forceSelection)
        dialog.setCanceledOnTouchOutside(!forceSelection)

        val tvTitle = view.findViewById<TextView>(R.id.tvLanguageTitle)
        val tvSubtitle = view.findViewById<TextView>(R.id.tvLanguageSubtitle)
        val cardEnglish = view.findViewById<MaterialCardView>(R.id.cardLangEnglish)
        val cardHindi = view.findViewById<MaterialCardView>(R.id.cardLangHindi)
        val cardGujarati = view.findViewById<MaterialCardView>(R.id.cardLangGujarati)
        val cardMarathi = view.findViewById<MaterialCardView>(R.id.cardLangMarathi)

        val checkEn = view.findViewById<ImageView>(R.id.ivLangEnglishCheck)
        val checkHi = view.findViewById<ImageView>(R.id.ivLangHindiCheck)
        val checkGu = view.findViewById<ImageView>(R.id.ivLangGujaratiCheck)
        val checkMr = view.findViewById<ImageView>(R.id.ivLangMarathiCheck)

        val btnCancel = view.findViewById<MaterialButton>(R.id.btnLanguageCancel)
        val btnApply = view.findViewById<MaterialButton>(R.id.btnLanguageApply)

        tvTitle.text =
            if (forceSelection) activity.getString(R.string.select_language_to_continue)
            else activity.getString(R.string.choose_language)
        tvSubtitle.text =
            if (forceSelection) activity.getString(R.string.language_picker_force_subtitle)
            else activity.getString(R.string.language_picker_subtitle)

        btnCancel.visibility = if (forceSelection) View.GONE else View.VISIBLE

        // Held locally and captured by the click lambdas. A saved code other than en, hi, gu or mr
        // leaves every card unselected until one is tapped.
        var selectedLang = LanguageManager.getSavedLanguage(activity)

        // Recomputes every indicator from selectedLang, so only the tapped card shows as selected.
        // For example, tapping Hindi sets hi on and en, gu and mr off.
        fun updateChecks() {
            checkEn.setImageResource(
                if (selectedLang == "en") android.R.drawable.radiobutton_on_background
                else android.R.drawable.radiobutton_off_background
            )
            checkHi.setImageResource(
                if (selectedLang == "hi") android.R.drawable.radiobutton_on_background
                else android.R.drawable.radiobutton_off_background
            )
            checkGu.setImageResource(
                if (selectedLang == "gu") android.R.drawable.radiobutton_on_background
                else android.R.drawable.radiobutton_off_background
            )
            checkMr.setImageResource(
                if (selectedLang == "mr") android.R.drawable.radiobutton_on_background
                else android.R.drawable.radiobutton_off_background
            )

            styleCard(activity, cardEnglish, selectedLang == "en")
            styleCard(activity, cardHindi, selectedLang == "hi")
            styleCard(activity, cardGujarati, selectedLang == "gu")
            styleCard(activity, cardMarathi, selectedLang == "mr")
        }

        // Initial draw so the saved language already shows as selected before any tap.
        updateChecks()

        cardEnglish.setOnClickListener {
            selectedLang = "en"
            updateChecks()
        }
        cardHindi.setOnClickListener {
            selectedLang = "hi"
            updateChecks()
        }
        cardGujarati.setOnClickListener {
            selectedLang = "gu"
            updateChecks()
        }
        cardMarathi.setOnClickListener {
            selectedLang = "mr"
            updateChecks()
        }

        // Dismisses without saving, so the pending selection is discarded.
        btnCancel.setOnClickListener { dialog.dismiss() }

        btnApply.setOnClickListener {
            LanguageManager.saveLanguage(activity, selectedLang)
            // Sets the flag read by hasUserChosenLanguage, even when the applied language equals
            // the one already saved.
            LanguageManager.markLanguageChosen(activity)
            dialog.dismiss()
            onLanguageApplied?.invoke()

            // ✅ Go to main screen with new language
            val intent = Intent(activity, MainActivity::class.java).apply {
                // NEW_TASK together with CLEAR_TASK starts MainActivity in a fresh task with the
                // existing activities removed, so screens are created anew.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            activity.startActivity(intent)
            activity.finishAffinity()
        }

        dialog.show()
    }

    /**
     * Selected cards get the soft brand fill with a 2 px brand-coloured stroke. Other cards get
     * the surface fill with a 1 px light border.
     */
    private fun styleCard(activity: Activity, card: MaterialCardView, selected: Boolean) {
        val selectedColor = ContextCompat.getColor(activity, R.color.brand_soft)
        val normalColor = ContextCompat.getColor(activity, R.color.surface)
        val strokeSelected = ContextCompat.getColor(activity, R.color.brand_primary)
        val strokeNormal = ContextCompat.getColor(activity, R.color.border_light)

        card.setCardBackgroundColor(if (selected) selectedColor else normalColor)
        card.strokeColor = if (selected) strokeSelected else strokeNormal
        card.strokeWidth = if (selected) 2 else 1
    }
}
