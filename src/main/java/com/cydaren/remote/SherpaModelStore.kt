package com.cydaren.remote

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale

/**
 * The on-device speech models: which one is selected, where its files live, whether they are
 * installed, and their download and removal.
 */
object SherpaModelStore {
    private const val PREFS = "speech"
    private const val DEFAULT_BASE_URL = "https://huggingface.co/csukuangfj"
    @Volatile private var cancelled = false
    @Volatile private var activeConnection: HttpURLConnection? = null
    @Volatile private var removing = false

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

    /**
     * Fetches each missing file into a ".part" file beside it; a partial left by an earlier run is
     * resumed with a Range request, and a server that ignores Range (answers 200) restarts it. The
     * size and SHA-256 are checked before the file is moved into place; a mismatch deletes the
     * partial. Progress counts the bytes of every file, those already present included.
     */
    fun download(context: Context, language: SpeechModelLanguage, progress: (Long, Long) -> Unit) {
        cancelled = false
        val spec = language.spec
        val directory = directory(context, language).apply { mkdirs() }
        val base = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("model_base_url", null) ?: DEFAULT_BASE_URL
        val total = totalBytes(language)
        var completed = spec.files.filter { File(directory, it.name).length() == it.size }.sumOf { it.size }
        progress(completed, total)
        for (file in spec.files) {
            val target = File(directory, file.name)
            if (target.length() == file.size) continue
            val partial = File(directory, file.name + ".part")
            // A partial already at full length (the run stopped before the check) is only checked.
            if (partial.length() < file.size) {
                val connection = URL("$base/${spec.name}/resolve/${spec.revision}/${file.name}")
                    .openConnection() as HttpURLConnection
                activeConnection = connection
                try {
                    if (partial.length() > 0) connection.setRequestProperty("Range", "bytes=${partial.length()}-")
                    val code = connection.responseCode
                    if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                        throw IOException("HTTP $code")
                    }
                    val append = code == HttpURLConnection.HTTP_PARTIAL
                    if (append) completed += partial.length()
                    connection.inputStream.use { input ->
                        FileOutputStream(partial, append).use { output ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                // cancelDownload also disconnects, which ends a read that waits.
                                if (cancelled || Thread.currentThread().isInterrupted) {
                                    throw InterruptedIOException(UiLanguage.text(context, "下载已取消", "Download cancelled"))
                                }
                                val read = input.read(buffer)
                                if (read < 0) break
                                output.write(buffer, 0, read)
                                completed += read
                                progress(completed, total)
                            }
                        }
                    }
                } finally {
                    activeConnection = null
                    connection.disconnect()
                }
            } else {
                completed += partial.length()
            }
            if (partial.length() != file.size || sha256(partial) != file.sha256) {
                partial.delete()
                throw IOException(UiLanguage.text(
                    context,
                    "${file.name} 的大小或 SHA-256 校验不符，已删除",
                    "${file.name} failed the size or SHA-256 check and was deleted"
                ))
            }
            if (!partial.renameTo(target)) throw IOException(UiLanguage.text(
                context, "无法保存 ${file.name}", "Could not save ${file.name}"
            ))
        }
    }

    /**
     * Stops a running download: the flag is checked between reads and the open connection is
     * dropped so a waiting read ends at once. The download then throws.
     */
    fun cancelDownload() {
        cancelled = true
        activeConnection?.disconnect()
    }

    /**
     * Removes the model folder on a background thread once the recognizer pool has released every
     * model; done receives the failure or null.
     */
    fun remove(context: Context, language: SpeechModelLanguage, done: (Throwable?) -> Unit) {
        removing = true
        Thread({
            val failure = runCatching {
                SherpaRecognizerPool.beginMaintenance().await()
                try {
                    if (!directory(context, language).deleteRecursively()) {
                        throw IOException("本机语音模型未能删除")
                    }
                } finally {
                    SherpaRecognizerPool.endMaintenance()
                }
            }.exceptionOrNull()
            removing = false
            done(failure)
        }, "cydaren-asr-model-remove").start()
    }

    fun isRemoving(): Boolean = removing

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
