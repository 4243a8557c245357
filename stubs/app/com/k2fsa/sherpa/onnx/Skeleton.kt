package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager

// SKELETON: replaced by the sherpa-onnx stand-in.
data class FeatureConfig(var sampleRate: Int = 16000, var featureDim: Int = 80)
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
class OnlineStream {
    fun acceptWaveform(samples: FloatArray, sampleRate: Int) { TODO() }
    fun inputFinished() { TODO() }
    fun release() { TODO() }
}
class OnlineRecognizer(assetManager: AssetManager? = null, val config: OnlineRecognizerConfig) {
    fun createStream(hotwords: String = ""): OnlineStream = TODO()
    fun isReady(stream: OnlineStream): Boolean = TODO()
    fun decode(stream: OnlineStream) { TODO() }
    fun isEndpoint(stream: OnlineStream): Boolean = TODO()
    fun getResult(stream: OnlineStream): OnlineRecognizerResult = TODO()
    fun reset(stream: OnlineStream) { TODO() }
    fun release() { TODO() }
}
data class OfflineWhisperModelConfig(var encoder: String = "", var decoder: String = "", var language: String = "", var task: String = "transcribe")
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
class OfflineStream {
    fun setOption(key: String, value: String) { TODO() }
    fun acceptWaveform(samples: FloatArray, sampleRate: Int) { TODO() }
    fun release() { TODO() }
}
class OfflineRecognizer(assetManager: AssetManager? = null, val config: OfflineRecognizerConfig) {
    fun createStream(): OfflineStream = TODO()
    fun decode(stream: OfflineStream) { TODO() }
    fun getResult(stream: OfflineStream): OfflineRecognizerResult = TODO()
    fun release() { TODO() }
}
