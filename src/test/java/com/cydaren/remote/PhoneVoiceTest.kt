package com.cydaren.remote

import android.Manifest
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import com.cydaren.remote.SpeechModelLanguage.CHINESE
import com.cydaren.remote.SpeechModelLanguage.ENGLISH
import com.cydaren.remote.SpeechModelLanguage.MULTILINGUAL
import com.k2fsa.sherpa.onnx.OnlineRecognizer
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import standin.AndroidKeyStoreProvider

@RunWith(RobolectricTestRunner::class)
class PhoneVoiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val origin = MainActivity.DEFAULT_SERVER_URL

    @Before
    fun setUp() {
        AndroidKeyStoreProvider.install()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @Test
    fun streamingTranscriptReachesPage() {
        val (web, id) = talk(ENGLISH, "▁hello 44\n▁world 66\n")
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("cydarenNativeSpeechResult(\"hello world\", \"$id\")"))
        // Received: no draft is offered in its place.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertTrue(shadowOf(web).lastEvaluatedJavascript.startsWith("window.cydarenNativeSpeechResult"))
    }

    @Test
    fun whisperTranscriptReachesPage() {
        val (web, id) = talk(MULTILINGUAL, "▁hola 44\n▁mundo 66\n")
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("cydarenNativeSpeechResult(\"hola mundo\", \"$id\")"))
    }

    @Test
    fun undeliveredTranscriptStaysDraftUntilAcknowledged() {
        val (web, id) = talk(CHINESE, "你 44\n好 66\n")
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("false")
        val secrets = SecretStore(app)
        assertEquals("你好" to id, secrets.get("voice.interrupted") to secrets.get("voice.interrupted.id"))
        // The next page load offers the draft; the page's acknowledgement clears it.
        shadowOf(web).webViewClient.onPageStarted(web, origin, null)
        shadowOf(web).webViewClient.onPageFinished(web, origin)
        assertEquals("window.cydarenNativeSpeechDraft?.(\"你好\", \"$id\");", shadowOf(web).lastEvaluatedJavascript)
        WebViewCompat.postFromPage(web, "cydarenVoice", origin, true, "{\"type\":\"delivered\",\"id\":\"$id\"}")
        assertEquals("", secrets.get("voice.interrupted"))
    }

    @Test
    fun speechCutOffByLeavingIsKeptAsOneDraft() {
        val held = CountDownLatch(1)
        val (controller, _) = listen(ENGLISH, "▁hello 44\n▁world 66\n", held)
        val secrets = SecretStore(app)
        controller.pause()
        val kept = secrets.get("voice.interrupted") to secrets.get("voice.interrupted.id")
        // The capture winds down after its draft was taken; leaving again keeps that one draft.
        held.countDown()
        waitFor { Thread.getAllStackTraces().keys.none { it.name == "cydaren-phone-local-asr" } }
        controller.resume().pause()
        assertEquals(kept, secrets.get("voice.interrupted") to secrets.get("voice.interrupted.id"))
    }

    @Test
    fun poolHoldsOneEngineAtATime() {
        installModel(app, CHINESE, "你 44\n")
        installModel(app, ENGLISH, "▁hi 44\n")
        val pool = SherpaRecognizerPool
        pool.clear()
        val chinese = pool.acquire(app, CHINESE)
        assertThrows(IOException::class.java) { pool.acquire(app, CHINESE) }
        pool.release(chinese)
        // A language switch frees the idle engine before loading the other one.
        val english = pool.acquire(app, ENGLISH)
        assertTrue(freed(chinese))
        // Cleared while in use, the engine stays usable and is freed on release.
        pool.clear()
        english.createStream()
        pool.release(english)
        val again = pool.acquire(app, ENGLISH)
        assertTrue(freed(english))
        assertNotSame(english, again)
        // Maintenance waits until the engine in use is released and freed.
        val ready = pool.beginMaintenance()
        assertFalse(ready.await(50, MILLISECONDS))
        pool.release(again)
        assertTrue(ready.await(5, SECONDS))
        pool.endMaintenance()
    }

    private fun freed(engine: OnlineRecognizer) = runCatching { engine.createStream() }.isFailure

    /**
     * Voice input as the page drives it: page finished, mic toggled, begin answered with an id, a
     * tone of 440 Hz then 660 Hz (tokens 44, 66) spoken, mic toggled again. Returns once the result
     * is evaluated.
     */
    private fun talk(language: SpeechModelLanguage, tokens: String): Pair<WebView, String> {
        val (controller, id) = listen(language, tokens)
        val web = web(controller.get())
        WebViewCompat.postFromPage(web, "cydarenVoice", origin, true, "toggle")
        waitFor { "cydarenNativeSpeechResult(" in shadowOf(web).lastEvaluatedJavascript }
        return web to id
    }

    /** [talk] up to the end of the spoken tones, with the mic still on; its reads after them wait for [held]. */
    private fun listen(
        language: SpeechModelLanguage,
        tokens: String,
        held: CountDownLatch = CountDownLatch(0),
    ): Pair<ActivityController<MainActivity>, String> {
        installModel(app, language, tokens)
        SherpaModelStore.saveLanguage(app, language)
        val mic = Mic(440, 440, 440, 660, 660, 660, 0, 0, 0, 0, 0, 0).apply { this.held = held }
        ShadowAudioRecord.setSource(mic)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true)
        val web = web(controller.get())
        shadowOf(web).webViewClient.onPageFinished(web, origin)
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        WebViewCompat.postFromPage(web, "cydarenVoice", origin, true, "toggle")
        assertTrue(shadowOf(web).lastEvaluatedJavascript.startsWith("window.cydarenNativeSpeechBegin"))
        val id = UUID.randomUUID().toString()
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("\"$id\"")
        waitFor { mic.done }
        return controller to id
    }
}
