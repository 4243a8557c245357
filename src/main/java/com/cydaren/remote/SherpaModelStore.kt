package com.cydaren.remote

import android.content.Context
import java.io.File
import java.util.Locale

/**
 * The on-device speech models: which one is selected, where its files live and whether they are
 * installed.
 */
object SherpaModelStore {
    private const val PREFS = "speech"

    /**
     * The stored choice ("zh", "en", "multi"); unset, it follows the app language: Chinese and
     * English get their streaming models, any other language the multilingual one.
     */
    fun selectedLanguage(context: Context): SpeechModelLanguage {
        val stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("recognition_language", null)
        return SpeechModelLanguage.fromCode(stored) ?: when (Locale.forLanguageTag(UiLanguage.locale(context)).language) {
            "zh" -> SpeechModelLanguage.CHINESE
            "en" -> SpeechModelLanguage.ENGLISH
            else -> SpeechModelLanguage.MULTILINGUAL
        }
    }

    /**
     * Null clears the choice, so the model follows the app language again.
     */
    fun saveLanguage(context: Context, language: SpeechModelLanguage?) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("recognition_language", language?.code).apply()
    }

    fun isStreaming(language: SpeechModelLanguage): Boolean = language != SpeechModelLanguage.MULTILINGUAL

    /**
     * The app language's code when it is one of the app's languages; "" lets Whisper detect it.
     */
    fun whisperLanguageCode(context: Context): String =
        UiLanguage.locale(context).takeIf(UiLanguage::valid)?.let { Locale.forLanguageTag(it).language }.orEmpty()

    fun transcriptLanguageCode(context: Context): String = when (selectedLanguage(context)) {
        SpeechModelLanguage.CHINESE -> "zh"
        SpeechModelLanguage.ENGLISH -> "en"
        SpeechModelLanguage.MULTILINGUAL -> whisperLanguageCode(context)
    }

    fun modelFiles(language: SpeechModelLanguage): List<SherpaModelFile> = language.spec.files

    fun totalBytes(language: SpeechModelLanguage): Long = language.spec.files.sumOf { it.size }

    fun directory(context: Context, language: SpeechModelLanguage): File =
        File(File(context.filesDir, "speech-models"), language.spec.name)

    fun isInstalled(context: Context): Boolean = isInstalled(context, selectedLanguage(context))

    /**
     * Every file present at its exact size. Called on the UI thread, so the SHA-256 is checked
     * only when a file is downloaded.
     */
    fun isInstalled(context: Context, language: SpeechModelLanguage): Boolean {
        val directory = directory(context, language)
        return language.spec.files.all { File(directory, it.name).length() == it.size }
    }

    // SKELETON below: download, cancel and remove come with the model download.
    fun download(context: Context, language: SpeechModelLanguage, progress: (Long, Long) -> Unit) { TODO() }
    fun cancelDownload() { }
    fun remove(context: Context, language: SpeechModelLanguage, done: (Throwable?) -> Unit) { TODO() }
    fun isRemoving(): Boolean = false
}
