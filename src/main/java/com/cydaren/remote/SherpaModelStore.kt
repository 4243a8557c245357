package com.cydaren.remote

import android.content.Context
import java.io.File

// SKELETON: replaced by the speech model store.
object SherpaModelStore {
    fun selectedLanguage(context: Context): SpeechModelLanguage = TODO()
    fun saveLanguage(context: Context, language: SpeechModelLanguage?) { TODO() }
    fun isStreaming(language: SpeechModelLanguage): Boolean = TODO()
    fun whisperLanguageCode(context: Context): String = TODO()
    fun transcriptLanguageCode(context: Context): String = TODO()
    fun modelFiles(language: SpeechModelLanguage): List<SherpaModelFile> = TODO()
    fun totalBytes(language: SpeechModelLanguage): Long = TODO()
    fun directory(context: Context, language: SpeechModelLanguage): File = TODO()
    fun isInstalled(context: Context): Boolean = TODO()
    fun isInstalled(context: Context, language: SpeechModelLanguage): Boolean = TODO()
    fun download(context: Context, language: SpeechModelLanguage, progress: (Long, Long) -> Unit) { TODO() }
    fun cancelDownload() { TODO() }
    fun remove(context: Context, language: SpeechModelLanguage, done: (Throwable?) -> Unit) { TODO() }
    fun isRemoving(): Boolean = TODO()
}
