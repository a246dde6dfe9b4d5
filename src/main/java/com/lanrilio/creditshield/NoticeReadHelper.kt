/*
 * Stores two notice ids in one private SharedPreferences file, each key with its own getter and
 * setter. markLatestReadEverywhere sets both keys to the same id. Each getter returns "" when
 * nothing has been stored, so "" stands for no id. Writes use apply, which updates the in-memory
 * values at once and saves to disk in the background.
 */
package com.lanrilio.creditshield

import android.content.Context

object NoticeReadHelper {

    private const val PREFS_NAME = "latest_notice_prefs"

    private const val KEY_LAST_SEEN_NOTICE_ID = "last_seen_notice_id"
    private const val KEY_LAST_READ_IN_CENTER_ID = "last_read_in_center_id"

    fun getLastSeenNoticeId(context: Context): String {
        return context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_LAST_SEEN_NOTICE_ID, "") ?: ""
    }

    fun setLastSeenNoticeId(context: Context, noticeId: String) {
        context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LAST_SEEN_NOTICE_ID, noticeId)
            .apply()
    }

    fun getLastReadInCenterId(context: Context): String {
        return context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_LAST_READ_IN_CENTER_ID, "") ?: ""
    }

    fun setLastReadInCenterId(context: Context, noticeId: String) {
        context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LAST_READ_IN_CENTER_ID, noticeId)
            .apply()
    }

    /**
     * Both keys go into one editor, so they are saved together in a single apply rather than in
     * two separate writes.
     */
    fun markLatestReadEverywhere(context: Context, noticeId: String) {
        context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LAST_SEEN_NOTICE_ID, noticeId)
            .putString(KEY_LAST_READ_IN_CENTER_ID, noticeId)
            .apply()
    }
}
