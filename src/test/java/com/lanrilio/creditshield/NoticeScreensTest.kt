/*
 * Exercises three notice screens under Robolectric: AddNoticeActivity to create and edit notices
 * in app_updates, ManageNoticesActivity to list, hide, delete and edit them, and
 * NoticeCenterActivity for the reader's list with New and Read marks. Notices are seeded straight
 * into app_updates through TestSupport. Images go through FirebaseStorage, and their download URL
 * is turned back into a file path so uploads and deletions can be checked on disk. Dialog buttons
 * are pressed through the helpers here, and each press is followed by TestSupport.idle() before
 * anything is asserted. Read state lives in the notice_center_prefs and latest_notice_prefs shared
 * preferences, which the center tests set and inspect directly.
 */
package com.lanrilio.creditshield

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.Timestamp
import com.google.firebase.storage.FirebaseStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class NoticeScreensTest {

    private val app: Context = RuntimeEnvironment.getApplication()
    private val day = 86_400_000L
    /**
     * Fixed once per test instance, so every seeded createdAt and schedule within one test is
     * measured from the same instant.
     */
    private val now = System.currentTimeMillis()

    @Before
    fun setUp() {
        TestSupport.reset()
    }

    private fun Activity.type(id: Int, value: String) = findViewById<TextInputEditText>(id).setText(value)

    /**
     * Reads the custom title view of the newest dialog. The tests use it to tell the warning and
     * confirm dialogs apart.
     */
    private fun dialogTitle() = latestDialog().findViewById<TextView>(R.id.tvDialogTitle).text.toString()

    /**
     * Clicks a view in the newest dialog and then idles, so a publish or update started by the
     * button has run before the next assertion.
     */
    private fun pressInDialog(id: Int) {
        latestDialog().findViewById<View>(id).performClick()
        TestSupport.idle()
    }

    /** A stored notice image, as AddNotice uploads it; returns its download URL. */
    private fun storedImage(): String {
        // Follows the app_updates/<uid>/notice_ path shape, here under "admin". The delete test
        // later checks that this exact file vanishes.
        val ref = FirebaseStorage.getInstance().reference.child("app_updates").child("admin").child("notice_1.jpg")
        ref.putFile(Uri.fromFile(pictureFile()))
        return ref.downloadUrl.result.toString()
    }

    /**
     * A four-byte file in the cache dir. Its length of 4 is what the publish test checks on the
     * uploaded copy.
     */
    private fun pictureFile() = File(app.cacheDir, "picked.jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }

    /**
     * Seeds a notice with empty image and video links, scheduledAtMs 0 (no schedule) and the given
     * createdAt. Entries in extra are joined with +, so a key there replaces the default of the
     * same name. isActive is left unset unless extra supplies it, and the screens show such
     * notices as active.
     */
    private fun notice(id: String, title: String, createdAtMs: Long, extra: Map<String, Any> = emptyMap()) =
        TestSupport.seed("app_updates/$id", mapOf("title" to title, "message" to "$title message", "imageUrl" to "", "videoUrl" to "",
            "scheduledAtMs" to 0L, "createdAt" to Timestamp(java.util.Date(createdAtMs))) + extra)

    /** Picks a date and time through the screen's own pickers. */
    private fun pickSchedule(activity: Activity, atMs: Long) {
        // Uses the default time zone, like the pickers, so the year, month, day, hour and minute
        // they receive match atMs. Seconds and milliseconds are dropped because the pickers stop
        // at minutes.
        val at = Calendar.getInstance().apply { timeInMillis = atMs }
        // The time picker appears only after the date picker is confirmed, which is why the newest
        // dialog is cast first to a DatePickerDialog and later to a TimePickerDialog.
        activity.click(R.id.btnPickSchedule)
        (latestDialog() as DatePickerDialog).apply {
            updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH))
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Lets the time picker open before it is fetched as the newest dialog.
        TestSupport.idle()
        (latestDialog() as TimePickerDialog).apply {
            updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE))
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        TestSupport.idle()
    }

    @Test
    fun addNoticeRulesEmptyTitleMessageAndBadVideoLinkSaveNothing() {
        val activity = Robolectric.buildActivity(AddNoticeActivity::class.java).setup().get()
        // A plain launch, without edit_notice_id, opens in add mode.
        assertEquals("Add Notice", activity.text(R.id.tvHeaderTitle))

        // Fields are checked in the order title, message, video link, and each press stops at the
        // first failing field. That is why the test fills them in one at a time.
        activity.click(R.id.btnPublishNotice)
        assertEquals("Enter a title", activity.findViewById<TextView>(R.id.etNoticeTitle).error.toString())

        activity.type(R.id.etNoticeTitle, "Diwali offer")
        // A message of only spaces counts as empty, so the text is trimmed before the check.
        activity.type(R.id.etNoticeMessage, "   ")
        activity.click(R.id.btnPublishNotice)
        assertEquals("Enter a message", activity.findViewById<TextView>(R.id.etNoticeMessage).error.toString())

        activity.type(R.id.etNoticeMessage, "Half price on premium")
        activity.type(R.id.etVideoUrl, "not a link")
        activity.click(R.id.btnPublishNotice)
        assertEquals("Enter a valid video link", activity.findViewById<TextView>(R.id.etVideoUrl).error.toString())

        // None of the three rejected presses wrote a notice. No user is signed in during this
        // test.
        assertTrue(TestSupport.docs("app_updates").isEmpty())
    }

    @Test
    fun validNoticeWithPickedImageAndFutureScheduleIsStored() {
        val admin = TestSupport.signUp("admin@mail.example")
        val activity = Robolectric.buildActivity(AddNoticeActivity::class.java).setup().get()
        activity.type(R.id.etNoticeTitle, " Diwali offer ")
        activity.type(R.id.etNoticeMessage, "Half price on premium")
        activity.type(R.id.etVideoUrl, "https://video.example/diwali")
        // Two days ahead with seconds and milliseconds cleared, matching the pickers' minute
        // precision, so the stored scheduledAtMs can equal at exactly.
        val at = Calendar.getInstance().apply { timeInMillis = now + 2 * day; set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
        pickSchedule(activity, at)
        assertTrue(activity.text(R.id.tvScheduleValue).startsWith("Scheduled for "))

        activity.click(R.id.btnPickImage)
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // Delivers the four-byte file as the result of the ACTION_GET_CONTENT request, as a picker
        // would.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pictureFile())))
        TestSupport.idle()
        assertEquals("New image selected", activity.text(R.id.tvImageSelected))

        activity.click(R.id.btnPublishNotice)
        assertEquals("Publish Notice", dialogTitle())
        // Publishing first opens a confirm dialog. Nothing is written until its positive button is
        // pressed.
        pressInDialog(R.id.btnPositive)

        assertEquals("Notice published.", latestDialog().findViewById<TextView>(R.id.tvDialogMessage).text.toString())
        val saved = TestSupport.docs("app_updates").single()
        // The title was typed with surrounding spaces and is stored trimmed.
        assertEquals("Diwali offer", saved.getString("title"))
        assertEquals("Half price on premium", saved.getString("message"))
        assertEquals("https://video.example/diwali", saved.getString("videoUrl"))
        assertEquals(at, saved.getLong("scheduledAtMs"))
        assertEquals(true, saved.getBoolean("isActive"))
        assertEquals(admin.uid, saved.getString("createdByUid"))
        assertNotNull(saved.getTimestamp("createdAt"))
        val image = File(Uri.parse(saved.getString("imageUrl")).path!!)
        // The upload is stored under the signed-in user's uid, and its length of 4 bytes shows the
        // picked file was copied whole.
        assertTrue(image.path.contains("app_updates/${admin.uid}/notice_"))
        assertEquals(4L, image.length())

        // Closing the success dialog resets the form: the title is cleared and the image choice is
        // dropped.
        pressInDialog(R.id.btnSingleOk)
        assertEquals("", activity.text(R.id.etNoticeTitle))
        assertEquals("No image selected", activity.text(R.id.tvImageSelected))
    }

    @Test
    fun pastScheduleAsksFirstThenPublishesNow() {
        TestSupport.signUp("admin@mail.example")
        val activity = Robolectric.buildActivity(AddNoticeActivity::class.java).setup().get()
        activity.type(R.id.etNoticeTitle, "Late notice")
        activity.type(R.id.etNoticeMessage, "Was meant for yesterday")
        // A schedule a day in the past is accepted by the pickers and is only caught at publish
        // time.
        pickSchedule(activity, now - day)

        activity.click(R.id.btnPublishNotice)
        // A past schedule brings up a warning before the usual confirm. Accepting it drops the
        // schedule, so the notice is stored with scheduledAtMs 0 and the screen shows the
        // no-schedule text.
        assertEquals("Time has passed", dialogTitle())
        assertTrue(TestSupport.docs("app_updates").isEmpty())
        pressInDialog(R.id.btnPositive)
        assertEquals("Publish Notice", dialogTitle())
        pressInDialog(R.id.btnPositive)

        assertEquals(0L, TestSupport.docs("app_updates").single().getLong("scheduledAtMs"))
        assertEquals("No schedule: publish now", activity.text(R.id.tvScheduleValue))
    }

    @Test
    fun leavingWhileTheNoticeSavesShowsNoDialogOnTheClosedScreen() {
        TestSupport.signUp("admin@mail.example")
        val activity = Robolectric.buildActivity(AddNoticeActivity::class.java).setup().get()
        activity.type(R.id.etNoticeTitle, "Quick notice")
        activity.type(R.id.etNoticeMessage, "Sent while leaving")
        activity.click(R.id.btnPublishNotice)
        val confirm = latestDialog()
        confirm.findViewById<View>(R.id.btnPositive).performClick()
        // Back is pressed after confirming but before idling, so the save is still pending while
        // the screen finishes.
        activity.onBackPressedDispatcher.onBackPressed()
        TestSupport.idle()

        assertTrue(activity.isFinishing)
        assertEquals(1, TestSupport.docs("app_updates").size)
        // The confirm dialog is still the newest one: the notice was saved, but no success dialog
        // was opened on the finishing screen.
        assertTrue(latestDialog() === confirm)
    }

    @Test
    fun editModeLoadsTheNoticeAndUpdatesIt() {
        TestSupport.signUp("admin@mail.example")
        notice("n1", "Old title", now - day, mapOf("isActive" to false))
        // Read before editing so the test can show that an update keeps the original createdAt.
        val created = TestSupport.doc("app_updates/n1").getTimestamp("createdAt")
        val intent = Intent(app, AddNoticeActivity::class.java).putExtra("edit_notice_id", "n1")
        val activity = Robolectric.buildActivity(AddNoticeActivity::class.java, intent).setup().get()
        // The notice is loaded after the screen is built, so the fields are read only after
        // idling.
        TestSupport.idle()

        assertEquals("Edit Notice", activity.text(R.id.tvHeaderTitle))
        assertEquals("Update Notice", activity.text(R.id.btnPublishNotice))
        assertEquals("Old title", activity.text(R.id.etNoticeTitle))
        assertEquals("Old title message", activity.text(R.id.etNoticeMessage))

        activity.type(R.id.etNoticeMessage, "Corrected message")
        activity.click(R.id.btnPublishNotice)
        assertEquals("Update Notice", dialogTitle())
        pressInDialog(R.id.btnPositive)
        pressInDialog(R.id.btnSingleOk)

        val saved = TestSupport.doc("app_updates/n1")
        assertEquals("Corrected message", saved.getString("message"))
        // The seeded notice was hidden, and saving the edit makes it active again.
        assertEquals(true, saved.getBoolean("isActive"))
        assertEquals(created, saved.getTimestamp("createdAt"))
        assertEquals(1, TestSupport.docs("app_updates").size)
        // In edit mode, closing the success dialog finishes the screen instead of clearing the
        // form, and no second notice is created.
        assertTrue(activity.isFinishing)
    }

    private fun openManageNotices(): Activity {
        TestSupport.signUp("admin@mail.example")
        return Robolectric.buildActivity(ManageNoticesActivity::class.java).setup().get()
    }

    /**
     * Finds a row by its texts rather than by position, so the lookup still works after a toggle
     * changes the row's labels.
     */
    private fun manageRow(activity: Activity, title: String): View =
        rows(activity.findViewById(R.id.rvManageNotices)).first { title in texts(it) }

    @Test
    fun manageNoticesListsAllAndHideShowToggleIsActive() {
        notice("n1", "Active one", now)
        notice("n2", "Hidden one", now - day, mapOf("isActive" to false))
        TestSupport.seed("app_updates/n3", mapOf("title" to "No flag", "message" to "m", "createdAt" to Timestamp(java.util.Date(now - 2 * day))))
        val activity = openManageNotices()

        val list = rows(activity.findViewById(R.id.rvManageNotices)).map { texts(it).take(2) }
        // Rows are ordered newest createdAt first. The first two texts of each row are the status
        // and the title, and the notice without an isActive field shows as Active.
        assertEquals(listOf(listOf("Active", "Active one"), listOf("Hidden", "Hidden one"), listOf("Active", "No flag")), list)

        // Each toggle writes the opposite isActive and confirms it with a toast. The button on a
        // hidden notice reads Show.
        manageRow(activity, "Active one").findViewById<View>(R.id.btnToggleNotice).performClick()
        TestSupport.idle()
        assertEquals(false, TestSupport.doc("app_updates/n1").getBoolean("isActive"))
        assertEquals("Notice hidden.", ShadowToast.getTextOfLatestToast())

        val hidden = manageRow(activity, "Hidden one").findViewById<TextView>(R.id.btnToggleNotice)
        assertEquals("Show", hidden.text.toString())
        hidden.performClick()
        TestSupport.idle()
        assertEquals(true, TestSupport.doc("app_updates/n2").getBoolean("isActive"))
        assertEquals("Notice is visible again.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deleteGoesThroughDeleteNoticeCascadeWithItsImage() {
        val imageUrl = storedImage()
        notice("n1", "Old sale", now, mapOf("imageUrl" to imageUrl))
        val screen = openManageNotices()

        manageRow(screen, "Old sale").findViewById<View>(R.id.btnDeleteNotice).performClick()
        TestSupport.idle()
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idle()

        assertFalse(TestSupport.doc("app_updates/n1").exists())
        // The image file goes along with the document. The list, now empty, shows its empty-state
        // text.
        assertFalse(File(Uri.parse(imageUrl).path!!).exists())
        assertEquals("Notice deleted.", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.tvEmptyManageNotices).visibility)
    }

    @Test
    fun editOpensAddNoticeInEditModeAndATapPreviewsTheNotice() {
        notice("n1", "Price change", now)
        val activity = openManageNotices()
        val row = manageRow(activity, "Price change")

        // Edit starts AddNoticeActivity with the notice id under edit_notice_id, the same key the
        // edit-mode test uses to open it.
        row.findViewById<View>(R.id.btnEditNotice).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(AddNoticeActivity::class.java.name, started.component?.className)
        assertEquals("n1", started.getStringExtra("edit_notice_id"))

        // Tapping the card itself opens a preview dialog with the title and message.
        row.findViewById<View>(R.id.cardManageNotice).performClick()
        TestSupport.idle()
        assertEquals("Price change", latestDialog().findViewById<TextView>(R.id.tvNoticeTitle).text.toString())
        assertEquals("Price change message", latestDialog().findViewById<TextView>(R.id.tvNoticeMessage).text.toString())
    }

    private fun openNoticeCenter(): Activity =
        Robolectric.buildActivity(NoticeCenterActivity::class.java).setup().get().also { TestSupport.idle() }

    @Test
    fun noticeCenterListsActiveDueNoticesWithNewAndRead() {
        // Five notices are seeded. The hidden one and the one scheduled for tomorrow must be left
        // out, while the one whose schedule passed a second ago is listed.
        notice("n1", "Newest", now)
        notice("n2", "Already read", now - day)
        notice("n3", "Hidden", now - day, mapOf("isActive" to false))
        notice("n4", "Tomorrow", now - day, mapOf("scheduledAtMs" to now + day))
        TestSupport.seed("app_updates/n5", mapOf("title" to "Due now", "message" to "m", "scheduledAtMs" to now - 1000L,
            "videoUrl" to "https://video.example/v", "createdAt" to Timestamp(java.util.Date(now - 2 * day))))
        // Marks n2 read through the read_<id> key the center uses. commit writes it at once,
        // before the screen opens.
        app.getSharedPreferences("notice_center_prefs", Context.MODE_PRIVATE).edit().putBoolean("read_n2", true).commit()

        val activity = openNoticeCenter()

        val list = rows(activity.findViewById(R.id.rvNoticeCenter)).map { texts(it) }
        assertEquals(listOf("New", "Newest"), list[0].take(2))
        assertEquals(listOf("Read", "Already read"), list[1].take(2))
        // A notice with a video link gets an extra Video label between its status and its title.
        assertEquals(listOf("New", "Video", "Due now"), list[2].take(3))
        assertEquals(3, list.size)
        // The subtitle counts listed notices and unread ones: 3 are listed and n2 is read, so 2
        // are unread.
        assertEquals("Notices: 3 • 2 unread", activity.text(R.id.tvNoticeCenterSubtitle))
    }

    @Test
    fun openingANoticeShowsItAndMarksItReadForTheDashboardToo() {
        notice("n1", "Festival hours", now)
        val activity = openNoticeCenter()

        // Opening a notice marks its row Read and updates the subtitle. It also stores the id as
        // the last seen notice, checked below in both places.
        rows(activity.findViewById(R.id.rvNoticeCenter)).single().findViewById<View>(R.id.cardNoticeItem).performClick()
        TestSupport.idle()

        assertEquals("Festival hours", latestDialog().findViewById<TextView>(R.id.tvNoticeTitle).text.toString())
        assertEquals("Read", texts(rows(activity.findViewById(R.id.rvNoticeCenter)).single()).first())
        assertEquals("Notices: 1 • all read", activity.text(R.id.tvNoticeCenterSubtitle))
        // The dashboard reads the last seen notice from latest_notice_prefs.
        val dashboardPrefs = app.getSharedPreferences("latest_notice_prefs", Context.MODE_PRIVATE)
        assertEquals("n1", dashboardPrefs.getString("last_seen_notice_id", ""))
        assertEquals("n1", NoticeReadHelper.getLastReadInCenterId(app))
    }

    @Test
    fun theOpenedNoticeImageOpensInTheFullScreenViewer() {
        notice("n1", "New shelf", now, mapOf("imageUrl" to storedImage()))
        val activity = openNoticeCenter()
        rows(activity.findViewById(R.id.rvNoticeCenter)).single().findViewById<View>(R.id.cardNoticeItem).performClick()
        TestSupport.idle()
        val notice = latestDialog()
        // A notice with an imageUrl shows the image area in its dialog.
        assertEquals(View.VISIBLE, notice.findViewById<View>(R.id.layoutNoticeImage).visibility)

        notice.findViewById<View>(R.id.ivNoticeImage).performClick()
        TestSupport.idle()
        val viewer = latestDialog()
        // The full-screen viewer is a separate dialog, and the notice dialog stays open beneath
        // it.
        assertTrue(viewer !== notice && viewer.isShowing)
        assertNotNull(viewer.findViewById<View>(R.id.photoViewNotice))

        viewer.findViewById<View>(R.id.btnCloseImageViewer).performClick()
        TestSupport.idle()
        assertFalse(viewer.isShowing)
        // Closing the viewer leaves the notice dialog still showing.
        assertTrue(notice.isShowing)
    }
}
