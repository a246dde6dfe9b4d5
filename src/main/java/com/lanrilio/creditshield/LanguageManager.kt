/*
 * Stores the chosen language code and a "user has chosen" flag in private shared preferences, and
 * builds contexts whose configuration uses that language. Callers save a code and mark the choice,
 * then wrap a context so its resources resolve in the saved locale. With nothing saved, English
 * ("en") is used.
 */
package com.lanrilio.creditshield

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import java.util.Locale

object LanguageManager {

    private const val PREFS_NAME = "creditshield_prefs"
    private const val KEY_LANGUAGE = "app_language"
    private const val KEY_LANGUAGE_SELECTED = "language_selected"

    private fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Falls back to "en" both when the key is missing and when the stored value comes back null.
     */
    fun getSavedLanguage(context: Context): String =
        getPrefs(context).getString(KEY_LANGUAGE, "en") ?: "en"

    fun saveLanguage(context: Context, languageCode: String) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read right after this sees the new code.
        getPrefs(context).edit().putString(KEY_LANGUAGE, languageCode).apply()
    }

    fun hasUserChosenLanguage(context: Context): Boolean =
        getPrefs(context).getBoolean(KEY_LANGUAGE_SELECTED, false)

    fun markLanguageChosen(context: Context) {
        getPrefs(context).edit().putBoolean(KEY_LANGUAGE_SELECTED, true).apply()
    }

    /** Returns a context configured with the saved language. */
    fun wrapContext(context: Context): Context {
        val lang = getSavedLanguage(context)
        return applyLanguageToContext(context, lang)
    }

    /** Returns a context configured with the saved language. */
    fun setLocale(context: Context): Context {
        val lang = getSavedLanguage(context)
        return applyLanguageToContext(context, lang)
    }

    private fun applyLanguageToContext(context: Context, languageCode: String): Context {
        val locale = Locale(languageCode)
        // Also changes the process-wide default locale, which affects locale-dependent formatting
        // outside the returned context.
        Locale.setDefault(locale)

        // Copies the current configuration so that only locale and layout direction change,
        // leaving the passed context's own resources as they were.
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        config.setLayoutDirection(locale)

        return context.createConfigurationContext(config)
    }

}
