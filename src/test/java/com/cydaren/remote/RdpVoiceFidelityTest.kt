package com.cydaren.remote

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules RdpVoiceFidelity holds an AI rewrite to before it is typed into the PC. */
class RdpVoiceFidelityTest {

    private fun ok(original: String, result: String, language: String? = "en") =
        RdpVoiceFidelity.isFaithful(original, result, language)

    @Test
    fun droppedFillersAndMendedPunctuationAreAccepted() {
        assertTrue(ok("Um, I think we need 3 servers, uh, by Friday", "I think we need 3 servers, by Friday."))
        assertTrue(ok("嗯，我们明天要3台电脑，呃，不要忘了", "我们明天要3台电脑，不要忘了。", "zh"))
        assertTrue(ok("Äh, wir kommen um 5", "Wir kommen um 5.", "de"))
        // Only the transcript's own language's fillers go: "euh" is a word in English, and
        // without a language nothing counts as a filler.
        assertFalse(ok("euh, we go", "we go"))
        assertFalse(ok("um, we go", "we go", null))
    }

    @Test
    fun changedFactsAreRefused() {
        assertFalse(ok("we need 3 servers", "we need 4 servers"))
        assertFalse(ok("raise it by 5%", "raise it by 5"))
        assertFalse(ok("ticket B-12 is open", "ticket B-13 is open"))
        assertFalse(ok("明天要3台电脑", "明天要4台电脑", "zh"))
        assertFalse(ok("do not restart it", "do restart it"))
        assertFalse(ok("不要关机", "要关机", "zh"))
        assertFalse(ok("call me later", "call him later"))
        assertFalse(ok("我们，明天走", "你们，明天走", "zh"))
        assertFalse(ok("he said \"stop now\" twice", "he said stop now twice"))
    }

    @Test
    fun lengthBounds() {
        // At least a quarter of the original, never under 2 chars, at most 12,000 chars.
        assertTrue(ok("um um um ok", "ok"))
        assertFalse(ok("um um um um um um um um ok", "ok"))
        assertFalse(ok("um a", "a"))
        val longest = "word ".repeat(2400).trim()
        assertTrue(ok(longest, longest))
        assertFalse(ok("$longest word", "$longest word"))
    }
}
