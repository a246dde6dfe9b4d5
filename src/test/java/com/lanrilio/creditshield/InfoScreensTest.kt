/*
 * Opens the static info screens under Robolectric. The about screen must show the build's version
 * name and code, and each policy screen must finish when its back arrow is tapped.
 */
package com.lanrilio.creditshield

import android.app.Activity
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InfoScreensTest {

    @Test
    fun aboutShowsTheAppVersion() {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()

        assertEquals("1.0", activity.findViewById<TextView>(R.id.tvAppVersionValue).text.toString())
        assertEquals("1", activity.findViewById<TextView>(R.id.tvBuildCodeValue).text.toString())
    }

    @Test
    fun eachPolicyScreenOpensAndItsBackButtonClosesIt() {
        listOf(PrivacyPolicyActivity::class.java, TermsConditionsActivity::class.java, RefundPolicyActivity::class.java)
            .forEach { screen: Class<out Activity> ->
                val activity = Robolectric.buildActivity(screen).setup().get()
                activity.findViewById<android.view.View>(R.id.ivBack).performClick()
                // The screen's simple name is the assertion message, so a failure names whichever
                // of the three screens stayed open.
                assertTrue(screen.simpleName, activity.isFinishing)
            }
    }
}
