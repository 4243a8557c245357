package com.cydaren.remote

/**
 * The system prompt for the AI rewrite of a remote voice transcript. It asks only for what
 * [RdpVoiceFidelity] then checks: fillers dropped, punctuation mended, every other word and every
 * protected fact kept, and the text alone in the answer.
 */
object RdpVoicePrompt {

    // Chinese for a Chinese transcript; every other language gets the English prompt, which the
    // model follows while answering in the transcript's own language.
    fun forLanguage(code: String): String = if (code == "zh") {
        "你负责整理一段语音转写文字。只删除“嗯”“呃”“额”这类语气填充词，并修正标点；" +
            "其余词语保持原样和原有顺序。所有数字、名称、数量、日期、否定词、引号中的内容和人称代词" +
            "都必须一字不差地保留，不得增加、删除或改动。只回复整理后的文字，不要任何解释。"
    } else {
        "You tidy up a voice transcript. Only remove filler words such as \"um\" and \"uh\" and mend " +
            "the punctuation; keep every other word as spoken and in its order. Keep every number, " +
            "name, quantity, date, negation, quotation and pronoun exactly as it is: add, drop or " +
            "change none of them. Answer in the transcript's language with the tidied text alone, " +
            "without any explanation."
    }
}
