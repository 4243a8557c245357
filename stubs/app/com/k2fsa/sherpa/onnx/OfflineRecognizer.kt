/*
 * Streams gather copies of accepted chunks; decode joins them, feeds FrameDecoder frames of 1,600
 * samples and leaves the text on the stream, which getResult then wraps.
 */
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager

// Stand-in for sherpa-onnx's offline (Whisper) recognizer (no JVM build and no model files here):
// decode reads all accepted audio at once, see FrameDecoder.

data class OfflineWhisperModelConfig(
    var encoder: String = "",
    var decoder: String = "",
    var language: String = "",
    var task: String = "transcribe",
)

data class OfflineModelConfig(
    var whisper: OfflineWhisperModelConfig = OfflineWhisperModelConfig(),
    var tokens: String = "",
    var numThreads: Int = 1,
    var modelType: String = "",
    var provider: String = "cpu",
)

data class OfflineRecognizerConfig(
    var featConfig: FeatureConfig = FeatureConfig(),
    var modelConfig: OfflineModelConfig = OfflineModelConfig(),
    var decodingMethod: String = "greedy_search",
)

class OfflineRecognizerResult(val text: String)

class OfflineStream internal constructor() {
    internal val options = HashMap<String, String>()
    internal val chunks = ArrayList<FloatArray>()
    internal var text = ""

    fun setOption(key: String, value: String) {
        options[key] = value
    }

    /** Copies the samples, since callers reuse their buffer. */
    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        chunks += samples.copyOf()
    }

    /**
     * This does nothing, while sherpa-onnx's release frees the stream's native object.
     */
    fun release() {}
}

class OfflineRecognizer(assetManager: AssetManager? = null, val config: OfflineRecognizerConfig) {
    /** Null once released. */
    private var tokens: Map<Int, String>? = config.modelConfig.let {
        loadModel(it.tokens, it.whisper.encoder, it.whisper.decoder)
    }

    fun createStream(): OfflineStream {
        checkNotNull(tokens) { "recognizer released" }
        return OfflineStream()
    }

    /** Decodes all accepted audio, the last partial frame included. */
    fun decode(stream: OfflineStream) {
        val samples = FloatArray(stream.chunks.sumOf { it.size })
        var at = 0
        for (chunk in stream.chunks) {
            chunk.copyInto(samples, at)
            at += chunk.size
        }
        val decoder = FrameDecoder(checkNotNull(tokens) { "recognizer released" })
        for (start in samples.indices step FRAME_SAMPLES) {
            decoder.accept(samples.copyOfRange(start, minOf(start + FRAME_SAMPLES, samples.size)))
        }
        stream.text = decoder.text()
    }

    fun getResult(stream: OfflineStream): OfflineRecognizerResult = OfflineRecognizerResult(stream.text)

    fun release() {
        tokens = null
    }
}
