package com.cydaren.remote

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.CountDownLatch
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** [view] and every view under it, parents before children. */
fun views(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

fun web(activity: Activity) = views(activity.window.decorView).filterIsInstance<WebView>().single()

/** Idles the main looper until [condition] holds, for work that background threads post back. */
fun waitFor(condition: () -> Boolean) {
    val end = System.nanoTime() + 10_000_000_000L
    while (!condition()) {
        check(System.nanoTime() < end) { "timed out" }
        idle()
        Thread.sleep(2)
    }
}

/** The spec's files at their exact sizes; the tokens file (last) holds [tokens], padded with blank lines. */
fun installModel(context: Context, language: SpeechModelLanguage, tokens: String) {
    val directory = SherpaModelStore.directory(context, language).apply { mkdirs() }
    val files = SherpaModelStore.modelFiles(language)
    for (file in files) RandomAccessFile(File(directory, file.name), "rw").use { it.setLength(file.size) }
    File(directory, files.last().name).writeText(tokens + "\n".repeat(files.last().size.toInt() - tokens.toByteArray().size))
}

/** A microphone giving one 100 ms frame of 16 kHz tone per entry of [frames] (0 = silence), then no more samples. */
class Mic(private vararg val frames: Int) : ShadowAudioRecord.AudioRecordSource {
    @Volatile private var sample = 0
    val done get() = sample >= frames.size * 1600
    /** Reads after the last frame wait for this, as a real read blocks for the next samples. */
    @Volatile var held = CountDownLatch(0)

    override fun readInShortArray(buffer: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
        if (done) return 0.also { held.await(); Thread.sleep(1) }
        for (i in 0 until size) {
            val hz = frames.getOrElse(sample / 1600) { 0 }
            buffer[offset + i] = (8000 * sin(2 * PI * hz * sample++ / 16000 + 1)).toInt().toShort()
        }
        return size
    }
}
