/*
 * Collects one customer's photo, name, mobile number, profession, due amount and last visit date,
 * then saves them for the signed-in shop owner, either as a new customer or as an edit of one
 * passed in through the intent extras. Pickers for camera, gallery, contacts and dates fill the
 * fields, with a runtime permission request before the camera or contacts picker opens. On save,
 * validation marks every bad field, and a newly chosen photo is uploaded to Firebase Storage
 * before anything is written to Firestore. Three documents are then written in sequence: a shared
 * customers document keyed by the customer id, this shop's entry under it, and the owner's
 * my_customers copy. After a successful write, older photos in the customer's Storage folder are
 * deleted and, for new customers only, the number of shops holding entries for that customer is
 * checked.
 */
package com.lanrilio.creditshield

import android.Manifest
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.os.BundleCompat

import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * In edit mode, prefillIfEditMode fills the fields from intent extras, and the save keeps the id
 * passed in instead of deriving one from the mobile number. In add mode the normalized 10-digit
 * mobile number is the document id, so two shops adding the same number share one customers
 * document.
 */
class AddCustomerActivity : AppCompatActivity() {

    private lateinit var addCustomerRoot: View
    private lateinit var ivBack: ImageView
    private lateinit var tvTodayDate: TextView

    private lateinit var ivCustomerPhoto: ImageView
    private lateinit var tvAddPhoto: TextView

    private lateinit var btnPickContact: MaterialButton

    private lateinit var etCustomerName: EditText
    private lateinit var etMobileNumber: EditText
    private lateinit var etProfession: MaterialAutoCompleteTextView
    private lateinit var etDueAmount: EditText
    private lateinit var etLastVisitDate: EditText

    private lateinit var btnSaveCustomer: MaterialButton

    /**
     * Parallel lists read from two string arrays: the label at index i maps to the key at index i,
     * so both arrays must keep the same order and length.
     */
    private lateinit var professionOptions: List<String>
    private lateinit var professionKeys: List<String>

    /**
     * Either a local content or FileProvider URI from a picker, or, in edit mode, the parsed
     * remote photo URL. The upload step compares it with existingPhotoUrl to tell a new pick from
     * the untouched original.
     */
    private var selectedPhotoUri: Uri? = null
    /**
     * File the camera app writes into; it is kept across recreation through onSaveInstanceState so
     * the result callback can still find it.
     */
    private var pendingCameraUri: Uri? = null

    private var isEditMode = false
    /**
     * Empty when the intent carries no customerId; a blank id makes the save fall back to the
     * mobile-number id even in edit mode.
     */
    private var editCustomerId = ""
    /**
     * Remote download URL of the stored photo in edit mode, or empty; it counts as a photo for
     * validation and is the old URL passed on for cleanup when a new photo is uploaded.
     */
    private var existingPhotoUrl = ""

    private lateinit var auth: FirebaseAuth
    private lateinit var db: FirebaseFirestore
    private lateinit var storage: FirebaseStorage

    /**
     * The base context goes through LanguageManager.wrapContext before attaching, so every
     * getString and resource array read in this activity comes from the returned context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageManager.wrapContext(newBase))
    }

    /**
     * The launchers are created as property initializers because registerForActivityResult must be
     * called before the activity reaches STARTED; registering them later in a click handler would
     * throw.
     */
    private val requestCameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                openCameraInternal()
            } else {
                Toast.makeText(
                    this,
                    getString(R.string.camera_permission_required),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

    private val requestContactsPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                // PickContact takes no input, hence null; the picker opens only after
                // READ_CONTACTS is granted because fillContactData reads the phone table directly.
                contactPickerLauncher.launch(null)
            } else {
                Toast.makeText(
                    this,
                    getString(R.string.contacts_permission_required),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

    private val contactPickerLauncher =
        registerForActivityResult(ActivityResultContracts.PickContact()) { uri ->
            if (uri != null) {
                // Any exception from the contact queries, such as a missing column from
                // getColumnIndexOrThrow, is shown as a toast instead of crashing.
                try {
                    fillContactData(uri)
                } catch (e: Exception) {
                    Toast.makeText(
                        this,
                        e.message ?: getString(R.string.contact_pick_failed),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }

    private val photoPickerLauncher =
        registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            if (uri != null) {
                selectedPhotoUri = uri

                ivCustomerPhoto.setImageURI(uri)
                ivCustomerPhoto.scaleType = ImageView.ScaleType.CENTER_CROP
                // Removing the tint lets the picked image show in its own colours instead of
                // tinted like the placeholder icon.
                ivCustomerPhoto.imageTintList = null
                tvAddPhoto.text = getString(R.string.change_photo)
                // Called after selectedPhotoUri is set, so clearPhotoError picks the change-photo
                // label and also removes any red photo error from an earlier failed save.
                clearPhotoError()
            }
        }

    private val cameraLauncher =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
            if (success && pendingCameraUri != null) {
                selectedPhotoUri = pendingCameraUri

                ivCustomerPhoto.setImageURI(pendingCameraUri)
                ivCustomerPhoto.scaleType = ImageView.ScaleType.CENTER_CROP
                ivCustomerPhoto.imageTintList = null
                tvAddPhoto.text = getString(R.string.change_photo)
                clearPhotoError()
            }
        }

    /**
     * Draws every profession as a rounded, coloured chip, both in the closed field and in the
     * drop-down list. The layout resource given to ArrayAdapter is 0 because both view methods are
     * overridden and inflate item_profession_dropdown themselves.
     */
    private inner class ProfessionDropdownAdapter(
        context: Context,
        private val items: List<String>
    ) : ArrayAdapter<String>(context, 0, items) {

        /**
         * Twelve fill colours, paired by index with the twelve stroke colours below; a row's
         * colour is chosen by position modulo the list size.
         */
        private val itemColors = listOf(
            "#E0F2FE",
            "#DCFCE7",
            "#FEF3C7",
            "#FCE7F3",
            "#EDE9FE",
            "#FEE2E2",
            "#CCFBF1",
            "#F3E8FF",
            "#DBEAFE",
            "#ECFCCB",
            "#FFE4E6",
            "#FAE8FF"
        )

        private val strokeColors = listOf(
            "#7DD3FC",
            "#86EFAC",
            "#FCD34D",
            "#F9A8D4",
            "#C4B5FD",
            "#FCA5A5",
            "#5EEAD4",
            "#D8B4FE",
            "#93C5FD",
            "#BEF264",
            "#FDA4AF",
            "#E879F9"
        )

        override fun getCount(): Int = items.size

        override fun getItem(position: Int): String {
            return items[position]
        }

        override fun getView(
            position: Int,
            convertView: View?,
            parent: ViewGroup
        ): View {
            return createProfessionRow(position, convertView, parent)
        }

        override fun getDropDownView(
            position: Int,
            convertView: View?,
            parent: ViewGroup
        ): View {
            return createProfessionRow(position, convertView, parent)
        }

        /**
         * A recycled convertView is reused but fully rebound, text and background both, so a row
         * never keeps the chip colour of the position it showed before. Example: position 13 with
         * 12 colours uses index 13 % 12 = 1 for both fill and stroke, the same as position 1.
         */
        private fun createProfessionRow(
            position: Int,
            convertView: View?,
            parent: ViewGroup
        ): View {
            val view = convertView ?: LayoutInflater.from(
                this@AddCustomerActivity
            ).inflate(
                R.layout.item_profession_dropdown,
                parent,
                false
            )

            val textView = view.findViewById<TextView>(R.id.tvProfessionItem)
            textView.text = getItem(position)

            val backgroundColor = Color.parseColor(
                itemColors[position % itemColors.size]
            )
            val strokeColor = Color.parseColor(
                strokeColors[position % strokeColors.size]
            )

            // A fresh drawable per bind, with corner radius and stroke width converted from dp so
            // chips look the same on every screen density.
            val drawable = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = dpToPx(18).toFloat()
                setColor(backgroundColor)
                setStroke(dpToPx(1), strokeColor)
            }

            textView.background = drawable

            return view
        }
    }

    /**
     * The order matters: views are bound before anything touches them, intent data is read before
     * the edit-mode UI and prefill depend on it, and the profession lists are loaded before
     * prefill calls setText on fields whose watchers read professionOptions.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The camera's target file survives a recreation while the camera app is open.
        pendingCameraUri = savedInstanceState?.let {
            BundleCompat.getParcelable(it, "pendingCameraUri", Uri::class.java)
        }
        enableEdgeToEdge()
        EdgeToEdgeHelper.setup(this)
        setContentView(R.layout.activity_add_customer)

        auth = FirebaseAuth.getInstance()
        db = FirebaseFirestore.getInstance()
        storage = FirebaseStorage.getInstance()

        bindViews()
        applyInsets()
        readIntentData()
        setupProfessionDropdown()
        setupClicks()
        setupLiveValidationClear()
        setTodaySubtitle()
        applyEditModeUi()
        prefillIfEditMode()
    }

    /**
     * Stores the pending camera target so that, after the system recreates the activity, onCreate
     * can restore it before the TakePicture result arrives.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("pendingCameraUri", pendingCameraUri)
    }

    private fun bindViews() {
        addCustomerRoot = findViewById(R.id.addCustomerRoot)
        ivBack = findViewById(R.id.ivBack)
        tvTodayDate = findViewById(R.id.tvTodayDate)

        ivCustomerPhoto = findViewById(R.id.ivCustomerPhoto)
        tvAddPhoto = findViewById(R.id.tvAddPhoto)

        btnPickContact = findViewById(R.id.btnPickContact)

        etCustomerName = findViewById(R.id.etCustomerName)
        etMobileNumber = findViewById(R.id.etMobileNumber)
        etProfession = findViewById(R.id.etProfession)
        etDueAmount = findViewById(R.id.etDueAmount)
        etLastVisitDate = findViewById(R.id.etLastVisitDate)

        btnSaveCustomer = findViewById(R.id.btnSaveCustomer)
    }

    private fun readIntentData() {
        // Both extras default so that a plain launch without extras opens in add mode with an
        // empty id.
        isEditMode = intent.getBooleanExtra("isEditMode", false)
        editCustomerId = intent.getStringExtra("customerId").orEmpty()
    }

    private fun applyInsets() {
        EdgeToEdgeHelper.applySystemBarInsets(addCustomerRoot)
    }

    /**
     * Shows today's date as "dd MMM yyyy" in the default locale inside the subtitle string
     * resource; it is not stored anywhere.
     */
    private fun setTodaySubtitle() {
        val formattedDate = SimpleDateFormat(
            "dd MMM yyyy",
            Locale.getDefault()
        ).format(
            Calendar.getInstance().time
        )

        tvTodayDate.text = getString(
            R.string.add_customer_sub_with_date,
            formattedDate
        )
    }

    /**
     * The field acts as a select-only list: with no key listener and input type TYPE_NULL nothing
     * can be typed, and a threshold of Int.MAX_VALUE keeps text changes from ever opening filtered
     * suggestions. The list opens only on click or focus, at most 320dp tall.
     */
    private fun setupProfessionDropdown() {
        professionOptions = resources.getStringArray(
            R.array.customer_profession_options
        ).toList()

        professionKeys = resources.getStringArray(
            R.array.customer_profession_keys
        ).toList()

        val adapter = ProfessionDropdownAdapter(
            context = this,
            items = professionOptions
        )

        etProfession.setAdapter(adapter)
        etProfession.keyListener = null
        etProfession.inputType = InputType.TYPE_NULL
        etProfession.threshold = Int.MAX_VALUE
        etProfession.dropDownHeight = dpToPx(320)

        // The click listener handles taps while the field already has focus; the focus listener
        // handles the first tap, which only moves focus.
        etProfession.setOnClickListener {
            etProfession.showDropDown()
        }

        etProfession.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                etProfession.showDropDown()
            }
        }
    }

    /**
     * Only edit mode changes anything; add mode keeps the layout's texts and enabled fields.
     */
    private fun applyEditModeUi() {
        if (isEditMode) {
            title = getString(R.string.edit_customer)
            btnSaveCustomer.text = getString(R.string.update_customer)

            // Hiding the contact picker and locking the mobile field leave no way in edit mode to
            // change the number through the UI.
            btnPickContact.visibility = View.GONE

            // The mobile number cannot be changed in edit mode.
            etMobileNumber.isEnabled = false
        }
    }

    /**
     * Copies the customer's values from intent extras into the fields; missing extras become empty
     * strings.
     */
    private fun prefillIfEditMode() {
        if (!isEditMode) return

        etCustomerName.setText(
            intent.getStringExtra("customerName").orEmpty()
        )

        etMobileNumber.setText(
            intent.getStringExtra("mobile").orEmpty()
        )

        val professionKey = intent.getStringExtra("professionKey").orEmpty()
        val professionLabel = intent.getStringExtra("profession").orEmpty()

        // A stored key is turned into a label in the current language; only when there is no key
        // is the stored label text shown as it is.
        val finalProfessionText = if (professionKey.isNotBlank()) {
            getProfessionLabelFromKey(professionKey)
        } else {
            professionLabel
        }

        // Passing false to setText stops the auto-complete field from filtering or opening its
        // list while it is being prefilled.
        etProfession.setText(
            finalProfessionText,
            false
        )

        etDueAmount.setText(
            intent.getStringExtra("dueAmount").orEmpty()
        )

        etLastVisitDate.setText(
            intent.getStringExtra("lastVisitDate").orEmpty()
        )

        // The extra named photoUri holds the remote download URL that was saved in the photoUrl
        // and photoUri fields.
        existingPhotoUrl = intent.getStringExtra("photoUri").orEmpty()

        if (existingPhotoUrl.isNotBlank()) {
            // Because Uri.parse keeps the string as given, selectedPhotoUri.toString() still
            // equals existingPhotoUrl later, which tells the save step that the photo has not
            // changed and needs no upload.
            selectedPhotoUri = Uri.parse(existingPhotoUrl)

            // Glide loads the remote URL here, since setImageURI in the pick callbacks handles
            // only local URIs.
            Glide.with(this)
                .load(existingPhotoUrl)
                .centerCrop()
                .into(ivCustomerPhoto)

            ivCustomerPhoto.imageTintList = null
            tvAddPhoto.text = getString(R.string.change_photo)
        }
    }

    private fun setupClicks() {
        ivBack.setOnClickListener {
            finish()
        }

        ivCustomerPhoto.setOnClickListener {
            showPhotoOptionsDialog()
        }

        tvAddPhoto.setOnClickListener {
            showPhotoOptionsDialog()
        }

        btnPickContact.setOnClickListener {
            openContactPickerSafely()
        }

        etLastVisitDate.setOnClickListener {
            showDatePicker()
        }

        // As with the profession field, focus opens the picker on the first tap and the click
        // listener covers later taps while focus stays.
        etLastVisitDate.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                showDatePicker()
            }
        }

        btnSaveCustomer.setOnClickListener {
            validateAndSaveCustomer()
        }
    }

    /**
     * The sheet is inflated with no parent because BottomSheetDialog supplies its own container;
     * each option dismisses the sheet before starting its picker.
     */
    private fun showPhotoOptionsDialog() {
        val dialog = BottomSheetDialog(this)
        val sheetView = layoutInflater.inflate(
            R.layout.dialog_photo_picker,
            null
        )

        dialog.setContentView(sheetView)

        val cardTakePhoto = sheetView.findViewById<View>(R.id.cardTakePhoto)
        val cardChooseGallery = sheetView.findViewById<View>(R.id.cardChooseGallery)
        val btnCancelPhotoPicker = sheetView.findViewById<View>(R.id.btnCancelPhotoPicker)

        cardTakePhoto.setOnClickListener {
            dialog.dismiss()
            openCameraSafely()
        }

        cardChooseGallery.setOnClickListener {
            dialog.dismiss()
            openGallery()
        }

        btnCancelPhotoPicker.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * The system photo picker needs no storage permission, so the gallery path has no permission
     * step.
     */
    private fun openGallery() {
        photoPickerLauncher.launch(
            PickVisualMediaRequest(
                ActivityResultContracts.PickVisualMedia.ImageOnly
            )
        )
    }

    /**
     * The camera intent is launched only when CAMERA is already granted; otherwise the permission
     * launcher asks first and opens the camera from its callback.
     */
    private fun openCameraSafely() {
        val cameraGranted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED

        if (cameraGranted) {
            openCameraInternal()
        } else {
            requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    /**
     * A fresh temp file in cacheDir per attempt gives the camera app a writable target.
     * FileProvider.getUriForFile throws when no provider is declared with the authority
     * packageName.fileprovider or the cache path is not shared by it, and that lands in the catch
     * as a toast.
     */
    private fun openCameraInternal() {
        try {
            val imageFile = File.createTempFile(
                "customer_photo_",
                ".jpg",
                cacheDir
            )

            val imageUri = FileProvider.getUriForFile(
                this,
                "${packageName}.fileprovider",
                imageFile
            )

            // Set before launching, because the result callback reads this field rather than
            // receiving the URI back.
            pendingCameraUri = imageUri
            cameraLauncher.launch(imageUri)
        } catch (e: Exception) {
            Toast.makeText(
                this,
                e.message ?: getString(R.string.camera_open_failed),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun openContactPickerSafely() {
        val contactsGranted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.READ_CONTACTS
        ) == PackageManager.PERMISSION_GRANTED

        if (contactsGranted) {
            contactPickerLauncher.launch(null)
        } else {
            requestContactsPermissionLauncher.launch(Manifest.permission.READ_CONTACTS)
        }
    }

    /**
     * Two queries: the picked contact row gives the id and display name, then the phone table is
     * searched for rows whose CONTACT_ID equals that id. Only the first phone row found is used,
     * and each field is filled only when a value exists, so an empty name or missing number keeps
     * what the user already typed.
     */
    private fun fillContactData(uri: Uri) {
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
        )

        contentResolver.query(
            uri,
            projection,
            null,
            null,
            null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                val idIndex = cursor.getColumnIndexOrThrow(
                    ContactsContract.CommonDataKinds.Phone._ID
                )

                val nameIndex = cursor.getColumnIndexOrThrow(
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
                )

                val contactId = cursor.getString(idIndex)
                val contactName = cursor.getString(nameIndex)

                if (!contactName.isNullOrBlank()) {
                    etCustomerName.setText(contactName)
                }

                val phoneProjection = arrayOf(
                    ContactsContract.CommonDataKinds.Phone.NUMBER
                )

                val phoneSelection = "${ContactsContract.CommonDataKinds.Phone.CONTACT_ID}=?"

                contentResolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    phoneProjection,
                    phoneSelection,
                    arrayOf(contactId),
                    null
                )?.use { phoneCursor ->
                    if (phoneCursor.moveToFirst()) {
                        val numberIndex = phoneCursor.getColumnIndexOrThrow(
                            ContactsContract.CommonDataKinds.Phone.NUMBER
                        )

                        // Example: "+91 98765 43210" keeps its 12 digits and normalizes to the
                        // last ten, "9876543210". A number with no digits gives an empty string,
                        // and the field is then left alone.
                        val pickedNumber = phoneCursor.getString(numberIndex).orEmpty()
                        val cleanNumber = normalizeIndianMobile(pickedNumber)

                        if (cleanNumber.isNotEmpty()) {
                            etMobileNumber.setText(cleanNumber)
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens on today's date each time, not on the date already in the field.
     */
    private fun showDatePicker() {
        val calendar = Calendar.getInstance()

        DatePickerDialog(
            this,
            { _, year, month, dayOfMonth ->
                val selectedCalendar = Calendar.getInstance().apply {
                    set(Calendar.YEAR, year)
                    set(Calendar.MONTH, month)
                    set(Calendar.DAY_OF_MONTH, dayOfMonth)
                }

                // The stored last visit date is this display string "dd/MM/yyyy", and validation
                // only checks that it is non-empty.
                val formattedDate = SimpleDateFormat(
                    "dd/MM/yyyy",
                    Locale.getDefault()
                ).format(
                    selectedCalendar.time
                )

                etLastVisitDate.setText(formattedDate)
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        ).show()
    }

    /**
     * Every check runs, so all invalid fields get their error at once, and focus goes to the first
     * failure in check order: photo, name, mobile, profession, due amount, last visit date. Only
     * when nothing failed does the upload and save chain start.
     */
    private fun validateAndSaveCustomer() {
        clearAllErrors()

        val customerName = etCustomerName.text.toString().trim()
        val mobileRaw = etMobileNumber.text.toString().trim()
        // The typed text is normalized before checking, so spaces, dashes or a leading country
        // code are accepted as long as ten digits remain.
        val mobileNumber = normalizeIndianMobile(mobileRaw)
        val profession = etProfession.text.toString().trim()
        val dueAmountText = etDueAmount.text.toString().trim()
        val lastVisitDate = etLastVisitDate.text.toString().trim()

        var firstInvalidView: View? = null

        // Only EditText views get an inline error; the photo is neither an EditText nor passed
        // here, so it is handled above through showPhotoError.
        fun markInvalid(view: View, message: String) {
            if (view is EditText) {
                view.error = message
            }

            if (firstInvalidView == null) {
                firstInvalidView = view
            }
        }

        if (!isCustomerPhotoAvailable()) {
            val photoMessage = getString(R.string.customer_photo_required_error)
            showPhotoError(photoMessage)

            if (firstInvalidView == null) {
                firstInvalidView = ivCustomerPhoto
            }
        }

        if (customerName.isEmpty()) {
            markInvalid(etCustomerName, getString(R.string.enter_customer_name_error))
        }

        if (!isValidIndianMobile(mobileNumber)) {
            markInvalid(etMobileNumber, getString(R.string.enter_valid_mobile_error))
        }

        if (profession.isEmpty()) {
            markInvalid(etProfession, getString(R.string.select_profession_error))
        } else if (!professionOptions.contains(profession)) {
            markInvalid(etProfession, getString(R.string.select_profession_from_list_error))
        }

        if (dueAmountText.isEmpty()) {
            markInvalid(etDueAmount, getString(R.string.enter_due_amount_error))
        } else if (dueAmountText.toDoubleOrNull() == null) {
            markInvalid(etDueAmount, getString(R.string.enter_valid_due_amount_error))
        }

        if (lastVisitDate.isEmpty()) {
            markInvalid(etLastVisitDate, getString(R.string.select_last_visit_date_error))
        }

        // The local function captures and modifies firstInvalidView, so Kotlin cannot smart-cast
        // that variable; copying it into a val allows the non-null checks below.
        val firstInvalid = firstInvalidView

        if (firstInvalid != null) {
            focusAndScrollTo(firstInvalid)

            Toast.makeText(
                this,
                getString(R.string.complete_required_fields_error),
                Toast.LENGTH_SHORT
            ).show()

            // When the profession is the first failure, its list is reopened right away so the
            // user can pick a valid entry.
            if (firstInvalid == etProfession) {
                etProfession.showDropDown()
            }

            return
        }

        // Resolved from the label's position in the parallel lists, so the stored key stays the
        // same whatever language the label was chosen in.
        val professionKey = getProfessionKeyFromLabel(profession)

        uploadPhotoThenSaveCustomer(
            customerName = customerName,
            mobileNumber = mobileNumber,
            profession = profession,
            professionKey = professionKey,
            dueAmountText = dueAmountText,
            lastVisitDate = lastVisitDate
        )
    }

    /**
     * Each watcher only clears its field's error once the text becomes valid; it never sets an
     * error while the user types, so errors appear only on a save attempt.
     */
    private fun setupLiveValidationClear() {
        etCustomerName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) = Unit

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) = Unit

            override fun afterTextChanged(s: Editable?) {
                if (s?.toString()?.trim().orEmpty().isNotEmpty()) {
                    etCustomerName.error = null
                }
            }
        })

        etMobileNumber.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) = Unit

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) = Unit

            override fun afterTextChanged(s: Editable?) {
                // Runs the same normalize-then-validate pair as the save, so the error goes away
                // exactly when a save would accept the number.
                val mobile = normalizeIndianMobile(s?.toString().orEmpty())

                if (isValidIndianMobile(mobile)) {
                    etMobileNumber.error = null
                }
            }
        })

        etProfession.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) = Unit

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) = Unit

            override fun afterTextChanged(s: Editable?) {
                val selectedProfession = s?.toString()?.trim().orEmpty()

                if (
                    selectedProfession.isNotEmpty() &&
                    professionOptions.contains(selectedProfession)
                ) {
                    etProfession.error = null
                }
            }
        })

        etDueAmount.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) = Unit

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) = Unit

            override fun afterTextChanged(s: Editable?) {
                val dueText = s?.toString()?.trim().orEmpty()

                if (
                    dueText.isNotEmpty() &&
                    dueText.toDoubleOrNull() != null
                ) {
                    etDueAmount.error = null
                }
            }
        })

        etLastVisitDate.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) = Unit

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) = Unit

            override fun afterTextChanged(s: Editable?) {
                if (s?.toString()?.trim().orEmpty().isNotEmpty()) {
                    etLastVisitDate.error = null
                }
            }
        })
    }

    /**
     * Called at the start of each save attempt so errors from the last attempt never outlive the
     * new validation.
     */
    private fun clearAllErrors() {
        etCustomerName.error = null
        etMobileNumber.error = null
        etProfession.error = null
        etDueAmount.error = null
        etLastVisitDate.error = null
        clearPhotoError()
    }

    /**
     * In edit mode an untouched remote photo counts as present; in add mode existingPhotoUrl stays
     * empty, so a picked or captured photo is required.
     */
    private fun isCustomerPhotoAvailable(): Boolean {
        return selectedPhotoUri != null || existingPhotoUrl.isNotBlank()
    }

    /**
     * The error takes the place of the add-photo label text, and clearPhotoError later restores
     * the label by looking at the photo state.
     */
    private fun showPhotoError(message: String) {
        tvAddPhoto.text = message
        tvAddPhoto.setTextColor(
            ContextCompat.getColor(
                this,
                android.R.color.holo_red_dark
            )
        )
        ivCustomerPhoto.setBackgroundResource(R.drawable.bg_photo_error_border)
    }

    private fun clearPhotoError() {
        tvAddPhoto.text = if (isCustomerPhotoAvailable()) {
            getString(R.string.change_photo)
        } else {
            getString(R.string.add_customer_photo)
        }

        tvAddPhoto.setTextColor(
            Color.parseColor("#2563EB")
        )

        ivCustomerPhoto.background = null
    }

    /**
     * Accepts exactly ten digits starting with 6, 7, 8 or 9. Example: "9876543210" passes,
     * "5876543210" fails on the first digit, and a nine-digit string fails on length; an empty
     * string fails on length before first() is reached, so it cannot throw.
     */
    private fun isValidIndianMobile(mobile: String): Boolean {
        return mobile.length == 10 &&
                mobile.all { it.isDigit() } &&
                mobile.first() in '6'..'9'
    }

    /**
     * The scroll is posted so it runs after the focus change and any layout pass, when the view's
     * width and height are known; a rectangle covering the whole view asks the parents to scroll
     * it fully into sight, without animation.
     */
    private fun focusAndScrollTo(view: View) {
        view.requestFocus()

        view.post {
            view.requestRectangleOnScreen(
                Rect(0, 0, view.width, view.height),
                true
            )
        }
    }

    /**
     * Decides whether a new photo must be uploaded first; either way the result reaches
     * saveCustomerToFirestore, which turns loading off on failure. In add mode a photo is required
     * and existingPhotoUrl is empty, so this path always uploads.
     */
    private fun uploadPhotoThenSaveCustomer(
        customerName: String,
        mobileNumber: String,
        profession: String,
        professionKey: String,
        dueAmountText: String,
        lastVisitDate: String
    ) {
        val uid = auth.currentUser?.uid.orEmpty()

        if (uid.isBlank()) {
            Toast.makeText(
                this,
                getString(R.string.user_not_logged_in),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // Loading is turned on before any asynchronous step so the save button cannot start a
        // second upload or write while one is running.
        setLoading(true)

        val normalizedMobile = normalizeIndianMobile(mobileNumber)
        // The same id rule is used again in saveCustomerToFirestore, so the Storage folder and the
        // Firestore documents share one id.
        val customerId = if (isEditMode && editCustomerId.isNotBlank()) {
            editCustomerId
        } else {
            normalizedMobile
        }

        val localPhotoUri = selectedPhotoUri
        // Only in edit mode is there a stored photo to replace, so it is handed to the cleanup
        // step after the save.
        val oldPhotoUrl = if (isEditMode) existingPhotoUrl else ""

        // An upload is needed when a local URI exists and it is not just the parsed form of the
        // stored URL, which means either no stored photo exists or the user picked a new one.
        if (localPhotoUri != null && (
                    existingPhotoUrl.isBlank() ||
                            localPhotoUri.toString() != existingPhotoUrl
                    )
        ) {
            val localUri = selectedPhotoUri

            if (localUri != null) {
                // Each upload gets a millisecond timestamp in its file name, so a new photo never
                // overwrites the old one; deleteOldCustomerPhotoIfNeeded later removes the older
                // files in this folder.
                val imageRef = storage.reference
                    .child("users")
                    .child(uid)
                    .child("customers")
                    .child(customerId)
                    .child("profile_${System.currentTimeMillis()}.jpg")

                // continueWithTask turns an upload failure into an exception, so both a failed
                // upload and a failed download-URL request reach the one failure listener below.
                imageRef.putFile(localUri)
                    .continueWithTask { uploadTask ->
                        if (!uploadTask.isSuccessful) {
                            throw uploadTask.exception ?: Exception("Photo upload failed")
                        }

                        imageRef.downloadUrl
                    }
                    .addOnSuccessListener { downloadUri ->
                        saveCustomerToFirestore(
                            customerName = customerName,
                            mobileNumber = mobileNumber,
                            profession = profession,
                            professionKey = professionKey,
                            dueAmountText = dueAmountText,
                            lastVisitDate = lastVisitDate,
                            finalPhotoUrl = downloadUri.toString(),
                            oldPhotoUrlForCleanup = oldPhotoUrl
                        )
                    }
                    .addOnFailureListener { e ->
                        setLoading(false)

                        Toast.makeText(
                            this,
                            e.message ?: "Photo upload failed",
                            Toast.LENGTH_LONG
                        ).show()
                    }

                return
            } else {
                setLoading(false)

                Toast.makeText(
                    this,
                    "Photo not selected",
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
        }

        // Without a new upload, the stored URL is kept and no old photo is passed for deletion.
        saveCustomerToFirestore(
            customerName = customerName,
            mobileNumber = mobileNumber,
            profession = profession,
            professionKey = professionKey,
            dueAmountText = dueAmountText,
            lastVisitDate = lastVisitDate,
            finalPhotoUrl = existingPhotoUrl,
            oldPhotoUrlForCleanup = ""
        )
    }

    /**
     * Reads the owner's profile for shop details, then the existing customer document to keep its
     * creation fields, builds three maps and writes them in order. A failure at any of the three
     * asynchronous stages turns loading off and shows the error message or a generic save-failed
     * text.
     */
    private fun saveCustomerToFirestore(
        customerName: String,
        mobileNumber: String,
        profession: String,
        professionKey: String,
        dueAmountText: String,
        lastVisitDate: String,
        finalPhotoUrl: String,
        oldPhotoUrlForCleanup: String = ""
    ) {
        val uid = auth.currentUser?.uid.orEmpty()

        if (uid.isEmpty()) {
            Toast.makeText(
                this,
                getString(R.string.user_not_logged_in),
                Toast.LENGTH_SHORT
            ).show()

            setLoading(false)
            return
        }

        val normalizedMobile = normalizeIndianMobile(mobileNumber)
        val customerId = if (isEditMode && editCustomerId.isNotBlank()) {
            editCustomerId
        } else {
            normalizedMobile
        }

        // Validation already ensured the text parses, so the 0.0 fallback applies only if this is
        // called with unvalidated text.
        val dueAmount = dueAmountText.toDoubleOrNull() ?: 0.0
        val hasPhoto = finalPhotoUrl.isNotBlank()
        val nowMillis = System.currentTimeMillis()

        // A creation date key in "yyyy-MM-dd" form, used only when no earlier key exists on the
        // customer document.
        val todayKey = SimpleDateFormat(
            "yyyy-MM-dd",
            Locale.getDefault()
        ).format(
            Calendar.getInstance().time
        )

        val customerRef = db.collection("customers").document(customerId)
        val myCustomerRef = db.collection("users")
            .document(uid)
            .collection("my_customers")
            .document(customerId)

        // Shop details are copied into the entry map so the shared customer document lists which
        // shop holds each entry. Each value tries several field names in order and ends at an
        // empty string, which is also the result when the user document does not exist.
        db.collection("users")
            .document(uid)
            .get()
            .addOnSuccessListener { userDoc ->
                val shopName = userDoc.getString("shopName")
                    ?: userDoc.getString("businessName")
                    ?: userDoc.getString("storeName")
                    ?: ""

                val ownerName = userDoc.getString("name")
                    ?: userDoc.getString("ownerName")
                    ?: userDoc.getString("fullName")
                    ?: ""

                val city = userDoc.getString("city")
                    ?: userDoc.getString("addressCity")
                    ?: ""

                val shopContact = userDoc.getString("mobile")
                    ?: userDoc.getString("phone")
                    ?: userDoc.getString("shopContact")
                    ?: ""

                // The current customer document is read so a re-add or edit keeps its original
                // creation time instead of resetting it.
                customerRef.get()
                    .addOnSuccessListener { existingCustomerDoc ->
                        val existingCreatedAt = existingCustomerDoc.get("createdAt")
                        val existingCreatedDateKey =
                            existingCustomerDoc.getString("createdDateKey")
                        val existingCreatedAtMs =
                            existingCustomerDoc.getLong("createdAtMs")

                        // The shared document records the latest writer in lastAddedByUid; the
                        // per-shop entry below also gets shop details and a savedCustomerName, and
                        // the my_customers copy gets neither. Both totalDue and dueAmount, and
                        // both photoUrl and photoUri, hold the same value in all three maps.
                        val customerData = hashMapOf(
                            "ownerUid" to uid,
                            "lastAddedByUid" to uid,

                            "customerName" to customerName,

                            "mobile" to mobileNumber,
                            "displayMobile" to mobileNumber,
                            "normalizedMobile" to customerId,

                            "profession" to profession,
                            "professionKey" to professionKey,

                            "totalDue" to dueAmount,
                            "dueAmount" to dueAmount,

                            "lastVisitDate" to lastVisitDate,

                            "photoUrl" to finalPhotoUrl,
                            "photoUri" to finalPhotoUrl,
                            "hasPhoto" to hasPhoto,

                            "updatedAt" to FieldValue.serverTimestamp(),
                            "updatedAtMs" to nowMillis
                        )

                        val shopEntryData = hashMapOf(
                            "ownerUid" to uid,
                            "addedByUid" to uid,

                            "customerName" to customerName,
                            "savedCustomerName" to customerName,

                            "mobile" to mobileNumber,
                            "displayMobile" to mobileNumber,
                            "normalizedMobile" to customerId,

                            "profession" to profession,
                            "professionKey" to professionKey,

                            "dueAmount" to dueAmount,
                            "totalDue" to dueAmount,

                            "lastVisitDate" to lastVisitDate,

                            "photoUrl" to finalPhotoUrl,
                            "photoUri" to finalPhotoUrl,
                            "hasPhoto" to hasPhoto,

                            "shopName" to shopName,
                            "ownerName" to ownerName,
                            "city" to city,
                            "shopContact" to shopContact,

                            "updatedAt" to FieldValue.serverTimestamp(),
                            "updatedAtMs" to nowMillis
                        )

                        val myCustomerData = hashMapOf(
                            "ownerUid" to uid,

                            "customerName" to customerName,

                            "mobile" to mobileNumber,
                            "displayMobile" to mobileNumber,
                            "normalizedMobile" to customerId,

                            "profession" to profession,
                            "professionKey" to professionKey,

                            "dueAmount" to dueAmount,
                            "totalDue" to dueAmount,

                            "lastVisitDate" to lastVisitDate,

                            "photoUrl" to finalPhotoUrl,
                            "photoUri" to finalPhotoUrl,
                            "hasPhoto" to hasPhoto,

                            "updatedAt" to FieldValue.serverTimestamp(),
                            "updatedAtMs" to nowMillis
                        )

                        // An existing document keeps its own created values, and only missing ones
                        // fall back to now. The same creation values go into all three maps, so a
                        // shop adding an already known number gets the shared document's original
                        // date, not today. Example: a document created earlier with createdDateKey
                        // set keeps that key, while a document without createdAtMs gets nowMillis.
                        if (existingCustomerDoc.exists()) {
                            customerData["createdAt"] =
                                existingCreatedAt ?: FieldValue.serverTimestamp()

                            customerData["createdDateKey"] =
                                existingCreatedDateKey ?: todayKey

                            customerData["createdAtMs"] =
                                existingCreatedAtMs ?: nowMillis

                            shopEntryData["createdAt"] =
                                existingCreatedAt ?: FieldValue.serverTimestamp()

                            shopEntryData["createdDateKey"] =
                                existingCreatedDateKey ?: todayKey

                            shopEntryData["createdAtMs"] =
                                existingCreatedAtMs ?: nowMillis

                            myCustomerData["createdAt"] =
                                existingCreatedAt ?: FieldValue.serverTimestamp()

                            myCustomerData["createdDateKey"] =
                                existingCreatedDateKey ?: todayKey

                            myCustomerData["createdAtMs"] =
                                existingCreatedAtMs ?: nowMillis
                        } else {
                            customerData["createdAt"] =
                                FieldValue.serverTimestamp()

                            customerData["createdDateKey"] =
                                todayKey

                            customerData["createdAtMs"] =
                                nowMillis

                            shopEntryData["createdAt"] =
                                FieldValue.serverTimestamp()

                            shopEntryData["createdDateKey"] =
                                todayKey

                            shopEntryData["createdAtMs"] =
                                nowMillis

                            myCustomerData["createdAt"] =
                                FieldValue.serverTimestamp()

                            myCustomerData["createdDateKey"] =
                                todayKey

                            myCustomerData["createdAtMs"] =
                                nowMillis
                        }

                        // The order is the shared customer document, then this shop's entry stored
                        // under entries/{uid}, then the owner's my_customers copy. All three use
                        // merge, so fields not listed here stay untouched. Each write starts only
                        // after the one before it succeeded; a failure skips the rest and reaches
                        // the failure listener.
                        customerRef
                            .set(customerData, SetOptions.merge())
                            .onSuccessTask {
                                customerRef
                                    .collection("entries")
                                    .document(uid)
                                    .set(shopEntryData, SetOptions.merge())
                            }
                            .onSuccessTask {
                                myCustomerRef
                                    .set(myCustomerData, SetOptions.merge())
                            }
                            .addOnSuccessListener {
                                // Runs only after all three writes succeed, so the old photo is
                                // deleted only once the documents point to the new URL.
                                deleteOldCustomerPhotoIfNeeded(
                                    oldPhotoUrl = oldPhotoUrlForCleanup,
                                    newPhotoUrl = finalPhotoUrl,
                                    customerId = customerId
                                )

                                setLoading(false)

                                // The shared-usage check runs only for new adds; it may start
                                // another activity after this one finishes.
                                if (!isEditMode) {
                                    checkGlobalCustomerUsage(customerId)
                                }

                                Toast.makeText(
                                    this,
                                    if (isEditMode) {
                                        getString(R.string.customer_updated_successfully)
                                    } else {
                                        getString(R.string.customer_saved_successfully)
                                    },
                                    Toast.LENGTH_SHORT
                                ).show()

                                finish()
                            }
                            .addOnFailureListener { e ->
                                setLoading(false)

                                Toast.makeText(
                                    this,
                                    e.message ?: getString(R.string.customer_save_failed),
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                    }
                    .addOnFailureListener { e ->
                        setLoading(false)

                        Toast.makeText(
                            this,
                            e.message ?: getString(R.string.customer_save_failed),
                            Toast.LENGTH_LONG
                        ).show()
                    }
            }
            .addOnFailureListener { e ->
                setLoading(false)

                Toast.makeText(
                    this,
                    e.message ?: getString(R.string.customer_save_failed),
                    Toast.LENGTH_LONG
                ).show()
            }
    }

    /**
     * Keeps only digits and, when more than ten remain, the last ten, which drops a leading
     * country code or trunk zero. Example: "09876543210" has 11 digits and becomes "9876543210".
     * Shorter input is returned as it is, and validation then rejects it.
     */
    private fun normalizeIndianMobile(input: String): String {
        val digitsOnly = input.filter { it.isDigit() }

        return if (digitsOnly.length == 10) {
            digitsOnly
        } else if (digitsOnly.length > 10) {
            digitsOnly.takeLast(10)
        } else {
            digitsOnly
        }
    }

    /**
     * Example: a label at index 2 of the option list gives professionKeys[2]. A label not in the
     * list, or an index beyond the key list, gives "other".
     */
    private fun getProfessionKeyFromLabel(label: String): String {
        val index = professionOptions.indexOf(label)

        return if (index >= 0 && index < professionKeys.size) {
            professionKeys[index]
        } else {
            "other"
        }
    }

    /**
     * The key is trimmed and lowercased before matching, so " Farmer " matches "farmer". An
     * unknown key gives the dash string, which the profession check rejects unless it also appears
     * in the option list.
     */
    private fun getProfessionLabelFromKey(key: String): String {
        return when (key.trim().lowercase()) {
            "farmer" -> getString(R.string.profession_key_farmer)
            "driver" -> getString(R.string.profession_key_driver)
            "labour_contractor" -> getString(R.string.profession_key_labour_contractor)
            "shopkeeper" -> getString(R.string.profession_key_shopkeeper)
            "daily_labour" -> getString(R.string.profession_key_daily_labour)
            "tile_worker" -> getString(R.string.profession_key_tile_worker)
            "plumber" -> getString(R.string.profession_key_plumber)
            "fabricator" -> getString(R.string.profession_key_fabricator)
            "civil_contractor" -> getString(R.string.profession_key_civil_contractor)
            "wireman" -> getString(R.string.profession_key_wireman)
            "daily_customer" -> getString(R.string.profession_key_daily_customer)
            "interior_contractor" -> getString(R.string.profession_key_interior_contractor)
            "supplier" -> getString(R.string.profession_key_supplier)
            "technician" -> getString(R.string.profession_key_technician)
            "painter" -> getString(R.string.profession_key_painter)
            "carpenter" -> getString(R.string.profession_key_carpenter)
            "electrician" -> getString(R.string.profession_key_electrician)
            "welder" -> getString(R.string.profession_key_welder)
            "mechanic" -> getString(R.string.profession_key_mechanic)
            "mason" -> getString(R.string.profession_key_mason)
            "contractor" -> getString(R.string.profession_key_contractor)
            "other" -> getString(R.string.profession_key_other)
            else -> getString(R.string.dash)
        }
    }

    /**
     * Disables the controls that start a save or change the photo or contact and swaps the button
     * text; both the success and the failure paths call it with false to restore the button.
     */
    private fun setLoading(loading: Boolean) {
        btnSaveCustomer.isEnabled = !loading
        btnPickContact.isEnabled = !loading
        ivCustomerPhoto.isEnabled = !loading
        tvAddPhoto.isEnabled = !loading

        btnSaveCustomer.text = if (loading) {
            if (isEditMode) {
                getString(R.string.updating_customer)
            } else {
                getString(R.string.saving_customer)
            }
        } else {
            if (isEditMode) {
                getString(R.string.update_customer)
            } else {
                getString(R.string.save_customer)
            }
        }
    }

    /**
     * Multiplies by the screen density and truncates. Example: 18dp at density 2.75 is 49.5,
     * stored as 49px.
     */
    private fun dpToPx(dp: Int): Int {
        return (dp * resources.displayMetrics.density).toInt()
    }

    /**
     * Cleans up the customer's Storage folder after a save. An old URL that differs from the new
     * one is deleted by reference, and then every file in users/{uid}/customers/{customerId}
     * except the new photo is deleted, including files from uploads that never reached Firestore.
     * Nothing happens when no user is signed in or the new URL is blank. All deletes run in the
     * background, and their failures are ignored.
     */
    private fun deleteOldCustomerPhotoIfNeeded(
        oldPhotoUrl: String,
        newPhotoUrl: String,
        customerId: String
    ) {
        val uid = auth.currentUser?.uid.orEmpty()
        val cleanOldPhotoUrl = oldPhotoUrl.trim()
        val cleanNewPhotoUrl = newPhotoUrl.trim()

        if (uid.isBlank() || cleanNewPhotoUrl.isBlank()) {
            return
        }

        if (
            cleanOldPhotoUrl.isNotBlank() &&
            cleanOldPhotoUrl != cleanNewPhotoUrl
        ) {
            try {
                // getReferenceFromUrl throws for a URL that is not a Storage location, and that
                // case lands in the catch and is skipped.
                storage.getReferenceFromUrl(cleanOldPhotoUrl)
                    .delete()
                    .addOnFailureListener {
                        // Old photo delete failure is ignored.
                    }
            } catch (e: Exception) {
                // Ignore invalid old photo URL.
            }
        }

        try {
            val customerPhotoFolderRef = storage.reference
                .child("users")
                .child(uid)
                .child("customers")
                .child(customerId)

            // When the new URL cannot be resolved, the path stays empty, so no item matches it and
            // every file in the folder is deleted, including the current photo.
            val newPhotoPath = try {
                storage.getReferenceFromUrl(cleanNewPhotoUrl).path
            } catch (e: Exception) {
                ""
            }

            // listAll returns only the direct files of this folder, not subfolders, so only this
            // customer's photo files are affected.
            customerPhotoFolderRef.listAll()
                .addOnSuccessListener { listResult ->
                    for (item in listResult.items) {
                        val itemPath = item.path

                        // Delete every photo in the folder except the current one.
                        if (itemPath != newPhotoPath) {
                            item.delete()
                                .addOnFailureListener {
                                    // Individual delete failure is ignored.
                                }
                        }
                    }
                }
        } catch (e: Exception) {
            // Ignore Storage cleanup failure.
        }
    }

    /**
     * Counts the entry documents, one per shop uid, under the shared customer document. With more
     * than one shop, GlobalCustomerSplashActivity opens with the customer id and shop count; with
     * one shop, or if the read fails, nothing happens.
     */
    private fun checkGlobalCustomerUsage(customerId: String) {
        db.collection("customers")
            .document(customerId)
            .collection("entries")
            .get()
            .addOnSuccessListener { snapshot ->

                val shopCount = snapshot.size()

                if (shopCount > 1) {
                    val intent = Intent(
                        this,
                        GlobalCustomerSplashActivity::class.java
                    )

                    intent.putExtra("customerId", customerId)
                    intent.putExtra("shopCount", shopCount)

                    startActivity(intent)
                }
            }
    }
}
