/*
 * Runs the intro pager. Next moves forward one page, and Skip, or Next on the last page, sets
 * onboarding_done in app_prefs, opens DashboardActivity and finishes the task's activities.
 * onCreate must keep its order: bindViews fills the lateinit views, and setupPager assigns the
 * adapter before updateBottomButtons reads its itemCount. Reading a lateinit before it is set
 * throws.
 */
package com.lanrilio.creditshield

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class OnboardingActivity : AppCompatActivity() {

    /**
     * The base context is wrapped by LanguageManager.wrapContext, so the resources this activity
     * resolves, such as the button labels, come from the wrapped context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageManager.wrapContext(newBase))
    }

    private lateinit var rootView: View
    private lateinit var viewPager: ViewPager2
    private lateinit var btnNext: MaterialButton
    private lateinit var btnSkip: MaterialButton
    private lateinit var indicator: TabLayout

    private lateinit var adapter: OnboardingAdapter

    companion object {
        private const val PREFS_APP = "app_prefs"
        private const val KEY_ONBOARDING_DONE = "onboarding_done"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()
        EdgeToEdgeHelper.setup(this)
        setContentView(R.layout.activity_onboarding)

        bindViews()
        applyInsets()
        setupPager()
        setupClicks()
        // Labels the first page directly. This must run after setupPager, because it reads
        // adapter.itemCount.
        updateBottomButtons(0)
    }

    private fun bindViews() {
        rootView = findViewById(R.id.onboardingRoot)
        viewPager = findViewById(R.id.viewPager)
        btnNext = findViewById(R.id.btnNext)
        btnSkip = findViewById(R.id.btnSkip)
        indicator = findViewById(R.id.indicator)
    }

    private fun applyInsets() {
        EdgeToEdgeHelper.applySystemBarInsets(rootView)
    }

    private fun setupPager() {
        adapter = OnboardingAdapter()
        viewPager.adapter = adapter
        // Keeping as many offscreen pages as there are items means each page's view stays alive
        // once it is created, so swiping back does not rebuild it.
        viewPager.offscreenPageLimit = adapter.itemCount

        // The tab config callback is empty, so the tabs get no text or icon and only mark the
        // current page.
        TabLayoutMediator(indicator, viewPager) { _, _ -> }.attach()

        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                updateBottomButtons(position)
            }
        })
    }

    private fun setupClicks() {
        btnNext.setOnClickListener {
            val currentItem = viewPager.currentItem
            // With 4 pages, Next moves from 0 to 1, 1 to 2 and 2 to 3. On page 3 it finishes, the
            // same as Skip.
            if (currentItem < adapter.itemCount - 1) {
                viewPager.currentItem = currentItem + 1
            } else {
                finishOnboarding()
            }
        }

        btnSkip.setOnClickListener { finishOnboarding() }
    }

    private fun updateBottomButtons(position: Int) {
        // With 4 pages only position 3 shows start_now and positions 0 to 2 show next. With a
        // single page, position 0 is already the last page.
        val isLastPage = position == adapter.itemCount - 1
        btnNext.text = if (isLastPage) getString(R.string.start_now) else getString(R.string.next)
    }

    private fun finishOnboarding() {
        // The done flag is written before leaving, so it is stored whether the user arrived here
        // by Skip or by the last Next.
        getSharedPreferences(PREFS_APP, MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ONBOARDING_DONE, true)
            .apply()

        startActivity(Intent(this, DashboardActivity::class.java))
        // finishAffinity closes this activity and those below it in the task that share its
        // affinity, so Back from the dashboard does not lead back to onboarding.
        finishAffinity()
    }
}
