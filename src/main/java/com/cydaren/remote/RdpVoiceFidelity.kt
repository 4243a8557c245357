package com.cydaren.remote

import java.text.BreakIterator
import java.text.Normalizer
import java.util.Locale

/**
 * Checks whether a voice-to-text result stays faithful to the original.
 *
 * The result may drop fillers, but protected facts such as numbers, identifiers,
 * quantities, dates, negations, quotes and pronouns must not be added, dropped
 * or changed.
 */
object RdpVoiceFidelity {

    /**
     * The lookarounds stop a match inside a longer token (accented Latin letters included, so the
     * filler "äh" leaves no "h" behind), and the optional % stays with the
     * number, so "5%" and "5" differ.
     */
    private val NUMBER_OR_ID = Regex(
        "(?<![\\p{IsLatin}0-9_])" +
            "(?:[+-]?\\d+(?:[.:/-]\\d+)*(?:[A-Za-z][A-Za-z0-9]*(?:[-_/][A-Za-z0-9]+)*)?" +
            "|[A-Za-z][A-Za-z0-9]*(?:[-_/.][A-Za-z0-9]+)*)" +
            "(?:[%％])?(?![\\p{IsLatin}0-9_])"
    )
    private val CHINESE_QUANTITY = Regex(
        "[负零一二三四五六七八九十百千万亿两点]+(?:台|个|次|分钟|小时|秒|天|月|年|元|块|件|套|米|厘米|毫米|公斤|千克|克|度|倍|成)"
    )
    // Arabic or Chinese numerals, an optional magnitude (亿/万/千/百) and a unit.
    private val QUANTITY_WITH_UNIT = Regex(
        "(?:[+-]?\\d+(?:\\.\\d+)?|[负零一二三四五六七八九十两点]+)\\s*(?:亿|万|千|百)?\\s*" +
            "(?:人民币|美元|欧元|英镑|厘米|毫米|公里|千米|公斤|千克|毫克|分钟|小时|毫秒|平方米|立方米|摄氏度|台|个|次|秒|天|日|号|月|年|元|块|件|套|米|克|度|倍|成)"
    )
    // A currency symbol followed by an amount.
    private val CURRENCY_AMOUNT = Regex("[¥￥$€£]\\s*[+-]?\\d+(?:\\.\\d+)?")
    // Chinese weekdays, relative days, weeks, months and years, parts of the day
    // and clock times.
    private val TEMPORAL_FACT = Regex(
        "(?:星期|周|礼拜)[一二三四五六日天1-7]|大前天|大后天|前天|昨天|今天|明天|后天|前年|去年|今年|明年|后年|上周|本周|这周|下周|上个月|本月|这个月|下个月|凌晨|清晨|早上|上午|中午|下午|傍晚|晚上|今晚|明早|昨晚|(?:[零一二三四五六七八九十两]+|\\d{1,2})点(?:半|整|一刻|三刻)?"
    )
    // Negations and limiting words; flipping, adding or removing one can reverse
    // the meaning while every number remains unchanged.
    private val CHINESE_NEGATIONS = Regex(
        "不要|不得|不能|不可以|不需要|不用|禁止|别|无需|必须|至少|至多|最多|只要|仅|没有|未曾|未能|尚未|不|没|无|未"
    )
    // Personal pronouns must keep their exact form and order.
    private val CHINESE_PRONOUNS = Regex("咱们|[我你您他她它](?:们)?")
    // English negations, limits and modals (must/should) as whole words (\b),
    // so e.g. "not" does not match inside "note".
	    private val ENGLISH_NEGATIONS = Regex(
	        "\\b(?:at\\s+least|at\\s+most|do\\s+not|does\\s+not|did\\s+not|is\\s+not|are\\s+not|was\\s+not|were\\s+not|has\\s+not|have\\s+not|had\\s+not|will\\s+not|would\\s+not|could\\s+not|should\\s+not|must\\s+not|cannot|can't|couldn't|didn't|doesn't|don't|hasn't|haven't|hadn't|isn't|mustn't|needn't|shouldn't|wasn't|weren't|won't|wouldn't|neither|never|without|unless|except|none|nor|not|no|only|must|should)\\b",
	        RegexOption.IGNORE_CASE
	    )
    private val ENGLISH_PRONOUNS = Regex(
        "\\b(?:ourselves|themselves|yourself|yourselves|himself|herself|itself|myself|ours|theirs|yours|mine|their|them|they|your|you|ours|our|us|we|his|him|hers|her|she|its|it|my|me|I|he)\\b",
        RegexOption.IGNORE_CASE
    )

	    private val ENGLISH_FILLERS = setOf("um", "uh", "erm", "hmm")
    private val WORD_FILLERS = mapOf(
        "zh" to setOf("嗯", "嗯嗯", "呃", "呃呃", "额"),
        "en" to ENGLISH_FILLERS,
        "es" to setOf("eh", "em", "mmm"),
        "pt" to setOf("hum", "ahn", "ãh", "mmm"),
        "ja" to setOf("えー", "ええと", "えっと"),
        "ru" to setOf("э", "эм", "мм"),
        "fr" to setOf("euh", "heu", "hum"),
        "de" to setOf("äh", "ähm", "hm"),
    )

    /**
     * Straight and curly quotes may pair either way; quotes longer than 100 chars are not checked.
     */
    private val QUOTED = Regex("[“\"]([^”\"]{1,100})[”\"]")
    private val WHITESPACE = Regex("\\s+")

    private fun sameWordSequence(original: String, result: String, locale: Locale): Boolean {
        val fillers = WORD_FILLERS[locale.language] ?: emptySet()
        return wordTokens(locale, fillers, original) == wordTokens(locale, fillers, result)
    }

    private fun wordTokens(locale: Locale, fillers: Set<String>, text: String): List<String> {
        val iterator = BreakIterator.getWordInstance(locale)
        iterator.setText(text)
        val tokens = mutableListOf<String>()
        var start = iterator.first()
        var end = iterator.next()
        while (end != BreakIterator.DONE) {
            // NFC makes composed and decomposed accents compare equal, so a filler such as "äh" is
            // recognised either way.
            val normalised = Normalizer.normalize(text.substring(start, end), Normalizer.Form.NFC)
                .lowercase(Locale.ROOT)
            // Whitespace and punctuation segments are skipped, and case is already folded, so only
            // wording changes fail.
            if (normalised.any { it.isLetterOrDigit() } && normalised !in fillers) {
                tokens += normalised
            }
            start = end
            end = iterator.next()
        }
        return tokens
    }

    /**
     * Returns whether [result] has a length within bounds, keeps the word
     * sequence of [original] apart from fillers, and preserves every protected
     * fact of [original].
     */
    @JvmStatic
    fun isFaithful(
        original: String,
        result: String,
        languageCode: String?,
    ): Boolean {
        // The result must be at least a quarter of the original (minimum 2) and at most 12000 chars.
        val minimumLength = maxOf(2, original.length / 4)
        // Example: a 40-char original needs at least 10 chars in the result; originals under 12
        // chars still need 2.
        if (result.length < minimumLength || result.length > 12_000) return false

        // A null code becomes an empty tag. Its language matches no WORD_FILLERS key and is not
        // "en", so no fillers are dropped and the English checks are skipped.
        val locale = Locale.forLanguageTag(languageCode.orEmpty())
        // This is the only order-sensitive check on words; the occurrence checks below compare
        // counts only.
        if (!sameWordSequence(original, result, locale)) return false

        // The second alternative of NUMBER_OR_ID matches any letter-led token, so nearly every
        // Latin word is counted here. Matches are lowercased before fillers are dropped, so "Um"
        // may vanish but "B-12" may not become "B-13".
        if (!sameOccurrences(
                NUMBER_OR_ID, original, result,
                lowercase = true,
                ignored = WORD_FILLERS[locale.language] ?: emptySet(),
            )
        ) {
            return false
        }

        if (!sameOccurrences(CHINESE_QUANTITY, original, result)) return false
        // Longer alternatives come first, so "不要" counts as one negation, not as "不" alone.
        if (!sameOccurrences(CHINESE_NEGATIONS, original, result)) return false
        if (!sameOccurrences(QUOTED, original, result)) return false

        // Whitespace is removed first, so "3 台" and "3台" count as the same fact.
        if (!sameOccurrences(QUANTITY_WITH_UNIT, original, result, removeWhitespace = true)) return false
        if (!sameOccurrences(CURRENCY_AMOUNT, original, result, removeWhitespace = true)) return false
        if (!sameOccurrences(TEMPORAL_FACT, original, result, removeWhitespace = true)) return false

        // This runs for every language and compares lists, so both the count and the order of
        // Chinese pronouns must match.
        val originalPronouns = CHINESE_PRONOUNS.findAll(original).map { it.value }.toList()
        val resultPronouns = CHINESE_PRONOUNS.findAll(result).map { it.value }.toList()
        if (originalPronouns != resultPronouns) return false
        if (locale.language.equals("en", ignoreCase = true)) {
            val originalNegations = ENGLISH_NEGATIONS.findAll(original)
                .map { it.value.lowercase(Locale.ROOT) }.toList()
            val resultNegations = ENGLISH_NEGATIONS.findAll(result)
                .map { it.value.lowercase(Locale.ROOT) }.toList()
            if (originalNegations != resultNegations) return false
            val originalEnglishPronouns = ENGLISH_PRONOUNS.findAll(original)
                .map { it.value.lowercase(Locale.ROOT) }.toList()
            val resultEnglishPronouns = ENGLISH_PRONOUNS.findAll(result)
                .map { it.value.lowercase(Locale.ROOT) }.toList()
            if (originalEnglishPronouns != resultEnglishPronouns) return false
        }
        return true
    }

    /**
     * Maps each normalised match to its count; equal maps mean the same multiset of facts.
     */
    private fun countOccurrences(
        pattern: Regex,
        text: String,
        ignored: Set<String>,
        lowercase: Boolean,
        removeWhitespace: Boolean,
    ) = pattern.findAll(text).mapNotNull { match ->
        var value = match.value
        if (removeWhitespace) value = value.replace(WHITESPACE, "")
        if (lowercase) value = value.lowercase(Locale.ROOT)
        if (value in ignored) null else value
    }.groupingBy { it }.eachCount()

    private fun sameOccurrences(
        pattern: Regex,
        original: String,
        result: String,
        lowercase: Boolean = false,
        removeWhitespace: Boolean = false,
        ignored: Set<String> = emptySet(),
    ) = countOccurrences(pattern, original, ignored, lowercase, removeWhitespace) ==
        countOccurrences(pattern, result, ignored, lowercase, removeWhitespace)
}
