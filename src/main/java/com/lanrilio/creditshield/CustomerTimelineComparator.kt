/*
 * Lets shopkeeper entries be sorted by recency using standard sorting functions.
 */
package com.lanrilio.creditshield

import com.lanrilio.creditshield.models.CustomerShopkeeperItem

// Orders timeline entries by updatedAtMs, newest first.
class CustomerTimelineComparator : Comparator<CustomerShopkeeperItem> {
    override fun compare(
        o1: CustomerShopkeeperItem,
        o2: CustomerShopkeeperItem
    ): Int {
        // The swapped arguments reverse the order, and equal timestamps compare as 0.
        return compareValues(
            o2.updatedAtMs,
            o1.updatedAtMs
        )
    }
}
