/*
 * Drives AddCustomerActivity under Robolectric the way a user would, then reads back what was
 * stored through TestSupport. setUp resets the store, signs up one shop owner and seeds that
 * owner's users document. fillAndSave picks a gallery photo, fills every field, confirms the date
 * picker and presses Save, and several tests share it. Other tests cover the validation errors,
 * editing through CustomerDetailActivity, the splash when another shop already holds the number,
 * contact picking and camera capture.
 */
package com.lanrilio.creditshield

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AddCustomerTest {

    /**
     * This is the bare ten-digit key the tests look documents up under. The form is typed as "+91
     * 98765 43210", and the fake contact returns "+91 98765-43210", so both must reduce to this
     * value.
     */
    private val mobile = "9876543210"
    private lateinit var uid: String

    @Before
    fun setUp() {
        TestSupport.reset()
        // Every users/ path and every entries/{uid} path below is keyed by this uid, so it must be
        // set before anything is seeded.
        uid = TestSupport.signUp("gupta@example.com").uid
        // The first test checks the saved entry against these values: shopName is copied into the
        // entry's shopName, and this mobile becomes its shopContact.
        TestSupport.seed(
            "users/$uid",
            mapOf("shopName" to "Gupta Traders", "fullName" to "Ravi Gupta", "city" to "Pune", "mobile" to "9123456780")
        )
    }

    /**
     * setup() runs the create, start and resume steps, so the form is laid out and clickable when
     * this returns.
     */
    private fun launchAdd(): AddCustomerActivity =
        Robolectric.buildActivity(AddCustomerActivity::class.java).setup().get()

    /**
     * The type argument at the call site chooses the view type, so callers need no cast.
     */
    private fun <T : View> AddCustomerActivity.v(id: Int): T = findViewById(id)

    /** The gallery hands back a content Uri; its bytes are a small PNG. */
    private fun galleryImage(): Uri {
        // The bytes are registered on the shadow content resolver, so opening this Uri yields an
        // 8×8 PNG. It is encoded once, and each open gets a fresh stream over the same bytes.
        val uri = Uri.parse("content://com.android.providers.media.documents/document/image%3A1000")
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png.toByteArray()) }
        return uri
    }

    /** Photo through the gallery picker, the form filled as a user would, then Save. */
    private fun fillAndSave(activity: AddCustomerActivity, name: String = "Ramesh Kumar") {
        // Tapping the photo opens a chooser dialog, and its gallery card starts the image picker.
        // receiveResult then delivers the picked Uri in place of a real picker.
        activity.v<View>(R.id.ivCustomerPhoto).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.cardChooseGallery).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.intent.action)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(galleryImage()))
        // The "Change photo" label is the visible sign that the image was accepted.
        assertEquals("Change photo", activity.v<TextView>(R.id.tvAddPhoto).text.toString())

        activity.v<EditText>(R.id.etCustomerName).setText(name)
        activity.v<EditText>(R.id.etMobileNumber).setText("+91 98765 43210")
        val profession = activity.v<MaterialAutoCompleteTextView>(R.id.etProfession)
        profession.performClick()
        // Passing false sets the first adapter entry without running the dropdown filter. The
        // first test expects "Farmer" and "farmer" from this entry.
        profession.setText(profession.adapter.getItem(0) as String, false)
        activity.v<EditText>(R.id.etDueAmount).setText("1500")
        activity.v<View>(R.id.etLastVisitDate).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idle()

        activity.v<View>(R.id.btnSaveCustomer).performClick()
        settle()
    }

    @Test
    fun addCustomerWritesTheCustomerTheShopEntryAndMyListAndStoresThePhoto() {
        val activity = launchAdd()
        fillAndSave(activity)

        // Built with the same default locale and dd/MM/yyyy pattern as the stored date, for
        // example "01/05/2025".
        val today = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Calendar.getInstance().time)
        // One save is checked in three places: customers/{mobile}, its entries/{uid} child, and
        // users/{uid}/my_customers/{mobile}.
        val customer = TestSupport.doc("customers/$mobile")
        assertEquals("Ramesh Kumar", customer.getString("customerName"))
        assertEquals("farmer", customer.getString("professionKey"))
        assertEquals("Farmer", customer.getString("profession"))
        assertEquals(1500.0, customer.getDouble("dueAmount")!!, 0.0)
        assertEquals(today, customer.getString("lastVisitDate"))
        val entry = TestSupport.doc("customers/$mobile/entries/$uid")
        assertEquals("Gupta Traders", entry.getString("shopName"))
        assertEquals("9123456780", entry.getString("shopContact"))
        val mine = TestSupport.doc("users/$uid/my_customers/$mobile")
        assertEquals("Ramesh Kumar", mine.getString("customerName"))
        val photo = Uri.parse(mine.getString("photoUri"))
        // The stored photo Uri must name a real file whose path contains
        // users/{uid}/customers/{mobile}/profile_.
        assertTrue(photo.path!!.contains("users/$uid/customers/$mobile/profile_"))
        assertTrue(File(photo.path!!).isFile)

        assertEquals("Customer saved successfully", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
        // Only this shop has the customer, so no splash is started (just the picker was).
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.toList()
        assertEquals(listOf(MediaStore.ACTION_PICK_IMAGES), started.map { it.action })
    }

    @Test
    fun saveRefusesMissingOrWrongFieldsAndWritesNothing() {
        val activity = launchAdd()
        // This number starts with 5, so it fails the 6-9 rule. With no photo and every other field
        // empty, all five errors must appear after a single Save.
        activity.v<EditText>(R.id.etMobileNumber).setText("5876543210")
        activity.v<View>(R.id.btnSaveCustomer).performClick()
        settle()

        assertEquals("Customer photo is required", activity.v<TextView>(R.id.tvAddPhoto).text.toString())
        assertEquals("Enter the customer name", activity.v<EditText>(R.id.etCustomerName).error.toString())
        assertEquals(
            "Enter a valid 10-digit mobile number starting with 6-9",
            activity.v<EditText>(R.id.etMobileNumber).error.toString()
        )
        assertEquals("Select a profession", activity.v<EditText>(R.id.etProfession).error.toString())
        assertEquals("Enter the due amount", activity.v<EditText>(R.id.etDueAmount).error.toString())
        assertEquals("Please complete the required fields", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        // A typed profession that is not in the list is refused as well.
        activity.v<EditText>(R.id.etProfession).setText("Astronaut")
        activity.v<View>(R.id.btnSaveCustomer).performClick()
        assertEquals("Select a profession from the list", activity.v<EditText>(R.id.etProfession).error.toString())
        // Neither collection holds a document after either refused save.
        assertTrue(TestSupport.docs("customers").isEmpty())
        assertTrue(TestSupport.docs("users/$uid/my_customers").isEmpty())
    }

    @Test
    fun editFromTheDetailScreenIsPrefilledAndSavesTheUpdate() {
        // The file is placed under filesDir/firebase-storage so that the seeded photoUri points at
        // a file that exists.
        val stored = File(RuntimeEnvironment.getApplication().filesDir, "firebase-storage/users/$uid/customers/$mobile/profile_1.jpg")
        stored.parentFile!!.mkdirs()
        stored.writeBytes(byteArrayOf(1, 2, 3))
        val photoUrl = Uri.fromFile(stored).toString()
        TestSupport.seed(
            "users/$uid/my_customers/$mobile",
            mapOf("customerName" to "Ramesh Kumar", "mobile" to mobile, "profession" to "Driver", "professionKey" to "driver",
                "dueAmount" to 600.0, "lastVisitDate" to "01/05/2025", "photoUri" to photoUrl)
        )
        // This shop's entry starts at 600. The update must raise it to 750 as well as the
        // my_customers copy.
        TestSupport.seed("customers/$mobile/entries/$uid", mapOf("ownerUid" to uid, "dueAmount" to 600.0, "updatedAtMs" to 1L))
        val detail = Robolectric.buildActivity(
            CustomerDetailActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), CustomerDetailActivity::class.java).putExtra("customerId", mobile)
        ).setup().get()
        settle()
        detail.findViewById<View>(R.id.btnEditCustomer).performClick()
        // The intent started by the detail screen is reused as-is, so the form gets exactly the
        // extras that screen put in it.
        val editIntent = shadowOf(detail).nextStartedActivity
        assertEquals(AddCustomerActivity::class.java.name, editIntent.component!!.className)

        val activity = Robolectric.buildActivity(AddCustomerActivity::class.java, editIntent).setup().get()
        assertEquals("Ramesh Kumar", activity.v<EditText>(R.id.etCustomerName).text.toString())
        assertEquals(mobile, activity.v<EditText>(R.id.etMobileNumber).text.toString())
        // In edit mode the mobile number cannot be changed, since it is the document key, and the
        // contact button is hidden.
        assertFalse(activity.v<EditText>(R.id.etMobileNumber).isEnabled)
        assertEquals("Driver", activity.v<EditText>(R.id.etProfession).text.toString())
        // The stored Double 600.0 is shown as "600.0", not "600".
        assertEquals("600.0", activity.v<EditText>(R.id.etDueAmount).text.toString())
        assertEquals("01/05/2025", activity.v<EditText>(R.id.etLastVisitDate).text.toString())
        assertEquals(View.GONE, activity.v<View>(R.id.btnPickContact).visibility)
        assertEquals("Update customer", activity.v<TextView>(R.id.btnSaveCustomer).text.toString())

        activity.v<EditText>(R.id.etCustomerName).setText("Ramesh K")
        activity.v<EditText>(R.id.etDueAmount).setText("750")
        activity.v<View>(R.id.btnSaveCustomer).performClick()
        settle()

        val mine = TestSupport.doc("users/$uid/my_customers/$mobile")
        assertEquals("Ramesh K", mine.getString("customerName"))
        assertEquals(750.0, mine.getDouble("dueAmount")!!, 0.0)
        // No new photo was picked, so the stored photo URL must come through unchanged.
        assertEquals(photoUrl, mine.getString("photoUri"))
        assertEquals(750.0, TestSupport.doc("customers/$mobile/entries/$uid").getDouble("dueAmount")!!, 0.0)
        assertEquals("Customer updated successfully", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun customerKnownToAnotherShopOpensTheSplashWhoseViewButtonOpensTheDetail() {
        // A second shop's entry for the same number makes the save count two shops.
        TestSupport.seed(
            "customers/$mobile/entries/other1",
            mapOf("ownerUid" to "other1", "shopName" to "Sharma Store", "dueAmount" to 2000.0, "updatedAtMs" to 1_000L)
        )
        val activity = launchAdd()
        fillAndSave(activity)

        val splashIntent = shadowOf(activity).nextStartedActivity
        assertEquals(GlobalCustomerSplashActivity::class.java.name, splashIntent.component!!.className)
        // A count of 2 covers this shop plus other1.
        assertEquals(2, splashIntent.getIntExtra("shopCount", 0))

        val splash = Robolectric.buildActivity(GlobalCustomerSplashActivity::class.java, splashIntent).setup().get()
        settle()
        assertEquals("This customer is saved by 2 shops", splash.findViewById<TextView>(R.id.tvSubtitle).text.toString())
        // Gupta Traders, the shop that just saved, is listed before Sharma Store.
        assertEquals("• Gupta Traders\n• Sharma Store", splash.findViewById<TextView>(R.id.tvTopShops).text.toString())

        splash.findViewById<View>(R.id.btnView).performClick()
        val detailIntent = shadowOf(splash).nextStartedActivity
        assertEquals(CustomerDetailActivity::class.java.name, detailIntent.component!!.className)
        assertEquals(mobile, detailIntent.getStringExtra("customerId"))
        // The View button opens the detail for the same customerId and finishes the splash.
        assertTrue(splash.isFinishing)

        // This shop has saved the customer, so the detail shows its own header, and the shops load.
        val detail = Robolectric.buildActivity(CustomerDetailActivity::class.java, detailIntent).setup().get()
        settle()
        assertEquals("Ramesh Kumar", detail.text(R.id.tvCustomerName))
        assertEquals(mobile, detail.text(R.id.tvCustomerMobile))
        // The amount shown is this shop's 1500, not the other shop's 2000.
        assertEquals("₹1500", detail.text(R.id.tvDueAmount))
        assertTrue(detail.findViewById<View>(R.id.btnCall).isEnabled)
        assertEquals("Added by 2 shops", detail.text(R.id.tvAddedByShopkeeperCount))
    }

    /** The phone's contacts: one person with one number, as the contacts provider answers. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
            if (uri.path!!.startsWith("/data/phones")) {
                MatrixCursor(arrayOf(Phone.NUMBER)).apply { if (args?.single() == "7") addRow(arrayOf("+91 98765-43210")) }
            } else {
                MatrixCursor(arrayOf(Phone._ID, Phone.DISPLAY_NAME)).apply { addRow(arrayOf("7", "Sunita Patil")) }
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun pickedContactFillsTheNameAndTheTenDigitMobile() {
        // Registering under ContactsContract.AUTHORITY routes the activity's contact queries here.
        // Granting READ_CONTACTS means no permission prompt interrupts the pick.
        Robolectric.buildContentProvider(Contacts::class.java).create(ProviderInfo().apply { authority = ContactsContract.AUTHORITY })
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        val activity = launchAdd()

        activity.v<View>(R.id.btnPickContact).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // The picked Uri ends in 7, which matches the fake contact's id.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://com.android.contacts/contacts/lookup/x/7")))

        assertEquals("Sunita Patil", activity.v<EditText>(R.id.etCustomerName).text.toString())
        // "+91 98765-43210" must come out as the ten digits 9876543210.
        assertEquals(mobile, activity.v<EditText>(R.id.etMobileNumber).text.toString())
    }

    /** Native graphics, as on a phone: the photo is decoded from the provider's file descriptor. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun cameraPhotoGoesToTheFileProviderAndBecomesTheCustomerPhoto() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val activity = launchAdd()

        activity.v<View>(R.id.ivCustomerPhoto).performClick()
        latestDialog().findViewById<View>(R.id.cardTakePhoto).performClick()
        val capture = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        // The Uri is read through the untyped getParcelableExtra, hence the suppression.
        @Suppress("DEPRECATION")
        val target = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.lanrilio.creditshield.fileprovider", target.authority)
        // The camera writes its picture into the file behind that Uri.
        File(activity.cacheDir, target.lastPathSegment!!).outputStream().use {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // The result carries no data, so the activity must read the image from the target Uri it
        // chose, not from the result intent.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null)

        assertEquals("Change photo", activity.v<TextView>(R.id.tvAddPhoto).text.toString())
    }
}
