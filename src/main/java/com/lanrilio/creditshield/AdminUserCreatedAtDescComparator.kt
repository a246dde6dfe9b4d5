/*
 * Sorts admin user items newest first by swapping the arguments to compareValues on createdAtMs.
 */
package com.lanrilio.creditshield

class AdminUserCreatedAtDescComparator : Comparator<AdminActivity.AdminUserItem> {
    override fun compare(first: AdminActivity.AdminUserItem, second: AdminActivity.AdminUserItem): Int {
        return compareValues(second.createdAtMs, first.createdAtMs)
    }
}
