package com.k2fsa.sherpa.onnx

// Stand-in for sherpa-onnx's Kotlin API (com.k2fsa.sherpa.onnx): no JVM build of it and none of its
// model files can be had here. Only the members the app calls; the text comes from the samples.

/** Input format the models take; the stand-in cuts 16 kHz audio into 100 ms frames. */
data class FeatureConfig(var sampleRate: Int = 16000, var featureDim: Int = 80)
