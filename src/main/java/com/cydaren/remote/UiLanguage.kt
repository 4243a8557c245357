package com.cydaren.remote

import android.content.Context
import java.util.Locale

/**
 * The app's UI language: a manual choice from settings, else the locale the web app selected,
 * else the system locale. Only Chinese is translated; every other locale shows English.
 */
object UiLanguage {
    private const val PREFS = "ui_language"

    /**
     * "zh-CN" and "en" are translated; the other languages the speech models serve fall back to an
     * English UI.
     */
    val locales = listOf("zh-CN", "en", "es", "pt", "ja", "ru", "fr", "de")

    fun valid(tag: String?): Boolean = tag in locales

    /**
     * The manual choice from settings; null returns to automatic.
     */
    fun choose(context: Context, tag: String?) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("manual", tag?.takeIf(::valid)).apply()
    }

    fun manual(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("manual", null)?.takeIf(::valid)

    /**
     * What the page reports: its manual choice (null when automatic) and the locale it selected.
     */
    fun save(context: Context, manual: String?, selected: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("manual", manual?.takeIf(::valid))
            .putString("selected", selected.takeIf(::valid))
            .apply()
    }

    /**
     * The locale the page is told to follow after settings change; null while automatic.
     */
    fun nativeChoice(context: Context): String? = manual(context)

    /**
     * The effective language: the manual choice, else the page's selection, else the system locale.
     */
    fun locale(context: Context): String {
        val selected = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("selected", null)
        return manual(context) ?: selected?.takeIf(::valid)
            ?: context.resources.configuration.locales[0]?.toLanguageTag() ?: Locale.getDefault().toLanguageTag()
    }

    fun text(context: Context, chinese: String, english: String): String =
        if (Locale.forLanguageTag(locale(context)).language == "zh") chinese else english
}
