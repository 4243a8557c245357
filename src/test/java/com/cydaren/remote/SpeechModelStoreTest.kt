package com.cydaren.remote

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.AndroidKeyStoreProvider
import standin.ModelFileServer

@RunWith(RobolectricTestRunner::class)
class SpeechModelStoreTest {
    /**
     * A new folder for each test, deleted afterwards.
     */
    @get:Rule val folder = TemporaryFolder()
    private val context: Context = RuntimeEnvironment.getApplication()
    private val en = SpeechModelLanguage.ENGLISH
    private lateinit var server: ModelFileServer

    @Before fun start() {
        AndroidKeyStoreProvider.install()
        server = ModelFileServer(folder.root)
        // commit rather than apply, so the URL is stored before any screen or download reads it.
        context.getSharedPreferences("speech", 0).edit().putString("model_base_url", server.baseUrl()).commit()
    }

    @After fun stop() = server.close()

    /** Places the model's files (all but the skipped ones) at their exact sizes. */
    private fun install(vararg skip: String) = en.spec.files.filter { it.name !in skip }.forEach {
        SherpaModelStore.directory(context, en).mkdirs()
        // Only the length is set; the store then treats the file as present, as removeFromDialog
        // shows.
        RandomAccessFile(File(SherpaModelStore.directory(context, en), it.name), "rw").use { f -> f.setLength(it.size) }
    }

    private fun serve(name: String, bytes: ByteArray) =
        File(folder.root, "${en.spec.name}/resolve/${en.spec.revision}/$name").apply { parentFile!!.mkdirs() }.writeBytes(bytes)

    /**
     * The first TextView whose text starts with the prefix, or null when none does.
     */
    private fun View.find(prefix: String): TextView? =
        views(this).filterIsInstance<TextView>().firstOrNull { it.text.startsWith(prefix) }

    private fun View.progress(): ProgressBar? = views(this).filterIsInstance<ProgressBar>().firstOrNull()

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()

    /** Dialog button clicks arrive through the main looper. */
    private fun clickPositive() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun dashboard() = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()

    @Test fun speechLanguageChoiceSavedAndMissingModelOffered() {
        dashboard().window.decorView.find("Speech language")!!.performClick()
        // Item 1 is Chinese, saved as "zh"; with no Chinese model installed, the next dialog
        // offers to install it.
        shadowOf(dialog()).clickOnItem(1)
        idle()
        assertEquals("zh", context.getSharedPreferences("speech", 0).getString("recognition_language", null))
        assertTrue(shadowOf(dialog()).message.contains("Install the Chinese recognition model"))
    }

    @Test fun installShowsProgressThenShaMismatch() {
        install("tokens.txt")
        // 5,048 zero bytes stand where tokens.txt belongs, so the download completes but fails the
        // SHA-256 check.
        serve("tokens.txt", ByteArray(5_048))
        dashboard().window.decorView.find("Install on-device English")!!.performClick()
        clickPositive()
        val download = dialog()
        // The download runs off the main thread, so the test waits for the failure text.
        waitFor { download.window!!.decorView.find("Installation failed") != null }
        assertTrue(download.window!!.decorView.find("Installation failed")!!.text.contains("SHA-256"))
        assertEquals(1_000, download.window!!.decorView.progress()!!.progress)
    }

    @Test fun removeFromDialog() {
        install()
        val activity = dashboard()
        activity.window.decorView.find("On-device speech model installed")!!.performClick()
        clickPositive()
        // After removal the dashboard offers installation again and the model directory is gone.
        waitFor { activity.window.decorView.find("Install on-device English") != null }
        assertFalse(SherpaModelStore.directory(context, en).exists())
    }

    @Test fun voiceResumesAfterInstallFromPrompt() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = web(activity)
        shadowOf(webView).webViewClient.onPageFinished(webView, webView.url!!)
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        // Voice without a model opens a prompt; accepting it starts the dashboard for a result.
        activity.window.decorView.find("🎙 Voice input")!!.performClick()
        clickPositive()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MainActivity.VOICE_MODEL_REQUEST_CODE, started.requestCode)
        assertEquals(DashboardActivity::class.java.name, started.intent.component!!.className)
        install()
        // Returning RESULT_OK after the model is installed resumes voice input, which begins on
        // the page.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        idle()
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("cydarenNativeSpeechBegin"))
    }

    @Test fun resumeOrRestartPartialThenShaMismatchDeletesIt() {
        install("tokens.txt")
        // A byte pattern that differs by position, so appended and restarted contents differ.
        val served = ByteArray(5_048) { (it % 251).toByte() }
        serve("tokens.txt", served)
        val partial = File(SherpaModelStore.directory(context, en), "tokens.txt.part")
        // One pass where the server honours Range, one where it ignores it.
        for (ignoreRange in listOf(false, true)) {
            server.ignoreRange = ignoreRange
            server.ranges.clear()
            // Rewritten each pass, since the failed check deletes the partial.
            partial.writeBytes(ByteArray(1_000) { 7 })
            var written = ByteArray(0)
            val failure = runCatching {
                // Snapshots the partial once all bytes are written, before the SHA-256 failure
                // deletes it.
                SherpaModelStore.download(context, en) { done, total -> if (done == total) written = partial.readBytes() }
            }.exceptionOrNull()
            // Both passes ask to resume from byte 1,000, the partial's length.
            assertEquals(listOf("bytes=1000-"), server.ranges)
            // A 206 appends to the partial; a 200 (Range ignored) starts it again.
            val expected = if (ignoreRange) served else ByteArray(1_000) { 7 } + served.copyOfRange(1_000, 5_048)
            assertTrue(written.contentEquals(expected))
            assertTrue(failure is IOException && failure.message!!.contains("SHA-256"))
            assertFalse(partial.exists())
        }
    }

    @Test fun cancelStopsPromptlyAndKeepsThePartial() {
        // Only the first spec file is served, at its full size, so the download starts with it.
        File(folder.root, "${en.spec.name}/resolve/${en.spec.revision}/${en.spec.files[0].name}").apply {
            parentFile!!.mkdirs()
            RandomAccessFile(this, "rw").use { it.setLength(en.spec.files[0].size) }
        }
        var last = 0L
        val failure = runCatching {
            SherpaModelStore.download(context, en) { done, _ ->
                last = done
                // Cancels on the first progress report after some bytes arrive.
                if (done > 0) SherpaModelStore.cancelDownload()
            }
        }.exceptionOrNull()
        assertTrue(failure is IOException)
        val partial = File(SherpaModelStore.directory(context, en), en.spec.files[0].name + ".part")
        // The partial is kept and its length equals the last reported progress, between 1 and
        // 999,999 bytes.
        assertEquals(last, partial.length())
        assertTrue(last in 1 until 1_000_000)
    }
}
