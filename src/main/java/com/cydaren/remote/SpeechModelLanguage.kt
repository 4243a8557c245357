/*
 * Lists the installable speech models, one per entry, each with a short code and the spec of its
 * files. fromCode maps a stored code back to an entry. The recognizer pool reads each file list by
 * position, so CHINESE and ENGLISH keep the order encoder, decoder, joiner, tokens, and
 * MULTILINGUAL keeps encoder, decoder, tokens.
 */
package com.cydaren.remote

enum class SpeechModelLanguage(
    val code: String,
    val spec: SherpaModelSpec
) {
    /**
     * Each SherpaModelFile is given a file name, a byte size and a hex string; the spec is given a
     * model name, a hex string and the file list.
     */
    CHINESE(
        code = "zh",
        spec = SherpaModelSpec(
            "sherpa-onnx-streaming-zipformer-zh-14M-2023-02-23",
            "204ad334e2e683fd295359930cc16fc0432a23ac",
            listOf(
                SherpaModelFile("encoder-epoch-99-avg-1.int8.onnx", 21_621_684, "1c556ea57cec304e55ec4b72e52c1cc098bb01476ed7d90f3de939fe126487b1"),
                SherpaModelFile("decoder-epoch-99-avg-1.int8.onnx", 1_888_682, "22f123bb8cba9b38974b3df18a3f45e7081f4985ebb2e075d9f21f618c468bbf"),
                SherpaModelFile("joiner-epoch-99-avg-1.int8.onnx", 1_795_562, "a7cf9d82757bdcf786059454495a9ca95e4bd7347f72473fc08d794475c36169"),
                SherpaModelFile("tokens.txt", 48_697, "8b294db9045d6e5f94647f4c1eec1af4da143a75053c399611444b378ff966ac")
            )
        )
    ),
    ENGLISH(
        code = "en",
        spec = SherpaModelSpec(
            "sherpa-onnx-streaming-zipformer-en-20M-2023-02-17",
            "d42f2d9f7ca24806fb667456a18a9f1b60f70d16",
            listOf(
                SherpaModelFile("encoder-epoch-99-avg-1.int8.onnx", 42_845_182, "3810755ce7c3ab26b42a8bcf39d191308fa27fb0f53358823ba46141d03b7eb3"),
                SherpaModelFile("decoder-epoch-99-avg-1.int8.onnx", 539_499, "21e2a2acd961b3ac72f55be2f10f1a285e1b0b0ba010d7c0b6eab141411b163c"),
                SherpaModelFile("joiner-epoch-99-avg-1.int8.onnx", 259_572, "e085d73b593cf9b0707f370dbd656d58327d3fe36d80d849202ef81df02cb01e"),
                SherpaModelFile("tokens.txt", 5_048, "49e3c2646595fd907228b3c6787069658f67b17377c60aeb8619c4551b2316fb")
            )
        )
    ),
    /**
     * The only entry with three files; the pool builds it as an offline Whisper recognizer when
     * SherpaModelStore reports it as non-streaming.
     */
    MULTILINGUAL(
        code = "multi",
        spec = SherpaModelSpec(
            "sherpa-onnx-whisper-tiny",
            "65176e2deb88badc814a94058666cadccc29b61c",
            listOf(
                SherpaModelFile("tiny-encoder.int8.onnx", 12_937_772, "d24fb083ae3b1041fc24e97971d60e280c9342201fbb67b0ab428a8b4a51a434"),
                SherpaModelFile("tiny-decoder.int8.onnx", 89_855_401, "d2fece8dd42771f1df975c6c0445770d0c292bf7547c2cae04a6c0cc57540925"),
                SherpaModelFile("tiny-tokens.txt", 816_730, "b34b360dbb493e781e479794586d661700670d65564001f23024971d1f2fa126")
            )
        )
    );

    companion object {
        /**
         * Returns null for a null or unknown code; the codes are distinct, so at most one entry
         * matches.
         */
        fun fromCode(code: String?): SpeechModelLanguage? = entries.firstOrNull { it.code == code }
    }
}
