/*
 * Records speech from the microphone, transcribes it on the device, optionally rewrites it through
 * a remote chat-completion endpoint, and passes the text to the insert callback. start acts as a
 * toggle: the first call checks permission and the model, then beginLocalRecognition runs
 * recognizeLocally on a background thread; a second call sets stopLocalRequested so that loop
 * finishes. A generation counter tags each session, and cancel or a new session bumps it, so late
 * callbacks from an older session save a draft and drop out. Results go through
 * completeTranscript, which inserts the text directly, or first runs polish on the single worker
 * thread; uncertain or failed outcomes go to recover's editable dialog. busy and interactionLock
 * stay held from the start of a session until an insert is confirmed or the dialog is dismissed.
 */
package com.cydaren.remote

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.widget.EditText
import android.widget.Toast
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

/**
 * The active predicate gates every step, so a session whose connection goes inactive stops
 * recording and keeps its text as a draft. insert receives the text plus a callback reporting
 * whether delivery was confirmed. interactionLock is called with true when recognition begins and
 * with false once the session settles.
 */
internal class RdpVoiceInput(
    private val activity: Activity,
    private val active: () -> Boolean,
    private val polishEnabled: () -> Boolean,
    private val insert: (String, (Boolean) -> Unit) -> Unit,
    private val status: (String) -> Unit,
    private val interactionLock: (Boolean) -> Unit = {},
    private val requestModelDownload: () -> Unit = {
        DashboardActivity.offerLocalSpeechModel(activity, returnToVoiceInput = activity is RdpActivity)
    },
) {
    // A single thread, so polish requests run one at a time off the UI thread; close shuts it
    // down.
    private val worker = Executors.newSingleThreadExecutor()
    // This is the session token. beginLocalRecognition and cancel both increment it, and every
    // async continuation compares the value it captured. For example, a session starts as 3,
    // cancel makes it 4, and the thread's UI callback sees 4 != 3 and returns.
    private val generation = AtomicInteger()
    @Volatile private var closed = false
    // Held so that cancel, running on another thread, can disconnect an in-flight polish request.
    @Volatile private var connection: HttpURLConnection? = null
    // recording is true only while the microphone loop runs, but busy stays true until the whole
    // pipeline ends. That is why start tests recording first: a tap during recording is a stop,
    // not a refusal.
    @Volatile private var recording = false
    @Volatile private var busy = false
    // Read by the streaming loop and by the offline recognizer's stop predicate; cancel and a
    // second start set it.
    @Volatile private var stopLocalRequested = false
    @Volatile private var localRecorder: AudioRecord? = null
    @Volatile private var localThread: Thread? = null
    // The best text so far, capped at MAX_INTERIM_CODE_POINTS. It is the fallback when the final
    // transcript is blank and the draft saved on cancel.
    @Volatile private var latestPartial = ""
    // Captured once per recording, so changing the setting mid-recording does not affect that
    // recording.
    private var polishThisRecording = false

    companion object {
        /**
         * Passed to requestPermissions and matched in permissionResult.
         */
        const val REQUEST = 2401
        /**
         * Measured with String.length, that is, in UTF-16 units.
         */
        private const val MAX_AI_TEXT_LENGTH = 4_000
        private const val MAX_RDP_TEXT_LENGTH = 12_000
        /**
         * Unlike the two limits above, this one counts code points.
         */
        private const val MAX_INTERIM_CODE_POINTS = 12_000
    }

    fun start() {
        if (closed || !active()) return
        if (recording) {
            stopLocalRequested = true
            recording = false
            status("正在完成本机识别…")
            return
        }
        if (busy) {
            toast("正在处理上一段语音")
            return
        }
        // cancel clears recording and busy at once, but the old thread may still be releasing the
        // recorder and recognizer.
        if (localThread?.isAlive == true) {
            toast("上一段本机识别正在退出，请稍候")
            return
        }
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST)
            return
        }
        // Read before the model check. If the model is missing, this call ends and the user must
        // start again after downloading.
        polishThisRecording = polishEnabled()
        if (!SherpaModelStore.isInstalled(activity)) {
            requestModelDownload()
            return
        }
        beginLocalRecognition()
    }

    private fun beginLocalRecognition() {
        val current = generation.incrementAndGet()
        stopLocalRequested = false
        latestPartial = ""
        recording = true
        busy = true
        // Posted to the UI thread because start can also be reached through permissionResult.
        activity.runOnUiThread { interactionLock(true) }
        status("正在启动本机语音识别…")
        val thread = Thread({
            val currentThread = Thread.currentThread()
            var transcript = ""
            var failure: Throwable? = null
            try {
                transcript = recognizeLocally(current)
            } catch (error: Throwable) {
                failure = error
            }
            // A superseded session's UI callback below returns early, so the text is kept here as
            // a draft instead.
            if (generation.get() != current) {
                saveDraft(transcript.ifBlank { latestPartial })
            }
            activity.runOnUiThread {
                // The identity check keeps a newer session's thread reference from being cleared.
                if (localThread === currentThread) localThread = null
                // After a cancel or close, busy and the lock were already released by cancel, so
                // there is nothing left to do.
                if (closed || generation.get() != current) return@runOnUiThread
                recording = false
                if (failure != null) {
                    busy = false
                    interactionLock(false)
                    status("本机语音识别失败，可重试或检查模型安装")
                    toast(failure?.message ?: "本机识别暂时无法启动")
                } else {
                    completeTranscript(transcript, current)
                }
            }
        }, "cydaren-local-asr").apply { isDaemon = true }
        thread.start()
        localThread = thread
    }

    // Languages that are not streaming go to SherpaOfflineSpeech.recognize with a stop predicate,
    // a recorder sink and two status callbacks. Streaming languages are decoded here frame by
    // frame, and endpoint segments are committed as they come.
    private fun recognizeLocally(current: Int): String {
        if (!currentActive(current)) return ""

        val language = SherpaModelStore.selectedLanguage(activity)
        if (!SherpaModelStore.isStreaming(language)) {
            return SherpaOfflineSpeech.recognize(
                activity,
                SherpaModelStore.whisperLanguageCode(activity),
                { stopLocalRequested || generation.get() != current || !currentActive(current) },
                { recorder -> localRecorder = recorder },
                {
                    activity.runOnUiThread {
                        if (!closed && generation.get() == current) {
                            status("本机正在听，再点语音即可结束")
                        }
                    }
                },
                {
                    activity.runOnUiThread {
                        if (!closed && generation.get() == current) {
                            status("正在识别…")
                        }
                    }
                },
            )
        }

        // The pooled recognizer is returned in the outer finally on every exit path.
        val recognizer = SherpaRecognizerPool.acquire(activity)
        var audioRecord: AudioRecord? = null
        try {
            val stream = recognizer.createStream()
            try {
                // A stop or cancel that arrives before any audio is opened ends the session with
                // empty text.
                if (stopLocalRequested || generation.get() != current) return ""
                val sampleRate = 16_000
                val minimumBytes = AudioRecord.getMinBufferSize(
                    sampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                )
                // getMinBufferSize reports errors as non-positive values.
                if (minimumBytes <= 0) {
                    throw IOException("手机不支持 16 kHz 麦克风采集")
                }
                // The buffer is at least 8000 bytes, i.e. 4000 samples, or 250 ms at 16 kHz mono
                // 16-bit.
                audioRecord = AudioRecord(
                    MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    sampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    maxOf(minimumBytes, 8_000),
                )
                // Published before the state check, so cancel can reach it and the finally
                // releases it even when initialization failed.
                localRecorder = audioRecord
                if (audioRecord.state != AudioRecord.STATE_INITIALIZED) {
                    throw IOException("无法打开手机麦克风")
                }
                if (!currentActive(current) || stopLocalRequested) {
                    return ""
                }
                audioRecord.startRecording()
                activity.runOnUiThread {
                    if (!closed && generation.get() == current) {
                        status("本机正在听，再点语音即可结束")
                    }
                }

                // 1600 samples per read.
                val frame = ShortArray(sampleRate / 10) // 100 ms
                val accepted = mutableListOf<String>()
                val startedAt = System.nanoTime()
                // A hard cap of 120 s. After it, the loop exits and the text is finalized as if
                // the user had stopped.
                val maximumDurationNanos = 120_000_000_000L
                val partialIntervalNanos = 300_000_000L
                var lastPartialAt = 0L
                var waveform = FloatArray(0)
                while (
                    !stopLocalRequested &&
                    generation.get() == current &&
                    System.nanoTime() - startedAt < maximumDurationNanos
                ) {
                    // A negative count is an AudioRecord error code and aborts the session through
                    // the thrown exception.
                    val count = audioRecord.read(frame, 0, frame.size, AudioRecord.READ_BLOCKING)
                    when {
                        count < 0 -> throw IOException("麦克风读取失败（$count）")
                        count == 0 -> continue
                    }
                    // The float buffer is reused and reallocated only when the read size changes.
                    if (waveform.size != count) waveform = FloatArray(count)
                    // Scales 16-bit samples into [-1, 1): -32768 becomes -1.0 and 16384 becomes
                    // 0.5.
                    for (index in 0 until count) waveform[index] = frame[index] / 32768f

                    stream.acceptWaveform(waveform, sampleRate)
                    while (recognizer.isReady(stream)) recognizer.decode(stream)
                    val now = System.nanoTime()
                    // At an endpoint, the segment text is committed and the stream is reset, so
                    // the next utterance decodes fresh. Segments are joined with no separator.
                    if (recognizer.isEndpoint(stream)) {
                        recognizer.getResult(stream).text.trim().takeIf { it.isNotEmpty() }?.let {
                            accepted += it
                        }
                        recognizer.reset(stream)
                        latestPartial = takeCodePoints(accepted.joinToString(""), MAX_INTERIM_CODE_POINTS)
                        lastPartialAt = now
                    } else if (now - lastPartialAt >= partialIntervalNanos) {
                        val partial = accepted.joinToString("") +
                            recognizer.getResult(stream).text.trim()
                        val cappedPartial = takeCodePoints(partial, MAX_INTERIM_CODE_POINTS)
                        if (cappedPartial.isNotBlank()) latestPartial = cappedPartial
                        lastPartialAt = now
                    }
                }

                // Flushes audio still buffered in the stream so the last words are decoded.
                stream.inputFinished()
                while (recognizer.isReady(stream)) recognizer.decode(stream)
                recognizer.getResult(stream).text.trim().takeIf { it.isNotEmpty() }?.let {
                    accepted += it
                }
                val confirmed = accepted.joinToString("")
                latestPartial = takeCodePoints(confirmed, MAX_INTERIM_CODE_POINTS)
                return confirmed
            } finally {
                stream.release()
            }
        } finally {
            // Stop is called only while recording and release is always attempted; errors are
            // ignored so the recognizer still goes back to the pool.
            val recorder = audioRecord
            if (localRecorder === recorder) localRecorder = null
            if (recorder != null) {
                try {
                    if (recorder.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                        recorder.stop()
                    }
                } catch (_: Exception) {
                }
                try {
                    recorder.release()
                } catch (_: Exception) {
                }
            }
            SherpaRecognizerPool.release(recognizer)
        }
    }

    fun permissionResult(code: Int, results: IntArray) {
        // Only one permission is requested, so only the first result is checked.
        if (code == REQUEST && results.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            start()
        }
    }

    // The draft is saved before the generation bump, stopping the recorder ends the loop, and
    // disconnecting aborts polish. The UI reset applies only if no newer session started before it
    // ran.
    fun cancel() {
        saveDraft(latestPartial)
        val cancelGeneration = generation.incrementAndGet()
        stopLocalRequested = true
        try {
            localRecorder?.stop()
        } catch (_: Exception) {
        }
        connection?.disconnect()
        activity.runOnUiThread {
            if (generation.get() == cancelGeneration) {
                recording = false
                busy = false
                interactionLock(false)
            }
        }
    }

    fun close() {
        // Repeated calls do nothing.
        if (closed) return
        closed = true
        cancel()
        worker.shutdown()
    }

    // Runs on the UI thread. Empty text only reports a status; text over MAX_RDP_TEXT_LENGTH goes
    // to recover. With polish off or text over MAX_AI_TEXT_LENGTH, the raw text is inserted;
    // without consent or a key, the raw text is inserted too; otherwise the text is polished
    // first.
    private fun completeTranscript(original: String, current: Int) {
        if (!currentActive(current)) {
            saveDraft(original.ifBlank { latestPartial })
            // The connection went inactive without a cancel, so nothing else unlocks this session.
            busy = false
            interactionLock(false)
            return
        }
        recording = false
        val spokenText = original.ifBlank { latestPartial }
        latestPartial = ""
        if (spokenText.isEmpty()) {
            busy = false
            interactionLock(false)
            status("没有识别到文字")
            return
        }
        // The draft protects the text until a confirmed insert clears it.
        saveDraft(spokenText)
        if (spokenText.length > MAX_RDP_TEXT_LENGTH) {
            recover(
                spokenText,
                "转写内容超过单次输入长度，完整原文已保留，请分段输入",
                current,
            )
            return
        }
        // Example: 5000 characters with polish on skips the AI step and inserts the raw text with
        // the "over AI length" status.
        if (!polishThisRecording || spokenText.length > MAX_AI_TEXT_LENGTH) {
            val successStatus = if (!polishThisRecording) {
                "语音原文已输入（当前为原文模式）"
            } else {
                "语音原文已输入（超过 AI 整理长度，未截断）"
            }
            enqueueTranscript(spokenText, spokenText, current, successStatus)
            return
        }
        val prefs = activity.getSharedPreferences("voice", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("consent", false) || SecretStore(activity).get("zhipu").isNullOrBlank()) {
            enqueueTranscript(spokenText, spokenText, current, "语音原文已输入（未启用 AI 整理）")
            return
        }

        status("正在整理语音")
        worker.execute {
            // A session no longer active gets no rewrite, but the callback below still runs, so
            // recover keeps the original and unlocks.
            val polished = if (!currentActive(current)) null else try {
                polish(spokenText, current)
            } catch (_: Exception) {
                null
            }
            activity.runOnUiThread {
                if (closed || generation.get() != current) return@runOnUiThread
                if (polished == null) {
                    recover(spokenText, "整理失败或关键内容发生变化，原文已保留", current)
                } else {
                    enqueueTranscript(polished, spokenText, current, "语音已整理并输入")
                }
            }
        }
    }

    // Combines three checks: not closed, still the same session, and the active predicate.
    private fun currentActive(current: Int): Boolean = !closed && generation.get() == current && active()

    private fun enqueueTranscript(
        text: String,
        recoveryText: String,
        current: Int,
        successStatus: String,
    ) {
        if (!active()) {
            recover(recoveryText, "连接已断开，原文已保留", current)
            return
        }
        // Runs of CR and LF collapse to one space, so "a\r\n\nb" becomes "a b". On an unconfirmed
        // insert, recover is offered recoveryText, meaning the unpolished original.
        insert(text.replace(Regex("[\\r\\n]+"), " ")) { confirmed ->
            activity.runOnUiThread {
                if (closed || generation.get() != current) return@runOnUiThread
                if (!confirmed) {
                    saveDraft(recoveryText)
                    recover(
                        recoveryText,
                        "输入状态不确定，电脑可能已收到部分文字。请先检查输入框；完整原文已保留",
                        current,
                    )
                } else {
                    busy = false
                    try {
                        SecretStore(activity).put("voice.draft", "")
                    } catch (_: Exception) {
                    }
                    status(successStatus)
                    interactionLock(false)
                }
            }
        }
    }

    // Returns null on a blank key, a non-200 response, a body over 128000 bytes, a finish_reason
    // other than "stop", or a candidate that RdpVoiceFidelity.isFaithful rejects. Parse errors
    // throw, and completeTranscript's catch maps them to null. The endpoint can be overridden by
    // the polish_url preference.
    private fun polish(original: String, current: Int): String? {
        if (!currentActive(current) || original.length > MAX_AI_TEXT_LENGTH) return null
        val key = SecretStore(activity).get("zhipu")
        if (key.isNullOrBlank()) return null
        val recognitionLanguage = SherpaModelStore.transcriptLanguageCode(activity)
        val prompt = RdpVoicePrompt.forLanguage(recognitionLanguage)
        val body = RdpVoicePayload.create(prompt, original)
        val conn = URL(activity.getSharedPreferences("voice", Context.MODE_PRIVATE)
            .getString("polish_url", "https://open.bigmodel.cn/api/paas/v4/chat/completions"))
            .openConnection() as HttpURLConnection
        connection = conn
        try {
            if (!currentActive(current)) return null
            conn.requestMethod = "POST"
            conn.connectTimeout = 10_000
            conn.readTimeout = 35_000
            conn.doOutput = true
            // A redirect comes back as a non-200 code, which yields null.
            conn.instanceFollowRedirects = false
            conn.setRequestProperty("Authorization", "Bearer $key")
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            if (conn.responseCode != 200) return null

            val responseLimit = 128_000
            val response = conn.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                while (true) {
                    // Checked for every chunk, so a cancel or disconnect stops reading promptly.
                    if (!currentActive(current)) return null
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Example: 127000 bytes read plus a 4096-byte chunk exceeds 128000, so the
                    // whole response is discarded.
                    if (output.size() + read > responseLimit) return null
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
            val first = JSONObject(String(response))
                .getJSONArray("choices")
                .getJSONObject(0)
            if (first.optString("finish_reason") != "stop") return null
            val candidate = first
                .getJSONObject("message")
                .optString("content")
                .trim()
            // Text that fails the fidelity check counts as a failure, and the original is kept.
            return candidate.takeIf { RdpVoiceFidelity.isFaithful(original, it, recognitionLanguage) }
        } finally {
            // Cleared first so that cancel does not disconnect a connection that is already
            // finished.
            connection = null
            conn.disconnect()
        }
    }

    // When no dialog can be shown, the text goes to the draft and the session unlocks. Otherwise
    // an editable dialog is shown; its positive click handler is attached in the OnShowListener,
    // so the handler runs its own check and dismisses the dialog itself.
    private fun recover(original: String, message: String, current: Int = generation.get()) {
        if (
            closed ||
            !active() ||
            generation.get() != current ||
            activity.isFinishing ||
            activity.isDestroyed
        ) {
            saveDraft(original)
            busy = false
            interactionLock(false)
            return
        }
        // Over the limit, the positive button only reads "关闭" and keeps the default dismiss
        // behaviour.
        val canWriteOriginal = original.length <= MAX_RDP_TEXT_LENGTH
        val field = EditText(activity).apply {
            setText(original)
            minLines = 3
        }
        var confirmedByUser = false
        // Keeps start from beginning a new session while the dialog is open.
        busy = true
        val dialog = AlertDialog.Builder(activity)
            .setTitle(message)
            .setView(field)
            .setPositiveButton(if (canWriteOriginal) "输入原文" else "关闭", null)
            .setNegativeButton("保留并返回", null)
            .create()
        dialog.setOnDismissListener {
            // After the user confirms, the insert callback unlocks instead, so this listener must
            // not release the lock early.
            if (!confirmedByUser && generation.get() == current && !closed) {
                busy = false
                interactionLock(false)
            }
        }
        dialog.setOnShowListener {
            if (canWriteOriginal) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                    if (!currentActive(current)) {
                        toast("当前语音已中断，原文保留在首页草稿")
                        dialog.dismiss()
                        return@setOnClickListener
                    }
                    // Set before dismiss, which fires the dismiss listener synchronously with this
                    // flag already true.
                    confirmedByUser = true
                    dialog.dismiss()
                    // Inserts the user's edited text, not the original argument.
                    val text = field.text.toString().replace(Regex("[\\r\\n]+"), " ")
                    insert(text) { confirmed ->
                        activity.runOnUiThread {
                            if (closed || generation.get() != current) return@runOnUiThread
                            busy = false
                            if (confirmed) {
                                try {
                                    SecretStore(activity).put("voice.draft", "")
                                } catch (_: Exception) {
                                }
                                status("语音原文已输入")
                            } else {
                                saveDraft(text)
                                status("输入状态不确定，电脑可能已收到部分文字；内容已保留到首页草稿")
                            }
                            interactionLock(false)
                        }
                    }
                }
            }
        }
        dialog.show()
        status("原文待处理")
    }

    private fun saveDraft(text: String) {
        // Blank text is ignored, so an empty result never overwrites an existing draft; storage
        // errors are swallowed.
        if (text.isBlank()) return
        try {
            SecretStore(activity).put("voice.draft", text)
        } catch (_: Exception) {
        }
    }

    // Cuts at a code point boundary, so a surrogate pair is never split. Example: "a😀b" with count
    // 2 is 4 UTF-16 units but 3 code points, so it returns "a😀".
    private fun takeCodePoints(text: String, count: Int): String {
        if (text.codePointCount(0, text.length) <= count) return text
        return text.substring(0, text.offsetByCodePoints(0, count))
    }

    private fun toast(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }
}
