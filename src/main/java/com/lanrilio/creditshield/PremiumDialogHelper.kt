/*
 * Shows a cancellable dialog saying premium is required. Its upgrade button opens SettingsActivity
 * with an extra asking for the subscription section. When finishAfterDismiss is true, the calling
 * activity finishes however the dialog closes. Each finish is guarded so an activity that is
 * already finishing or destroyed is left alone.
 */
package com.lanrilio.creditshield

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater

import androidx.appcompat.app.AlertDialog

import com.google.android.material.button.MaterialButton

object PremiumDialogHelper {
    fun showPremiumRequiredDialog(activity: Activity, finishAfterDismiss: Boolean = false) {
        // Showing a dialog on a finishing or destroyed activity can throw a window error, so this
        // returns early.
        if (activity.isFinishing || activity.isDestroyed) return
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_premium_required, null)
        val dialog = AlertDialog.Builder(activity).setView(view).create()
        // The transparent window background lets the layout's own shape show in place of the
        // default dialog frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(true)
        dialog.setCancelable(true)

        view.findViewById<MaterialButton>(R.id.btnUpgradeNow).setOnClickListener {
            // The isShowing check stops a quick second tap from running the navigation twice.
            if (dialog.isShowing) {
                dialog.dismiss()
                if (!activity.isFinishing && !activity.isDestroyed) {
                    val intent =
                        Intent(
                            activity,
                            SettingsActivity::class.java
                        ).apply { putExtra("open_subscription_section", true) }
                    activity.startActivity(intent)
                }
                if (finishAfterDismiss && !activity.isFinishing && !activity.isDestroyed) {
                    activity.finish()
                }
            }
        }

        dialog.setOnCancelListener {
            if (finishAfterDismiss && !activity.isFinishing && !activity.isDestroyed) {
                activity.finish()
            }
        }
        // Dismiss also fires after a cancel or a button tap. isChangingConfigurations skips
        // finishing when the dismiss comes from a configuration change tearing the activity down.
        dialog.setOnDismissListener {
            if (finishAfterDismiss &&
                !activity.isFinishing &&
                !activity.isDestroyed &&
                !activity.isChangingConfigurations
            ) {
                activity.finish()
            }
        }
        dialog.show()
    }
}
