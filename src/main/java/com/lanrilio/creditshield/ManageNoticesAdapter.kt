/*
 * Turns each ManageNoticeItem into an item_manage_notice card with status badge, texts, date,
 * optional image, video badge and three action buttons. The adapter holds the list the activity
 * passes in without copying it, so it shows whatever the activity last put there. The activity
 * must call notify after changes. onBindViewHolder hands the row's item and the activity's
 * callbacks to the view holder's bind, which fills the views and wires every click. Dates are
 * formatted through the hosting ManageNoticesActivity, so the context given here must be that
 * activity.
 */
package com.lanrilio.creditshield

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView

/**
 * The three callbacks receive the bound item; all data changes happen in the activity, not here.
 */
class ManageNoticesAdapter(
    private val context: Context,
    private val items: List<ManageNoticeItem>,
    private val onEdit: (ManageNoticeItem) -> Unit,
    private val onToggle: (ManageNoticeItem) -> Unit,
    private val onDelete: (ManageNoticeItem) -> Unit
) : RecyclerView.Adapter<ManageNoticesAdapter.ManageNoticeViewHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ManageNoticeViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_manage_notice, parent, false)

        return ManageNoticeViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: ManageNoticeViewHolder,
        position: Int
    ) {
        // Callbacks are passed on each bind, so the listeners always capture the item now shown at
        // this position.
        holder.bind(
            context = context,
            item = items[position],
            onEdit = onEdit,
            onToggle = onToggle,
            onDelete = onDelete
        )
    }

    override fun getItemCount(): Int = items.size

    /**
     * Looks up its views once per inflated row and reuses them across binds.
     */
    class ManageNoticeViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {

        private val cardRoot: MaterialCardView = itemView.findViewById(R.id.cardManageNotice)
        private val tvStatus: TextView = itemView.findViewById(R.id.tvManageNoticeStatus)
        private val tvTitle: TextView = itemView.findViewById(R.id.tvManageNoticeTitle)
        private val tvMessage: TextView = itemView.findViewById(R.id.tvManageNoticeMessage)
        private val tvDate: TextView = itemView.findViewById(R.id.tvManageNoticeDate)
        private val layoutImage: LinearLayout = itemView.findViewById(R.id.layoutManageNoticeImage)
        private val ivImage: ImageView = itemView.findViewById(R.id.ivManageNoticeImage)
        private val tvVideoBadge: TextView = itemView.findViewById(R.id.tvManageNoticeVideo)
        private val btnEdit: MaterialButton = itemView.findViewById(R.id.btnEditNotice)
        private val btnToggle: MaterialButton = itemView.findViewById(R.id.btnToggleNotice)
        private val btnDelete: MaterialButton = itemView.findViewById(R.id.btnDeleteNotice)

        fun bind(
            context: Context,
            item: ManageNoticeItem,
            onEdit: (ManageNoticeItem) -> Unit,
            onToggle: (ManageNoticeItem) -> Unit,
            onDelete: (ManageNoticeItem) -> Unit
        ) {
            // The cast throws ClassCastException if the adapter was built with any context other
            // than ManageNoticesActivity.
            val activity = context as ManageNoticesActivity

            tvStatus.text = if (item.isActive) {
                context.getString(R.string.manage_notice_status_active)
            } else {
                context.getString(R.string.manage_notice_status_hidden)
            }

            // The badge background follows the same isActive choice as the status text.
            tvStatus.setBackgroundResource(
                if (item.isActive) {
                    R.drawable.bg_notice_badge_read
                } else {
                    R.drawable.bg_badge_red
                }
            )

            // ifBlank also catches whitespace-only titles, so "  " shows the placeholder.
            tvTitle.text = item.title.ifBlank {
                context.getString(R.string.notice_item_no_title)
            }

            tvMessage.text = item.message.ifBlank {
                context.getString(R.string.notice_item_no_message)
            }

            // A createdAtMs of 0 or less shows a dash.
            tvDate.text = activity.formatDate(item.createdAtMs)

            if (item.imageUrl.isNotBlank()) {
                layoutImage.visibility = View.VISIBLE

                // Glide ties the load to the activity's lifecycle.
                Glide.with(activity)
                    .load(item.imageUrl)
                    .centerCrop()
                    .into(ivImage)

                // Tapping the image opens the full image viewer for that URL.
                ivImage.setOnClickListener {
                    NoticeImageViewerHelper.show(
                        context = context,
                        imageUrl = item.imageUrl
                    )
                }
            } else {
                // Holders are recycled, so the previous row's image and click handler must be
                // cleared, or a card without an image could show or open another notice's picture.
                layoutImage.visibility = View.GONE
                ivImage.setImageDrawable(null)
                ivImage.setOnClickListener(null)
            }

            // Only the presence of a video URL is shown here; playback happens in the notice
            // dialog.
            tvVideoBadge.visibility = if (item.videoUrl.isNotBlank()) View.VISIBLE else View.GONE

            btnEdit.text = context.getString(R.string.manage_notice_edit)

            // The button names the action, the opposite of the current state: an active notice
            // shows "hide".
            btnToggle.text = if (item.isActive) {
                context.getString(R.string.manage_notice_hide)
            } else {
                context.getString(R.string.manage_notice_show)
            }

            btnDelete.text = context.getString(R.string.delete)

            // Setting listeners on every bind replaces those left from the row this holder showed
            // before.
            btnEdit.setOnClickListener {
                onEdit(item)
            }

            btnToggle.setOnClickListener {
                onToggle(item)
            }

            btnDelete.setOnClickListener {
                onDelete(item)
            }

            cardRoot.setOnClickListener {
                // The dialog gets the raw fields, not the placeholder texts used on the card.
                NoticeDialogHelper.showLatestNoticeDialog(
                    context = context,
                    title = item.title,
                    message = item.message,
                    imageUrl = item.imageUrl,
                    videoUrl = item.videoUrl
                )
            }
        }
    }
}
