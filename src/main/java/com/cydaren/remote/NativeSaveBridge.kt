/*
 * Streams a file from a page at the allowed origin into a document the user picks, in chunks. The
 * page sends JSON messages on cydarenSave. start opens the create-document picker, and
 * onActivityResult, which the hosting activity must forward, opens an output stream. chunk appends
 * base64 data, and finish closes the stream once the bytes written equal the declared size. Each
 * reply is a JSON object with a status string. Only one transfer runs at a time. The mutable
 * fields hold its state, and reset clears them, optionally deleting the partial document.
 */
package com.cydaren.remote

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.util.Base64
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.OutputStream
import org.json.JSONObject

class NativeSaveBridge(private val activity: Activity, private val requestCode: Int) {
    /**
     * Upper limit on the declared size: 32 MiB, or 33,554,432 bytes.
     */
    private val maxBytes = 32L * 1024L * 1024L
    private var origin: Uri? = null
    private var document: Uri? = null
    private var stream: OutputStream? = null
    /**
     * expected is the size declared in start, and received counts the bytes written so far. finish
     * succeeds only when the two are equal.
     */
    private var expected = 0L
    private var received = 0L
    /**
     * Holds the reply channel from start so onActivityResult can answer the page after the picker
     * returns.
     */
    private var choiceReply: JavaScriptReplyProxy? = null
    /**
     * True from the picker launch until its result arrives, and blocks a second start during that
     * time.
     */
    private var choosing = false

    fun install(webView: WebView, allowedOrigin: String): Boolean {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return false
        origin = Uri.parse(allowedOrigin)
        WebViewCompat.addWebMessageListener(webView, "cydarenSave", setOf(allowedOrigin)) { _, message, source, isMainFrame, reply ->
            val expectedOrigin = origin ?: return@addWebMessageListener
            if (!isMainFrame || source.scheme != expectedOrigin.scheme || source.host != expectedOrigin.host ||
                source.port.effectivePort() != expectedOrigin.port.effectivePort()) return@addWebMessageListener
            try {
                val data = message.data.orEmpty()
                // Messages over 100,000 characters are refused before parsing. Any exception
                // during parsing or handling is answered with invalid_request.
                if (data.length > 100_000) return@addWebMessageListener respond(reply, "too_large")
                val value = JSONObject(data)
                when (value.optString("type")) {
                    "start" -> start(value, reply)
                    "chunk" -> chunk(value, reply)
                    "finish" -> finish(reply)
                    "cancel" -> { reset(true); respond(reply, "cancelled") }
                    else -> respond(reply, "invalid_request")
                }
            } catch (_: Exception) {
                respond(reply, "invalid_request")
            }
        }
        return true
    }

    private fun start(value: JSONObject, reply: JavaScriptReplyProxy?) {
        // A start is refused while a picker is open or a stream is still open.
        if (choosing || stream != null) return respond(reply, "busy")
        val name = value.optString("name")
        // A missing or non-numeric size becomes -1, which fails the range check below.
        val size = (value.opt("size") as? Number)?.toLong() ?: -1L
        // The name must be 1 to 120 characters, must not end in a dot or space, and must contain
        // no path separators, reserved characters or control codes. The size must be between 0 and
        // maxBytes.
        if (name.length !in 1..120 || name in setOf(".", "..") || name.endsWith(".") || name.endsWith(" ") ||
            name.any { it in "\\/:*?\"<>|" || it.code < 32 } || size !in 0..maxBytes) return respond(reply, "invalid_request")
        expected = size
        received = 0
        choosing = true
        choiceReply = reply
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "application/octet-stream"
            putExtra(Intent.EXTRA_TITLE, name)
        }
        // reset clears choiceReply, so the reply is copied first so that picker_unavailable can
        // still be sent.
        try { activity.startActivityForResult(intent, requestCode) } catch (_: Exception) { val pendingReply = choiceReply; reset(false); respond(pendingReply, "picker_unavailable") }
    }

    fun onActivityResult(resultCode: Int, data: Intent?) {
        // Ignores results when no pick is pending, e.g. after cancel or close, but deletes the
        // document the picker created for it.
        if (!choosing) {
            if (resultCode == Activity.RESULT_OK) data?.data?.let { try { DocumentsContract.deleteDocument(activity.contentResolver, it) } catch (_: Exception) {} }
            return
        }
        val reply = choiceReply
        choiceReply = null
        choosing = false
        // If the picker was cancelled or returned no URI, the page is told cancelled, and
        // reset(false) is used because no document was opened.
        val uri = if (resultCode == Activity.RESULT_OK) data?.data else null
        if (uri == null) { reset(false); return respond(reply, "cancelled") }
        try {
            // document is set only after the stream opens successfully.
            stream = activity.contentResolver.openOutputStream(uri, "w") ?: throw IllegalStateException("Cannot open document")
            document = uri
            respond(reply, "ready")
        } catch (_: Exception) {
            reset(true)
            respond(reply, "write_failed")
        }
    }

    private fun chunk(value: JSONObject, reply: JavaScriptReplyProxy?) {
        val writer = stream ?: return respond(reply, "invalid_request")
        val encoded = value.optString("data")
        // Base64 for 65,536 bytes is 87,384 characters, so 90,000 leaves room for one full chunk.
        // Anything longer aborts the transfer and deletes the partial file.
        if (encoded.length > 90_000) { reset(true); return respond(reply, "too_large") }
        try {
            val bytes = Base64.decode(encoded, Base64.NO_WRAP)
            // Each chunk must decode to 1 to 65,536 bytes and must not push the total past
            // expected. For example, with expected at 100,000 and 70,000 already received, a
            // 40,000-byte chunk is rejected.
            if (bytes.isEmpty() || bytes.size > 65_536 || received + bytes.size > expected) { reset(true); return respond(reply, "too_large") }
            writer.write(bytes)
            received += bytes.size
            respond(reply, "chunk_saved")
        } catch (_: Exception) {
            reset(true)
            respond(reply, "write_failed")
        }
    }

    private fun finish(reply: JavaScriptReplyProxy?) {
        // Finishing early, or with no open stream, discards the partial document.
        if (stream == null || received != expected) { reset(true); return respond(reply, "incomplete") }
        try {
            stream?.flush()
            stream?.close()
        } catch (_: Exception) {
            reset(true)
            return respond(reply, "write_failed")
        }
        // document is cleared without being deleted, so the completed file stays.
        stream = null
        document = null
        expected = 0
        received = 0
        respond(reply, "saved")
    }

    /**
     * Abandons any transfer in progress and deletes its partial document.
     */
    fun close() = reset(true)
    private fun reset(deletePartial: Boolean) {
        try { stream?.close() } catch (_: Exception) {}
        stream = null
        if (deletePartial) document?.let { try { DocumentsContract.deleteDocument(activity.contentResolver, it) } catch (_: Exception) {} }
        document = null
        choosing = false
        choiceReply = null
        expected = 0
        received = 0
    }
    private fun respond(reply: JavaScriptReplyProxy?, status: String) {
        // Nothing is sent when there is no reply proxy, and errors while posting are ignored.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) || reply == null) return
        try { reply.postMessage(JSONObject().put("status", status).toString()) } catch (_: Exception) {}
    }
    // Missing port means the default HTTPS port.
    private fun Int.effectivePort() = if (this >= 0) this else 443
}
