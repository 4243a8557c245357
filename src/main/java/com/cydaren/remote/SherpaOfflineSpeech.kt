/*
 * Records 16 kHz mono microphone audio and returns one offline transcription of it. A recognizer
 * is borrowed from SherpaRecognizerPool, and audio is fed to its stream in chunks until shouldStop
 * returns true or 120 seconds pass. The stream is then decoded once. Nested finally blocks free
 * the recorder, then the stream, then return the recognizer to the pool.
 */
package com.cydaren.remote

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder.AudioSource
import java.io.IOException

object SherpaOfflineSpeech {
    private const val SAMPLE_RATE = 16000
    /**
     * At SAMPLE_RATE this is 0.1 s of audio per read.
     */
    private const val CHUNK_SAMPLES = 1_600

    // 录音的最长时长（120 秒）；在此之前由 shouldStop 结束录音。
    private const val MAX_CAPTURE_NANOS = 120_000_000_000L

    fun recognize(
        context: Context,
        languageCode: String,
        shouldStop: () -> Boolean,
        recorderChanged: (AudioRecord?) -> Unit = {},
        listening: () -> Unit = {},
        recognizing: () -> Unit = {}
    ): String {
        // Every path, including early returns and exceptions, hands this back in the outer
        // finally.
        val offlineRecognizer = SherpaRecognizerPool.acquireOffline(context)
        try {
            val stream = offlineRecognizer.createStream()
            var record: AudioRecord? = null
            try {
                if (languageCode.isNotBlank()) {
                    stream.setOption("language", languageCode)
                }
                if (shouldStop()) {
                    return ""
                }
                val minimumBuffer = AudioRecord.getMinBufferSize(
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT
                )
                if (minimumBuffer <= 0) throw IOException("手机不支持 16 kHz 麦克风采集")
                // With a small minimum, the buffer is 16000 bytes, which is 8000 16-bit samples or
                // half a second.
                val audioRecord = AudioRecord(
                    AudioSource.VOICE_RECOGNITION,
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    maxOf(minimumBuffer, SAMPLE_RATE)
                )
                record = audioRecord
                // Reported before the state check, so the caller sees the recorder even when it
                // fails to open; the finally block later reports null.
                recorderChanged(audioRecord)
                if (audioRecord.state != AudioRecord.STATE_INITIALIZED) throw IOException("无法打开手机麦克风")
                if (shouldStop()) {
                    return ""
                }
                audioRecord.startRecording()
                listening()
                val pcm = ShortArray(CHUNK_SAMPLES)
                val samples = FloatArray(CHUNK_SAMPLES)
                val captureStartNanos = System.nanoTime()
                var captured = false
                while (!shouldStop() && System.nanoTime() - captureStartNanos < MAX_CAPTURE_NANOS) {
                    val read = audioRecord.read(pcm, 0, pcm.size, AudioRecord.READ_BLOCKING)
                    // A failed read after a stop request counts as a normal end, not an error.
                    if (read < 0) {
                        if (shouldStop()) break
                        throw IOException("麦克风读取失败（$read）")
                    }
                    if (read == 0) continue
                    // Scales signed 16-bit samples into [-1, 1); for example, 16384 becomes 0.5.
                    for (i in 0 until read) samples[i] = pcm[i] / 32768f
                    // On a short read, only the filled prefix is passed, so samples left from the
                    // previous chunk are not fed again.
                    stream.acceptWaveform(if (read == samples.size) samples else samples.copyOf(read), SAMPLE_RATE)
                    captured = true
                }
                // 没有采到任何音频时不解码，直接返回空文本。
                recognizing()
                if (!captured) return ""
                offlineRecognizer.decode(stream)
                return offlineRecognizer.getResult(stream).text.trim()
            } finally {
                // Stop and release errors are swallowed so the stream and the pooled recognizer
                // are still released.
                record?.let {
                    try {
                        if (it.recordingState == AudioRecord.RECORDSTATE_RECORDING) it.stop()
                    } catch (_: Exception) {
                    }
                    try {
                        it.release()
                    } catch (_: Exception) {
                    }
                }
                recorderChanged(null)
                stream.release()
            }
        } finally {
            SherpaRecognizerPool.release(offlineRecognizer)
        }
    }
}
