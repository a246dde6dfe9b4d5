/*
 * Supplies a fixed list of four onboarding pages to a RecyclerView. Each page is an image, a title
 * and a description, all held as resource IDs. Binding pushes those IDs into the views of the
 * inflated item layout. Page order is list order, and getItemCount ties the page count to that
 * list.
 */
package com.lanrilio.creditshield

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class OnboardingAdapter : RecyclerView.Adapter<OnboardingAdapter.OnboardingViewHolder>() {

    /**
     * List order is page order, so adding or removing an entry changes the page count with no
     * other edits.
     */
    private val items = listOf(
        OnboardingItem(R.drawable.ic_onboarding_loss, R.string.onboard_title_1, R.string.onboard_desc_1),

        OnboardingItem(R.drawable.ic_onboarding_security, R.string.onboard_title_2, R.string.onboard_desc_2),

        OnboardingItem(R.drawable.ic_onboarding_search, R.string.onboard_title_3, R.string.onboard_desc_3),

        OnboardingItem(R.drawable.ic_onboarding_shopkeeper, R.string.onboard_title_4, R.string.onboard_desc_4)
    )

    data class OnboardingItem(val imageRes: Int, val titleRes: Int, val descRes: Int)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OnboardingViewHolder {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_onboarding, parent, false)
        return OnboardingViewHolder(view)
    }

    override fun onBindViewHolder(holder: OnboardingViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    class OnboardingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Views are looked up once per holder and reused on every bind; item_onboarding must
         * contain all three IDs, or the non-null assignment throws when the holder is created.
         */
        private val ivOnboarding: ImageView = itemView.findViewById(R.id.ivOnboarding)
        private val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
        private val tvDescription: TextView = itemView.findViewById(R.id.tvDescription)

        fun bind(item: OnboardingItem) {
            ivOnboarding.setImageResource(item.imageRes)
            tvTitle.setText(item.titleRes)
            tvDescription.setText(item.descRes)
        }
    }
}
