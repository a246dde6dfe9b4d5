/*
 * Binds each notice in the shared list to a card row with a read or new badge, an optional image,
 * a video marker and a formatted date. Its context must be a NoticeCenterActivity, because bind
 * casts it to read the read flag and format dates through that activity. Taps go back through the
 * onClick callback, after which the activity rebinds all rows, so badge and card styling are
 * recomputed from preferences on every bind rather than stored in the items.
 */
package com.lanrilio.creditshield

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.card.MaterialCardView

class NoticeCenterAdapter(
    private val context: Context,
    private val items: List<NoticeItem>,
    private val onClick: (NoticeItem) -> Unit
) : RecyclerView.Adapter<NoticeCenterAdapter.NoticeViewHolder>() {

    class NoticeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val cardRoot: MaterialCardView = itemView.findViewById(R.id.cardNoticeItem)
        private val tvReadBadge: TextView = itemView.findViewById(R.id.tvReadBadge)
        private val tvNoticeTitle: TextView = itemView.findViewById(R.id.tvNoticeItemTitle)
        private val tvNoticeMessage: TextView = itemView.findViewById(R.id.tvNoticeItemMessage)
        private val tvNoticeDate: TextView = itemView.findViewById(R.id.tvNoticeItemDate)
        private val ivNoticeImage: ImageView = itemView.findViewById(R.id.ivNoticeItemImage)
        private val layoutImageWrap: LinearLayout = itemView.findViewById(R.id.layoutNoticeItemImage)
        private val tvVideoBadge: TextView = itemView.findViewById(R.id.tvVideoBadge)

        fun bind(
            context: Context,
            item: NoticeItem,
            onClick: (NoticeItem) -> Unit
        ) {
            val activity = context as NoticeCenterActivity
            val isRead = activity.isRead(item.id)

            tvReadBadge.text = if (isRead) {
                context.getString(R.string.notice_item_badge_read)
            } else {
                context.getString(R.string.notice_item_badge_new)
            }

            tvReadBadge.setBackgroundResource(
                if (isRead) R.drawable.bg_notice_badge_read else R.drawable.bg_notice_badge_unread
            )

            tvVideoBadge.text = context.getString(R.string.notice_item_badge_video)
            // Shown only when the notice carries a non-blank video URL.
            tvVideoBadge.visibility = if (item.videoUrl.isNotBlank()) View.VISIBLE else View.GONE

            tvNoticeTitle.text = item.title.ifBlank { context.getString(R.string.notice_item_no_title) }
            tvNoticeMessage.text = item.message.ifBlank { context.getString(R.string.notice_item_no_message) }
            tvNoticeDate.text = activity.formatDate(item.createdAtMs)

            // Glide is tied to the activity so the request follows its lifecycle; the image's own
            // click listener takes the tap, so tapping the image opens NoticeImageViewerHelper
            // instead of the card's callback.
            if (item.imageUrl.isNotBlank()) {
                layoutImageWrap.visibility = View.VISIBLE
                Glide.with(activity)
                    .load(item.imageUrl)
                    .centerCrop()
                    .into(ivNoticeImage)

                ivNoticeImage.setOnClickListener {
                    NoticeImageViewerHelper.show(context, item.imageUrl)
                }
            } else {
                // Rows are recycled, so a holder that showed an image earlier must have its old
                // drawable and click listener cleared here, or they would appear on this notice.
                layoutImageWrap.visibility = View.GONE
                ivNoticeImage.setImageDrawable(null)
                ivNoticeImage.setOnClickListener(null)
            }

            // Read rows get slight transparency and a light border, unread rows full opacity and a
            // brand-colored border; both branches set every property so recycled rows carry
            // nothing over.
            if (isRead) {
                cardRoot.alpha = 0.96f
                cardRoot.strokeColor = ContextCompat.getColor(context, R.color.border_light)
                tvNoticeTitle.setTextColor(ContextCompat.getColor(context, R.color.text_primary))
                tvNoticeMessage.setTextColor(ContextCompat.getColor(context, R.color.text_secondary))
            } else {
                cardRoot.alpha = 1f
                cardRoot.strokeColor = ContextCompat.getColor(context, R.color.brand_primary)
                tvNoticeTitle.setTextColor(ContextCompat.getColor(context, R.color.text_primary))
                tvNoticeMessage.setTextColor(ContextCompat.getColor(context, R.color.text_secondary))
            }

            cardRoot.setOnClickListener {
                onClick(item)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NoticeViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_notice_center, parent, false)
        return NoticeViewHolder(view)
    }

    override fun onBindViewHolder(holder: NoticeViewHolder, position: Int) {
        // Passes the adapter's own context, not the parent's, so the activity cast in bind holds.
        holder.bind(context, items[position], onClick)
    }

    /**
     * Reads the live list, so the count follows the activity's in-place changes once it notifies.
     */
    override fun getItemCount(): Int = items.size
}
