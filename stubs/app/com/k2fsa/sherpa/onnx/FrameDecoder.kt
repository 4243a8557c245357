package com.k2fsa.sherpa.onnx

import java.io.File
import kotlin.math.sqrt

// Stand-in for sherpa-onnx's decoding (no JVM build and no model files here): a plain rule turns
// 100 ms frames of samples into the tokens of the model's `tokens` file.

/** 100 ms at 16 kHz. */
internal const val FRAME_SAMPLES = 1_600

/**
 * Creating a recognizer fails, as a real one does, when a configured model file is missing. The
 * tokens file holds lines of `<token> <id>`; blank lines are skipped.
 */
internal fun loadModel(tokens: String, vararg models: String): Map<Int, String> {
    for (path in models) require(File(path).isFile) { "$path does not exist" }
    return File(tokens).readLines().filter { it.isNotBlank() }
        .associate { it.substringAfterLast(' ').trim().toInt() to it.substringBeforeLast(' ') }
}

/**
 * A frame is voiced when its RMS is at least 0.05; its token id is half its sign changes, rounded
 * (a steady tone of f Hz gives f / 10). A run of voiced frames with one id gives its token once.
 */
internal class FrameDecoder(private val tokens: Map<Int, String>) {
    private val text = StringBuilder()
    private var runId = -1
    private var heardVoice = false
    /** Silent frames since the last voiced one; stays 0 until a frame is voiced. */
    var silentAfterVoice = 0
        private set

    fun accept(frame: FloatArray) {
        val rms = sqrt(frame.sumOf { it.toDouble() * it } / frame.size)
        if (rms < 0.05) {
            runId = -1
            if (heardVoice) silentAfterVoice++
            return
        }
        var changes = 0
        for (i in 1 until frame.size) if ((frame[i] < 0) != (frame[i - 1] < 0)) changes++
        val id = (changes + 1) / 2
        if (id != runId) tokens[id]?.let(text::append)
        runId = id
        heardVoice = true
        silentAfterVoice = 0
    }

    /** "▁" marks a word start, so it reads as a space. */
    fun text(): String = text.toString().replace('▁', ' ').trim()

    fun reset() {
        text.setLength(0)
        runId = -1
        heardVoice = false
        silentAfterVoice = 0
    }
}
