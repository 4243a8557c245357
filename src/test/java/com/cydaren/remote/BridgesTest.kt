/*
 * Drives a launched MainActivity's message bridges from the page's side and checks each reply and
 * side effect: clipboard read and write, the chunked save through the document picker, language
 * reports and payment links. It also checks that wrong origins, sub-frames, oversize messages and
 * bad JSON are refused. Each bridge test stores a fresh activity in the activity field before
 * posting, because post and status read that field. The last two tests need no activity; they
 * cover UiLanguage's order of precedence and SecretStore's round trip through preferences.
 */
package com.cydaren.remote

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.webkit.WebViewCompat
import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class BridgesTest : MainActivityTestBase() {
    /**
     * Assigned at the start of each activity-based test; calling post or status before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activity: MainActivity

    /** The page's side: posts [data] from the server's main frame and returns the last reply. */
    private fun post(name: String, data: String, origin: String = ORIGIN, main: Boolean = true): JSONObject? =
        WebViewCompat.postFromPage(web(activity), name, origin, main, data)?.messages?.lastOrNull()?.let(::JSONObject)

    /**
     * Throws NullPointerException when the bridge gives no reply, so tests expecting no reply call
     * post directly.
     */
    private fun status(name: String, data: String) = post(name, data)!!.getString("status")

    private fun clipboard() = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    @Test fun clipboardReadAndWrite() {
        activity = launch().get()
        // A write replies ok and echoes the request id it was given.
        assertEquals("""{"ok":true,"id":"w1"}""", post("cydarenClipboard", """{"id":"w1","type":"write","text":"from page"}""").toString())
        assertEquals("from page", clipboard().primaryClip!!.getItemAt(0).text)
        clipboard().setPrimaryClip(ClipData.newPlainText("", "from phone"))
        // The comparison is on JSONObject.toString, so the reply's key order (text before ok and
        // id) is part of what is checked.
        assertEquals("""{"text":"from phone","ok":true,"id":"r1"}""", post("cydarenClipboard", """{"id":"r1","type":"read"}""").toString())
    }

    @Test fun saveBridgeWritesChosenDocumentAndCancels() {
        activity = launch().get()
        // postFromPage is kept here because the ready status arrives on this start message's reply
        // channel later, once the picker returns.
        val page = WebViewCompat.postFromPage(web(activity), "cydarenSave", ORIGIN, true, """{"type":"start","name":"notes.txt","size":5}""")!!
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT to "notes.txt", picker.intent.action to picker.intent.getStringExtra(Intent.EXTRA_TITLE))
        val document = Uri.parse("content://docs/notes.txt")
        val written = ByteArrayOutputStream()
        // Registering the stream before the picker result is delivered lets the bridge's write
        // land in written, which the final assertion reads.
        shadowOf(activity.contentResolver).registerOutputStream(document, written)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(document))
        assertEquals("""{"status":"ready"}""", page.messages.last())
        // Chunks travel as unwrapped Base64; "hello" is five bytes, matching the size declared at
        // start.
        val chunk = Base64.encodeToString("hello".toByteArray(), Base64.NO_WRAP)
        assertEquals("chunk_saved", status("cydarenSave", """{"type":"chunk","data":"$chunk"}"""))
        assertEquals("saved", status("cydarenSave", """{"type":"finish"}"""))
        assertEquals("hello", written.toString())
        // A second transfer is opened only so cancel has something to end; its own reply is not
        // checked.
        post("cydarenSave", """{"type":"start","name":"b.txt","size":1}""")
        assertEquals("cancelled", status("cydarenSave", """{"type":"cancel"}"""))
    }

    @Test fun languageMessageSavedAndFollowed() {
        activity = launch().get()
        post("cydarenLanguage", """{"manual":"zh-CN","selected":"zh-CN"}""")
        assertEquals("zh-CN" to "中", UiLanguage.manual(activity) to UiLanguage.text(activity, "中", "en"))
        // Leaving manual out stores null, so the page's selected "en" decides the text.
        post("cydarenLanguage", """{"selected":"en"}""")
        assertEquals(null to "en", UiLanguage.manual(activity) to UiLanguage.text(activity, "中", "en"))
    }

    @Test fun paymentOpensListedHostOnly() {
        activity = launch().get()
        post("cydarenPayment", "https://evil.example/pay")
        // idle runs posted work, so any activity start would be recorded before the check.
        idle()
        assertNull(shadowOf(activity).nextStartedActivity)
        post("cydarenPayment", "https://pay.airwallex.com/checkout/1")
        idle()
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals("https://pay.airwallex.com/checkout/1", browser.dataString)
        // The allowed host opens with CATEGORY_BROWSABLE as its only category.
        assertEquals(setOf(Intent.CATEGORY_BROWSABLE), browser.categories)
    }

    @Test fun bridgesRefuseWrongOriginSubFrameOversizeAndBadJson() {
        val controller = launch()
        activity = controller.get()
        // Wrong origin: the object does not exist in that frame, so nothing is delivered.
        assertNull(post("cydarenClipboard", """{"id":"x","type":"write","text":"evil"}""", origin = "https://evil.example"))
        // Sub-frame: dropped without reply or effect.
        assertNull(post("cydarenClipboard", """{"id":"s","type":"write","text":"frame"}""", main = false))
        // A settings request from a sub-frame must not open the dashboard either.
        post("cydarenSettings", "open", main = false)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertNull(clipboard().primaryClip)
        // Oversize and bad JSON: the reply says so.
        assertEquals("""{"ok":false,"id":""}""", post("cydarenClipboard", "x".repeat(50_001)).toString())
        assertEquals("""{"ok":false,"id":""}""", post("cydarenClipboard", "{not json").toString())
        // The save bridge accepts longer messages; 100,001 characters gives too_large.
        assertEquals("too_large", status("cydarenSave", "x".repeat(100_001)))
        assertEquals("invalid_request", status("cydarenSave", "{not json"))
        // A name with a path component is rejected even though the JSON is well formed.
        assertEquals("invalid_request", status("cydarenSave", """{"type":"start","name":"../a","size":1}"""))
        // Language messages get no reply; the check is only that bad JSON and unknown tags leave
        // no manual choice stored.
        post("cydarenLanguage", "{not json")
        post("cydarenLanguage", """{"manual":"xx","selected":"xx"}""")
        assertNull(UiLanguage.manual(activity))
        // Without window focus the clipboard is not touched.
        controller.windowFocusChanged(false)
        // Unlike the oversize case, this refusal echoes the parsed id f.
        assertEquals("""{"ok":false,"id":"f"}""", post("cydarenClipboard", """{"id":"f","type":"write","text":"late"}""").toString())
        assertNull(clipboard().primaryClip)
    }

    @Test fun uiLanguagePicksManualThenPageThenSystem() {
        // The application context is used with no activity, so only stored values and the
        // configured locale decide.
        val context = app()
        fun text() = UiLanguage.text(context, "中", "en")
        RuntimeEnvironment.setQualifiers("zh-rCN")
        // Nothing is stored and the system locale is zh-CN, so the system fallback gives Chinese.
        assertEquals("中", text())
        UiLanguage.save(context, null, "en")
        // A page selection of en outranks the system locale.
        assertEquals("en", text())
        UiLanguage.save(context, null, "zh-CN")
        UiLanguage.choose(context, "fr")
        // fr is a valid manual choice and outranks the page's zh-CN; it is not Chinese, so text
        // returns the English string.
        assertEquals("en", text())
        UiLanguage.choose(context, null)
        // Clearing the manual choice puts the page's zh-CN back in charge.
        assertEquals("中", text())
    }

    @Test fun secretReadBackByNewStoreButNotStoredPlain() {
        val context = app()
        SecretStore(context).put("zhipu", "sk-plain-secret")
        // A new SecretStore instance reads the value back, so it comes from preferences rather
        // than from the instance that wrote it.
        assertEquals("sk-plain-secret", SecretStore(context).get("zhipu"))
        val raw = context.getSharedPreferences("secrets", 0).getString("zhipu", null)!!
        // The raw preference under the same key exists but does not hold the plain text.
        assertFalse(raw.contains("sk-plain-secret"))
        // A missing key reads as an empty string, not null.
        assertEquals("", SecretStore(context).get("absent"))
    }
}
