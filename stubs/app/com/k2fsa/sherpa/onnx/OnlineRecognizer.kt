package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager

// Stand-in for sherpa-onnx's streaming recognizer (no JVM build and no model files here): frames
// are decoded as they arrive, see FrameDecoder.

data class OnlineTransducerModelConfig(var encoder: String = "", var decoder: String = "", var joiner: String = "")

data class OnlineModelConfig(
    var transducer: OnlineTransducerModelConfig = OnlineTransducerModelConfig(),
    var tokens: String = "",
    var numThreads: Int = 1,
    var debug: Boolean = false,
    var provider: String = "cpu",
    var modelType: String = "",
)

data class OnlineRecognizerConfig(
    var featConfig: FeatureConfig = FeatureConfig(),
    var modelConfig: OnlineModelConfig = OnlineModelConfig(),
    var enableEndpoint: Boolean = true,
    var decodingMethod: String = "greedy_search",
    var maxActivePaths: Int = 4,
)

class OnlineRecognizerResult(val text: String)

class OnlineStream internal constructor(internal val decoder: FrameDecoder) {
    /** Accepted samples not decoded yet. */
    private var waiting = FloatArray(0)
    private var finished = false

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        waiting += samples
    }

    /** Lets the last partial frame be decoded too. */
    fun inputFinished() {
        finished = true
    }

    fun release() {}

    internal fun isReady() = waiting.size >= FRAME_SAMPLES || (finished && waiting.isNotEmpty())

    internal fun decodeFrame() {
        val count = minOf(FRAME_SAMPLES, waiting.size)
        decoder.accept(waiting.copyOf(count))
        waiting = waiting.copyOfRange(count, waiting.size)
    }
}

class OnlineRecognizer(assetManager: AssetManager? = null, val config: OnlineRecognizerConfig) {
    /** Null once released. */
    private var tokens: Map<Int, String>? = config.modelConfig.let {
        loadModel(it.tokens, it.transducer.encoder, it.transducer.decoder, it.transducer.joiner)
    }

    fun createStream(hotwords: String = ""): OnlineStream =
        OnlineStream(FrameDecoder(checkNotNull(tokens) { "recognizer released" }))

    /** True while a whole frame waits (or, after inputFinished, any samples). */
    fun isReady(stream: OnlineStream): Boolean = stream.isReady()

    /** Decodes one waiting frame. */
    fun decode(stream: OnlineStream) = stream.decodeFrame()

    /** Five silent frames after voiced ones end a segment. */
    fun isEndpoint(stream: OnlineStream): Boolean = config.enableEndpoint && stream.decoder.silentAfterVoice >= 5

    fun getResult(stream: OnlineStream): OnlineRecognizerResult = OnlineRecognizerResult(stream.decoder.text())

    /** Clears the stream's text, so the next segment starts empty. */
    fun reset(stream: OnlineStream) = stream.decoder.reset()

    fun release() {
        tokens = null
    }
}
