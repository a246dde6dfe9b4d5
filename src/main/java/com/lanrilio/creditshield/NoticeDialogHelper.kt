/*
 * Builds and shows a fresh notice dialog on each call, filling in a title, a message, an optional
 * image preview and an optional video button. The image and video sections are shown only when
 * their URL is not blank, and hidden with their listeners cleared otherwise. Tapping the preview
 * opens NoticeImageViewerHelper.show with the same URL on top of this dialog. The video button
 * sends the URL to an ACTION_VIEW intent. onClosed runs from the dismiss listener, so it fires
 * after the close button and also after a cancel by back press or outside touch, since cancel
 * leads to dismiss.
 */
package com.lanrilio.creditshield

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton

object NoticeDialogHelper {

    fun showLatestNoticeDialog(
        context: Context,
        title: String,
        message: String,
        imageUrl: String,
        videoUrl: String,
        onClosed: (() -> Unit)? = null
    ) {
        val dialog = Dialog(context)
        // requestWindowFeature must come before setContentView, because Android throws once
        // content has been added to the window.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_latest_notice)
        dialog.setCancelable(true)

        dialog.window?.apply {
            // A transparent window background lets the layout's own background show, and setLayout
            // makes the dialog span the full width while its height wraps the content.
            setBackgroundDrawableResource(android.R.color.transparent)
            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        val tvNoticeTitle = dialog.findViewById<TextView>(R.id.tvNoticeTitle)
        val tvNoticeMessage = dialog.findViewById<TextView>(R.id.tvNoticeMessage)

        val layoutNoticeImage = dialog.findViewById<LinearLayout>(R.id.layoutNoticeImage)
        val ivNoticeImage = dialog.findViewById<ImageView>(R.id.ivNoticeImage)

        val layoutVideoSection = dialog.findViewById<LinearLayout>(R.id.layoutVideoSection)
        val btnOpenVideo = dialog.findViewById<MaterialButton>(R.id.btnOpenVideo)
        val btnCloseNotice = dialog.findViewById<MaterialButton>(R.id.btnCloseNotice)
        val tvNoticeBadge = dialog.findViewById<TextView>(R.id.tvNoticeBadge)

        // A title that is empty or only whitespace, such as "   ", is replaced by the string
        // resource, and a real title loses its surrounding spaces, so "  Hi " is shown as "Hi".
        val safeTitle = title.trim().ifBlank {
            context.getString(R.string.notice_dialog_no_title)
        }

        val safeMessage = message.trim().ifBlank {
            context.getString(R.string.notice_dialog_no_message)
        }

        tvNoticeBadge.text = context.getString(R.string.notice_dialog_badge_latest_update)
        tvNoticeTitle.text = safeTitle
        tvNoticeMessage.text = safeMessage

        // Image preview
        if (imageUrl.isNotBlank()) {
            layoutNoticeImage.visibility = View.VISIBLE

            // Glide loads the image asynchronously, so the section is already visible while the
            // image arrives, and centerCrop fills the preview box.
            Glide.with(context)
                .load(imageUrl)
                .centerCrop()
                .into(ivNoticeImage)

            // The same listener goes on both the image and its container, so a tap anywhere in the
            // preview opens the full-screen viewer with the original URL.
            val openImageAction = View.OnClickListener {
                NoticeImageViewerHelper.show(context, imageUrl)
            }

            ivNoticeImage.setOnClickListener(openImageAction)
            layoutNoticeImage.setOnClickListener(openImageAction)
        } else {
            layoutNoticeImage.visibility = View.GONE
            // The hidden section is left with no image and no click action, so it cannot open the
            // viewer.
            ivNoticeImage.setImageDrawable(null)
            ivNoticeImage.setOnClickListener(null)
            layoutNoticeImage.setOnClickListener(null)
        }

        // Video link
        if (videoUrl.isNotBlank()) {
            layoutVideoSection.visibility = View.VISIBLE
            btnOpenVideo.text = context.getString(R.string.notice_dialog_open_video)

            btnOpenVideo.setOnClickListener {
                try {
                    // Uri.parse does not validate the URL. Any exception from startActivity, for
                    // example when no app can handle the URI, is caught here and shown as a short
                    // toast instead of crashing.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl))
                    context.startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText(
                        context,
                        context.getString(R.string.notice_dialog_video_open_failed),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        } else {
            layoutVideoSection.visibility = View.GONE
            btnOpenVideo.setOnClickListener(null)
        }

        btnCloseNotice.text = context.getString(R.string.notice_dialog_close)

        // The listener is set before show, so every way the dialog closes reaches onClosed, which
        // may be null.
        dialog.setOnDismissListener {
            onClosed?.invoke()
        }

        btnCloseNotice.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }
}
