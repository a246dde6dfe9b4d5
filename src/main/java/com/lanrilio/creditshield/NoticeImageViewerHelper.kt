/*
 * Shows one image URL in a black full-screen dialog whose PhotoView lets the user zoom and pan. A
 * blank URL returns at once without creating a dialog. The dialog closes by the close button, by
 * tapping the photo or by back press, because it is cancelable.
 */
package com.lanrilio.creditshield

import android.app.Dialog
import android.content.Context
import android.view.Window
import android.view.WindowManager
import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView
import com.google.android.material.button.MaterialButton

object NoticeImageViewerHelper {

    fun show(context: Context, imageUrl: String) {
        if (imageUrl.isBlank()) return

        // The full-screen theme supplies the black, title-less background, and the setLayout call
        // below also forces the window to match the screen in both directions.
        val dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_notice_image_viewer_helper)
        dialog.setCancelable(true)

        // Full screen
        dialog.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )

        val photoView = dialog.findViewById<PhotoView>(R.id.photoViewNotice)
        val btnClose = dialog.findViewById<MaterialButton>(R.id.btnCloseImageViewer)

        // The image loads asynchronously into the PhotoView, so the dialog appears before the
        // image does.
        Glide.with(context).load(imageUrl).into(photoView)

        btnClose.setOnClickListener { dialog.dismiss() }
        photoView.setOnClickListener { dialog.dismiss() }

        dialog.show()
    }
}
