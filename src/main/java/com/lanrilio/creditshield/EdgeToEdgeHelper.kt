/*
 * Lets an activity draw behind transparent status and navigation bars, then pads chosen views so
 * their content stays clear of those bars. setup prepares the window, and each apply method
 * records a view's current padding once and installs an insets listener that adds the relevant bar
 * sizes to that record whenever insets arrive. A view holds one such listener, so calling two
 * apply methods on the same view leaves only the later one active. Only applySystemBarInsets and
 * applyScrollableScreenInsets request an insets pass themselves; the others wait for the next
 * dispatch.
 */
package com.lanrilio.creditshield

import android.app.Activity
import android.os.Build
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

object EdgeToEdgeHelper {

    fun setup(activity: Activity) {
        // Passing false lets content lay out under the system bars, which is why the apply methods
        // below have to add inset padding themselves.
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)

        activity.window.statusBarColor = android.graphics.Color.TRANSPARENT
        activity.window.navigationBarColor = android.graphics.Color.TRANSPARENT

        WindowCompat.getInsetsController(
            activity.window,
            activity.window.decorView
        ).apply {
            // Light appearance asks for dark icons in both bars, suited to light content showing
            // through the transparent bars.
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }

        // Disable navigation bar contrast enforcement
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Without this the system may draw a scrim behind the navigation bar, undoing the
            // transparency set above.
            activity.window.isNavigationBarContrastEnforced = false
        }
    }

    fun applyTopInsets(view: View) {
        // Padding is captured once, outside the listener, so repeated inset passes add to the
        // layout padding instead of stacking; e.g. top 16 with a 24 status bar stays 40 on every
        // pass, never 64.
        val initialPaddingLeft = view.paddingLeft
        val initialPaddingTop = view.paddingTop
        val initialPaddingRight = view.paddingRight
        val initialPaddingBottom = view.paddingBottom

        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val statusInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            // Only the top and sides take the status bar inset; the bottom keeps its original
            // padding.
            v.setPadding(
                initialPaddingLeft + statusInsets.left,
                initialPaddingTop + statusInsets.top,
                initialPaddingRight + statusInsets.right,
                initialPaddingBottom
            )
            // Returning the insets unconsumed lets child views still receive them.
            insets
        }
    }

    fun applyBottomInsets(view: View) {
        val initialPaddingLeft = view.paddingLeft
        val initialPaddingTop = view.paddingTop
        val initialPaddingRight = view.paddingRight
        val initialPaddingBottom = view.paddingBottom

        // Combining navigation bars with the display cutout takes the larger value per side, so a
        // side notch in landscape also pads left or right. The top is left at its original
        // padding.
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val navInsets = insets.getInsets(
                WindowInsetsCompat.Type.navigationBars() or
                        WindowInsetsCompat.Type.displayCutout()
            )
            v.setPadding(
                initialPaddingLeft + navInsets.left,
                initialPaddingTop,
                initialPaddingRight + navInsets.right,
                initialPaddingBottom + navInsets.bottom
            )
            insets
        }
    }

    /**
     * Pads all four sides by the larger of the system bar and cutout insets on each side.
     */
    fun applySystemBarInsets(view: View) {
        val initialPaddingLeft = view.paddingLeft
        val initialPaddingTop = view.paddingTop
        val initialPaddingRight = view.paddingRight
        val initialPaddingBottom = view.paddingBottom

        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val systemBars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                        WindowInsetsCompat.Type.displayCutout()
            )
            v.setPadding(
                initialPaddingLeft + systemBars.left,
                initialPaddingTop + systemBars.top,
                initialPaddingRight + systemBars.right,
                initialPaddingBottom + systemBars.bottom
            )
            insets
        }

        // Asking for insets at once makes the listener run even if insets were already dispatched
        // before it was set.
        ViewCompat.requestApplyInsets(view)
    }

    /**
     * Same padding rule as applySystemBarInsets, applied to a scrolling container.
     */
    fun applyScrollableScreenInsets(scrollView: View) {
        val initialPaddingLeft = scrollView.paddingLeft
        val initialPaddingTop = scrollView.paddingTop
        val initialPaddingRight = scrollView.paddingRight
        val initialPaddingBottom = scrollView.paddingBottom

        ViewCompat.setOnApplyWindowInsetsListener(scrollView) { v, insets ->
            val systemBars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                        WindowInsetsCompat.Type.displayCutout()
            )

            v.setPadding(
                initialPaddingLeft + systemBars.left,
                initialPaddingTop + systemBars.top,
                initialPaddingRight + systemBars.right,
                initialPaddingBottom + systemBars.bottom
            )
            insets
        }

        ViewCompat.requestApplyInsets(scrollView)
    }

    /**
     * Only the bottom grows, by the taller of the navigation bar and the on-screen keyboard, so
     * the last items can scroll above either; e.g. bottom padding 8 with a 48 navigation bar and a
     * 300 keyboard becomes 308.
     */
    fun applyRecyclerBottomInset(recyclerView: View) {
        val initialBottomPadding = recyclerView.paddingBottom
        val initialPaddingLeft = recyclerView.paddingLeft
        val initialPaddingTop = recyclerView.paddingTop
        val initialPaddingRight = recyclerView.paddingRight

        ViewCompat.setOnApplyWindowInsetsListener(recyclerView) { v, insets ->
            val navInsets = insets.getInsets(
                WindowInsetsCompat.Type.navigationBars() or
                        WindowInsetsCompat.Type.ime()
            )
            v.setPadding(
                initialPaddingLeft,
                initialPaddingTop,
                initialPaddingRight,
                initialBottomPadding + navInsets.bottom
            )
            insets
        }
    }
}
