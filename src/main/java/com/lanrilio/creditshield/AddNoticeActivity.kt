/*
 * Lets a user create a notice in the Firestore "app_updates" collection, or edit one when the
 * intent carries a non-blank "edit_notice_id". The form holds a title, a message, an optional
 * video link, an optional image and an optional schedule time. In edit mode the stored document is
 * first read back into these fields. Publishing runs validation, an optional past-time dialog and
 * a confirmation dialog, then either uploads the image to Storage before the Firestore write or
 * does the write alone. Three fields, scheduledAtMs, selectedImageUri and existingImageUrl, carry
 * the form state between pickers, preview and save, while isSaving and setSavingState block repeat
 * saves during a request.
 */
package com.lanrilio.creditshield

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class AddNoticeActivity : AppCompatActivity() {
    /**
     * Set once in onCreate from the intent extra. It picks the header texts and button labels,
     * chooses update or add, and decides whether a finished save closes the screen or clears the
     * form.
     */
    private var isEditMode = false
    private var editNoticeId: String? = null
    private lateinit var tvHeaderTitle: TextView
    private lateinit var tvHeaderSub: TextView
    private lateinit var btnBack: ImageView

    private lateinit var etNoticeTitle: TextInputEditText
    private lateinit var etNoticeMessage: TextInputEditText
    private lateinit var etVideoUrl: TextInputEditText

    private lateinit var tvScheduleValue: TextView
    private lateinit var btnPickSchedule: MaterialButton
    private lateinit var btnClearSchedule: MaterialButton

    private lateinit var btnPickImage: MaterialButton
    private lateinit var btnRemoveImage: MaterialButton
    private lateinit var btnPublishNotice: MaterialButton

    private lateinit var layoutImagePreview: LinearLayout
    private lateinit var ivNoticePreview: ImageView
    private lateinit var tvImageSelected: TextView

    private val db: FirebaseFirestore by lazy { FirebaseFirestore.getInstance() }
    private val storage: FirebaseStorage by lazy { FirebaseStorage.getInstance() }

    /**
     * Scheduled time in epoch milliseconds, where 0 means no schedule. Every check uses > 0L, so
     * any value at or below zero also counts as none. The value is written to the document as is.
     */
    private var scheduledAtMs: Long = 0L
    /**
     * An image picked on this device and not yet uploaded. When set, it takes priority over
     * existingImageUrl both in the preview and at save time.
     */
    private var selectedImageUri: Uri? = null
    /**
     * Download URL already stored on the notice being edited, or empty; only loadNoticeForEdit
     * fills it. Saving without a new pick writes this value back unchanged.
     */
    private var existingImageUrl: String = ""

    /**
     * Registered as a property initializer so the launcher exists before the activity starts,
     * which the result API requires. A cancelled pick returns null and leaves the previous
     * selection and preview as they were.
     */
    private val pickImageLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) {
                selectedImageUri = uri
                showSelectedImageFromUri(uri)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_notice)

        // A missing extra and a blank one both mean create mode.
        editNoticeId = intent.getStringExtra("edit_notice_id")
        isEditMode = !editNoticeId.isNullOrBlank()

        // Views must be bound before any of the following calls touch them. The load comes last so
        // its results fill a fully set-up form.
        bindViews()
        setupListeners()
        updateImagePreviewState()
        updateScheduleUi()
        setupModeUi()

        if (isEditMode) {
            loadNoticeForEdit()
        }
    }

    private fun bindViews() {
        tvHeaderTitle = findViewById(R.id.tvHeaderTitle)
        tvHeaderSub = findViewById(R.id.tvHeaderSub)
        etNoticeTitle = findViewById(R.id.etNoticeTitle)
        etNoticeMessage = findViewById(R.id.etNoticeMessage)
        etVideoUrl = findViewById(R.id.etVideoUrl)

        tvScheduleValue = findViewById(R.id.tvScheduleValue)
        btnPickSchedule = findViewById(R.id.btnPickSchedule)
        btnClearSchedule = findViewById(R.id.btnClearSchedule)

        btnPickImage = findViewById(R.id.btnPickImage)
        btnRemoveImage = findViewById(R.id.btnRemoveImage)
        btnPublishNotice = findViewById(R.id.btnPublishNotice)

        layoutImagePreview = findViewById(R.id.layoutImagePreview)
        ivNoticePreview = findViewById(R.id.ivNoticePreview)
        tvImageSelected = findViewById(R.id.tvImageSelected)

        btnBack = findViewById(R.id.btnBack)
    }

    private fun setupModeUi() {
        if (isEditMode) {
            tvHeaderTitle.text = getString(R.string.add_notice_edit_header_title)
            tvHeaderSub.text = getString(R.string.add_notice_edit_header_subtitle)
            btnPublishNotice.text = getString(R.string.add_notice_update_notice)
        } else {
            tvHeaderTitle.text = getString(R.string.add_notice_header_title)
            tvHeaderSub.text = getString(R.string.add_notice_header_subtitle)
            btnPublishNotice.text = getString(R.string.add_notice_publish_notice)
        }
    }

    private fun setupListeners() {
        btnBack.setOnClickListener {
            finish()
        }

        btnPickSchedule.setOnClickListener {
            openDateTimePicker()
        }

        // Clearing only resets the local field; nothing reaches Firestore until the next publish.
        btnClearSchedule.setOnClickListener {
            scheduledAtMs = 0L
            updateScheduleUi()
        }

        btnPickImage.setOnClickListener {
            pickImageLauncher.launch("image/*")
        }

        // Drops both the local pick and the stored URL, so a later save of an edited notice writes
        // an empty imageUrl.
        btnRemoveImage.setOnClickListener {
            selectedImageUri = null
            existingImageUrl = ""
            updateImagePreviewState()
        }

        btnPublishNotice.setOnClickListener {
            validateAndSaveNotice()
        }

        // A tap opens the full viewer only for a stored image URL; a freshly picked local image is
        // not handed to the viewer.
        ivNoticePreview.setOnClickListener {
            if (selectedImageUri == null && existingImageUrl.isNotBlank()) {
                NoticeImageViewerHelper.show(this, existingImageUrl)
            }
        }
    }

    private fun loadNoticeForEdit() {
        val noticeId = editNoticeId ?: return

        // Disables publish, image, schedule and back buttons while the document is fetched. It
        // also sets isSaving, so validateAndSaveNotice ignores taps until the form is filled.
        setSavingState(true)

        db.collection("app_updates")
            .document(noticeId)
            .get()
            .addOnSuccessListener { doc ->
                setSavingState(false)

                if (!doc.exists()) {
                    showPremiumMessageDialog(
                        title = getString(R.string.dialog_notice_not_found_title),
                        message = getString(R.string.dialog_notice_not_found_message),
                        onOk = {
                            finish()
                        }
                    )
                    // Stop here so no fields are filled. The activity finishes when the dialog is
                    // closed, by OK, back or an outside tap.
                    return@addOnSuccessListener
                }

                // Missing text fields load as empty strings rather than leaving the previous text
                // or showing null.
                etNoticeTitle.setText(doc.getString("title") ?: "")
                etNoticeMessage.setText(doc.getString("message") ?: "")
                etVideoUrl.setText(doc.getString("videoUrl") ?: "")

                existingImageUrl = doc.getString("imageUrl") ?: ""

                // Accepts a Firestore Timestamp, a Long (how Firestore returns integers) or an
                // Int. A missing field, null or any other type, such as a Double, falls back to 0,
                // meaning no schedule.
                scheduledAtMs = when (val raw = doc.get("scheduledAtMs")) {
                    is Timestamp -> raw.toDate().time
                    is Long -> raw
                    is Int -> raw.toLong()
                    else -> 0L
                }

                updateScheduleUi()

                // Shows the stored image, or resets the preview to its empty state when the notice
                // has none.
                if (existingImageUrl.isNotBlank()) {
                    showSelectedImageFromUrl(existingImageUrl)
                } else {
                    updateImagePreviewState()
                }
            }
            .addOnFailureListener { e ->
                setSavingState(false)
                // A failed load closes the screen once the dialog is closed, by OK, back or an
                // outside tap, so editing never starts from an empty form.
                showPremiumMessageDialog(
                    title = getString(R.string.dialog_load_failed_title),
                    message = e.localizedMessage ?: getString(R.string.dialog_load_failed_message),
                    onOk = {
                        finish()
                    }
                )
            }
    }

    private fun openDateTimePicker() {
        val now = Calendar.getInstance()

        // Seeds both pickers from the current schedule when one is set, otherwise from the present
        // time.
        if (scheduledAtMs > 0L) {
            now.timeInMillis = scheduledAtMs
        }

        val datePicker = DatePickerDialog(
            this,
            { _, year, month, dayOfMonth ->
                val selected = Calendar.getInstance()
                // Calendar.MONTH is zero-based, as is the month the date picker hands back, so it
                // is stored without adjustment.
                selected.set(Calendar.YEAR, year)
                selected.set(Calendar.MONTH, month)
                selected.set(Calendar.DAY_OF_MONTH, dayOfMonth)

                // The time picker opens only after a date is chosen; cancelling either dialog
                // leaves scheduledAtMs unchanged. The false flag shows a 12-hour clock.
                val timePicker = TimePickerDialog(
                    this,
                    { _, hourOfDay, minute ->
                        selected.set(Calendar.HOUR_OF_DAY, hourOfDay)
                        selected.set(Calendar.MINUTE, minute)
                        // Zeroing seconds and milliseconds stores a pick of 9:05 exactly at the
                        // start of that minute, matching what the formatted label shows.
                        selected.set(Calendar.SECOND, 0)
                        selected.set(Calendar.MILLISECOND, 0)

                        scheduledAtMs = selected.timeInMillis
                        updateScheduleUi()
                    },
                    now.get(Calendar.HOUR_OF_DAY),
                    now.get(Calendar.MINUTE),
                    false
                )

                stylePickerDialog(timePicker)
                timePicker.show()
            },
            now.get(Calendar.YEAR),
            now.get(Calendar.MONTH),
            now.get(Calendar.DAY_OF_MONTH)
        )

        stylePickerDialog(datePicker)
        datePicker.show()
    }

    private fun updateScheduleUi() {
        if (scheduledAtMs > 0L) {
            tvScheduleValue.text = getString(
                R.string.add_notice_scheduled_format,
                formatDateTime(scheduledAtMs)
            )
            // The clear button is visible only while a schedule exists.
            btnClearSchedule.visibility = View.VISIBLE
        } else {
            tvScheduleValue.text = getString(R.string.add_notice_no_schedule_selected)
            btnClearSchedule.visibility = View.GONE
        }
    }

    private fun validateAndSaveNotice() {
        // Ignores taps while a load or save is running. setSavingState also disables the button,
        // but this guard does not depend on that.
        if (isSaving) return

        // Clears errors left by an earlier attempt so only the current problem is flagged.
        etNoticeTitle.error = null
        etNoticeMessage.error = null
        etVideoUrl.error = null

        val title = etNoticeTitle.text?.toString()?.trim().orEmpty()
        val message = etNoticeMessage.text?.toString()?.trim().orEmpty()
        val videoUrl = etVideoUrl.text?.toString()?.trim().orEmpty()

        // Checks run in the order title, message, video link. The first failure marks and focuses
        // its field and stops, so at most one error shows.
        if (title.isBlank()) {
            etNoticeTitle.error = getString(R.string.add_notice_error_enter_title)
            etNoticeTitle.requestFocus()
            return
        }

        if (message.isBlank()) {
            etNoticeMessage.error = getString(R.string.add_notice_error_enter_message)
            etNoticeMessage.requestFocus()
            return
        }

        // The video link is optional. An empty field is accepted, but a non-empty one must match
        // as a whole web URL.
        if (videoUrl.isNotBlank() && !isValidUrl(videoUrl)) {
            etVideoUrl.error = getString(R.string.add_notice_error_invalid_video_url)
            etVideoUrl.requestFocus()
            return
        }

        // A schedule already in the past asks whether to publish right away. Yes drops the
        // schedule and moves on to the normal confirmation; No or dismissing abandons the save. A
        // schedule set five minutes ago triggers this; one set for the next hour does not.
        if (scheduledAtMs > 0L && scheduledAtMs < System.currentTimeMillis()) {
            showPremiumConfirmDialog(
                title = getString(R.string.dialog_past_time_title),
                message = getString(R.string.dialog_past_time_message),
                positiveText = getString(R.string.common_yes),
                negativeText = getString(R.string.common_no),
                onPositive = {
                    scheduledAtMs = 0L
                    updateScheduleUi()
                    confirmPublish(title, message, videoUrl)
                }
            )
            return
        }

        confirmPublish(title, message, videoUrl)
    }

    /**
     * Second confirmation step: only its Yes button starts saveNotice, passing on the trimmed
     * values checked in validateAndSaveNotice.
     */
    private fun confirmPublish(title: String, message: String, videoUrl: String) {
        val confirmTitle = if (isEditMode) {
            getString(R.string.add_notice_update_notice)
        } else {
            getString(R.string.add_notice_publish_notice)
        }

        val confirmMessage = if (isEditMode) {
            getString(R.string.dialog_update_notice_confirm_message)
        } else {
            getString(R.string.dialog_publish_notice_confirm_message)
        }

        showPremiumConfirmDialog(
            title = confirmTitle,
            message = confirmMessage,
            positiveText = getString(R.string.common_yes),
            negativeText = getString(R.string.common_no),
            onPositive = {
                saveNotice(title, message, videoUrl)
            }
        )
    }

    /**
     * The saving state stays on until a success or failure callback of the upload or the write
     * turns it off.
     */
    private fun saveNotice(title: String, message: String, videoUrl: String) {
        setSavingState(true)

        // A newly picked image is uploaded and its URL stored; otherwise the existing URL,
        // possibly empty, is written unchanged.
        val imageUriToUpload = selectedImageUri
        if (imageUriToUpload != null) {
            uploadImageAndSaveNotice(
                imageUri = imageUriToUpload,
                title = title,
                message = message,
                videoUrl = videoUrl
            )
        } else {
            saveNoticeToFirestore(
                title = title,
                message = message,
                imageUrl = existingImageUrl,
                videoUrl = videoUrl
            )
        }
    }

    /**
     * Upload, URL lookup and write run strictly in sequence. A failure at either Storage step
     * resets the saving state and shows an error, and the Firestore write is never attempted.
     */
    private fun uploadImageAndSaveNotice(
        imageUri: Uri,
        title: String,
        message: String,
        videoUrl: String
    ) {
        val now = System.currentTimeMillis()
        val userId = FirebaseAuth.getInstance().currentUser?.uid.orEmpty()

        // Files go under app_updates/<user id>/notice_<current millis>.jpg, so each upload gets a
        // new name rather than reusing the notice's earlier file.
        val ref = storage.reference
            .child("app_updates")
            .child(userId)
            .child("notice_$now.jpg")

        ref.putFile(imageUri)
            .addOnSuccessListener {
                // The download URL is requested only after putFile succeeds, hence the nested
                // listener.
                ref.downloadUrl
                    .addOnSuccessListener { downloadUrl ->
                        saveNoticeToFirestore(
                            title = title,
                            message = message,
                            imageUrl = downloadUrl.toString(),
                            videoUrl = videoUrl
                        )
                    }
                    .addOnFailureListener { e ->
                        setSavingState(false)
                        showPremiumMessageDialog(
                            title = getString(R.string.dialog_image_url_failed_title),
                            message = e.localizedMessage ?: getString(R.string.dialog_something_went_wrong)
                        )
                    }
            }
            .addOnFailureListener { e ->
                setSavingState(false)
                showPremiumMessageDialog(
                    title = getString(R.string.dialog_image_upload_failed_title),
                    message = e.localizedMessage ?: getString(R.string.dialog_something_went_wrong)
                )
            }
    }

    private fun saveNoticeToFirestore(
        title: String,
        message: String,
        imageUrl: String,
        videoUrl: String
    ) {
        // The signed-in user is read at write time. With none, both creator fields are stored as
        // empty strings.
        val user = FirebaseAuth.getInstance().currentUser
        val now = System.currentTimeMillis()

        // Every save writes this full set. An edit therefore also overwrites createdByUid and
        // createdByEmail with the editing user and sets isActive to true.
        val updateData = hashMapOf<String, Any>(
            "title" to title,
            "message" to message,
            "imageUrl" to imageUrl,
            "videoUrl" to videoUrl,
            "createdByUid" to (user?.uid ?: ""),
            "createdByEmail" to (user?.email ?: ""),
            "isActive" to true,
            "updatedAt" to FieldValue.serverTimestamp(),
            "scheduledAtMs" to scheduledAtMs
        )

        // createdAt and publishedAtMs are set only when creating, so an update keeps the original
        // values. publishedAtMs comes from the device clock, while createdAt and updatedAt come
        // from the server clock.
        if (!isEditMode) {
            updateData["createdAt"] = FieldValue.serverTimestamp()
            updateData["publishedAtMs"] = now
        }

        // The trailing Unit fixes the lambda's type as () -> Unit so both branches below can call
        // it. After OK, an edit closes the screen, while a new notice clears the form for the next
        // one.
        val onSuccess = {
            setSavingState(false)
            showPremiumMessageDialog(
                title = getString(R.string.dialog_success_title),
                message = if (isEditMode) {
                    getString(R.string.dialog_notice_updated_success)
                } else {
                    getString(R.string.dialog_notice_published_success)
                },
                isSuccess = true,
                onOk = {
                    if (isEditMode) {
                        finish()
                    } else {
                        clearForm()
                    }
                }
            )
            Unit
        }

        val onFailure: (Exception) -> Unit = { e: Exception ->
            setSavingState(false)
            showPremiumMessageDialog(
                title = getString(R.string.dialog_notice_save_failed_title),
                message = e.localizedMessage ?: getString(R.string.dialog_something_went_wrong)
            )
        }

        // update() on a document that no longer exists fails and reaches onFailure instead of
        // creating one. add() creates a document with a generated id.
        if (isEditMode && !editNoticeId.isNullOrBlank()) {
            db.collection("app_updates")
                .document(editNoticeId!!)
                .update(updateData)
                .addOnSuccessListener { onSuccess() }
                .addOnFailureListener { e -> onFailure(e) }
        } else {
            db.collection("app_updates")
                .add(updateData)
                .addOnSuccessListener { onSuccess() }
                .addOnFailureListener { e -> onFailure(e) }
        }
    }

    /**
     * Resets every field plus the schedule and image state, then refreshes both sections so labels
     * and buttons match. isEditMode stays as is, since only a finished create calls this.
     */
    private fun clearForm() {
        etNoticeTitle.setText("")
        etNoticeMessage.setText("")
        etVideoUrl.setText("")
        selectedImageUri = null
        existingImageUrl = ""
        scheduledAtMs = 0L
        updateScheduleUi()
        updateImagePreviewState()
    }

    /**
     * Preview for an image picked from the device; the label says a new image is selected.
     */
    private fun showSelectedImageFromUri(uri: Uri) {
        layoutImagePreview.visibility = View.VISIBLE
        tvImageSelected.text = getString(R.string.add_notice_image_selected)
        btnRemoveImage.visibility = View.VISIBLE

        Glide.with(this)
            .load(uri)
            .centerCrop()
            .into(ivNoticePreview)
    }

    /**
     * Same preview for a stored download URL, loaded over the network, with a label naming it the
     * current image.
     */
    private fun showSelectedImageFromUrl(url: String) {
        layoutImagePreview.visibility = View.VISIBLE
        tvImageSelected.text = getString(R.string.add_notice_current_image)
        btnRemoveImage.visibility = View.VISIBLE

        Glide.with(this)
            .load(url)
            .centerCrop()
            .into(ivNoticePreview)
    }

    /**
     * Derives the preview from state alone: a local pick wins, then a stored URL; otherwise the
     * section is hidden and the image cleared. It is therefore safe to call after any state
     * change.
     */
    private fun updateImagePreviewState() {
        when {
            selectedImageUri != null -> {
                showSelectedImageFromUri(selectedImageUri!!)
            }

            existingImageUrl.isNotBlank() -> {
                showSelectedImageFromUrl(existingImageUrl)
            }

            else -> {
                layoutImagePreview.visibility = View.GONE
                btnRemoveImage.visibility = View.GONE
                tvImageSelected.text = getString(R.string.add_notice_no_image_selected)
                ivNoticePreview.setImageDrawable(null)
            }
        }
    }

    private var isSaving = false

    /**
     * Toggles every action control together, including the header back button. It sets the publish
     * label to one of four texts, chosen by mode and by whether a save is under way.
     */
    private fun setSavingState(value: Boolean) {
        isSaving = value
        btnPublishNotice.isEnabled = !value
        btnPickImage.isEnabled = !value
        btnRemoveImage.isEnabled = !value
        btnPickSchedule.isEnabled = !value
        btnClearSchedule.isEnabled = !value
        btnBack.isEnabled = !value

        btnPublishNotice.text = when {
            value && isEditMode -> getString(R.string.add_notice_updating)
            value -> getString(R.string.add_notice_publishing)
            isEditMode -> getString(R.string.add_notice_update_notice)
            else -> getString(R.string.add_notice_publish_notice)
        }
    }

    /**
     * Patterns.WEB_URL also accepts a bare host and path without a scheme. matches() requires the
     * whole string to fit, not just a part of it.
     */
    private fun isValidUrl(url: String): Boolean {
        if (TextUtils.isEmpty(url)) return false
        return Patterns.WEB_URL.matcher(url).matches()
    }

    /**
     * The pattern gives a two-digit day, a short month name, a four-digit year and a 12-hour time
     * with an AM/PM marker, in the device locale. Any formatting exception yields "-".
     */
    private fun formatDateTime(timeMs: Long): String {
        return try {
            val formatter = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault())
            formatter.format(Date(timeMs))
        } catch (e: Exception) {
            "-"
        }
    }

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Builds a two-button dialog from the shared notice layout. Yes dismisses and then runs
     * onPositive; No, back or an outside tap only dismiss, so nothing proceeds.
     */
    private fun showPremiumConfirmDialog(
        title: String,
        message: String,
        positiveText: String,
        negativeText: String,
        onPositive: () -> Unit
    ) {
        val context = this
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_premium_notice, null, false)

        val ivIcon = view.findViewById<ImageView>(R.id.ivDialogIcon)
        val tvTitle = view.findViewById<TextView>(R.id.tvDialogTitle)
        val tvSubtitle = view.findViewById<TextView>(R.id.tvDialogSubtitle)
        val tvMessage = view.findViewById<TextView>(R.id.tvDialogMessage)

        val layoutTwoButtons = view.findViewById<LinearLayout>(R.id.layoutTwoButtons)
        val btnNegative = view.findViewById<MaterialButton>(R.id.btnNegative)
        val btnPositive = view.findViewById<MaterialButton>(R.id.btnPositive)
        val btnSingleOk = view.findViewById<MaterialButton>(R.id.btnSingleOk)

        ivIcon.setImageResource(android.R.drawable.ic_dialog_alert)
        tvTitle.text = title
        tvSubtitle.text = getString(R.string.add_notice_publish_notice)
        tvMessage.text = message

        layoutTwoButtons.visibility = View.VISIBLE
        btnSingleOk.visibility = View.GONE

        btnNegative.text = negativeText
        btnPositive.text = positiveText

        val dialog = androidx.appcompat.app.AlertDialog.Builder(context)
            .setView(view)
            .setCancelable(true)
            .create()

        // A transparent window background lets the inflated layout's own background define the
        // dialog's look.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setOnShowListener {
            // Width is 92 percent of the screen, applied once the dialog is showing. On a
            // 1080-pixel-wide screen that gives 993 pixels, since toInt drops the .6 of 993.6.
            val width = (resources.displayMetrics.widthPixels * 0.92).toInt()
            dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        btnNegative.setOnClickListener {
            dialog.dismiss()
        }

        btnPositive.setOnClickListener {
            dialog.dismiss()
            onPositive()
        }

        dialog.show()
    }

    private fun showPremiumMessageDialog(
        title: String,
        message: String,
        onOk: (() -> Unit)? = null,
        isSuccess: Boolean = false
    ) {
        // A load or save that ends after the screen was closed has no window to show a dialog in.
        if (isFinishing || isDestroyed) return

        val context = this
        // Same layout as the confirm dialog, but with a single OK button. The optional onOk lets
        // callers close the screen or clear the form after the message.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_premium_notice, null, false)

        val ivIcon = view.findViewById<ImageView>(R.id.ivDialogIcon)
        val tvTitle = view.findViewById<TextView>(R.id.tvDialogTitle)
        val tvSubtitle = view.findViewById<TextView>(R.id.tvDialogSubtitle)
        val tvMessage = view.findViewById<TextView>(R.id.tvDialogMessage)

        val layoutTwoButtons = view.findViewById<LinearLayout>(R.id.layoutTwoButtons)
        val btnSingleOk = view.findViewById<MaterialButton>(R.id.btnSingleOk)

        // Only a success gets the check icon and the success subtitle.
        ivIcon.setImageResource(
            if (isSuccess) android.R.drawable.checkbox_on_background else android.R.drawable.ic_dialog_alert
        )
        tvTitle.text = title
        tvSubtitle.text = getString(
            if (isSuccess) R.string.dialog_success_title else R.string.notice_center_error_subtitle
        )
        tvMessage.text = message

        // Hides the two-button row so only OK is offered.
        layoutTwoButtons.visibility = View.GONE
        btnSingleOk.visibility = View.VISIBLE
        btnSingleOk.text = getString(R.string.common_ok)

        val dialog = androidx.appcompat.app.AlertDialog.Builder(context)
            .setView(view)
            .setCancelable(true)
            .create()

        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setOnShowListener {
            // Same width rule as the confirm dialog.
            val width = (resources.displayMetrics.widthPixels * 0.92).toInt()
            dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        // This button runs onOk. On a failure, back or an outside tap runs it too, so a failed
        // load still closes the screen; on a success they only close the dialog.
        btnSingleOk.setOnClickListener {
            dialog.dismiss()
            onOk?.invoke()
        }
        if (!isSuccess) {
            dialog.setOnCancelListener { onOk?.invoke() }
        }

        dialog.show()
    }

    /**
     * Date and time pickers both extend the platform AlertDialog, so one helper styles both. Their
     * buttons exist only once the dialog is shown, hence the work happens in the show listener.
     * Setting it replaces any earlier show listener on that dialog.
     */
    private fun stylePickerDialog(dialog: AlertDialog) {
        dialog.setOnShowListener {
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.WHITE))
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                ?.setTextColor(ContextCompat.getColor(this, R.color.brand_primary))
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                ?.setTextColor(ContextCompat.getColor(this, R.color.text_muted))
        }
    }
}
