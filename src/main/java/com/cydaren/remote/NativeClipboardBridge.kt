/*
 * Exposes clipboard read and write to the main frame of one web origin through a WebView message
 * listener. Each reply is a JSON object holding the request id, an ok flag and, for reads, the
 * text.
 */
package com.cydaren.remote

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONObject

class NativeClipboardBridge(private val activity: Activity) {
    fun install(webView: WebView, allowedOrigin: String): Boolean {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return false
        val expected = Uri.parse(allowedOrigin)
        WebViewCompat.addWebMessageListener(
            webView,
            "cydarenClipboard",
            setOf(allowedOrigin),
        ) { _, message, source, isMainFrame, reply ->
            if (!isMainFrame || source.scheme != "https" ||
                source.host != expected.host || port(source) != port(expected)) return@addWebMessageListener
            val result = JSONObject()
            // The id is parsed on its own first, so failure replies can still echo it. A message
            // over 50,000 characters yields an empty id and then fails.
            val requestId = try {
                val raw = message.data ?: ""
                require(raw.length <= 50_000)
                JSONObject(raw).getString("id")
            } catch (_: Exception) { "" }
            var ok = true
            try {
                require(requestId.length in 1..64)
                // Clipboard access is refused unless the activity has window focus and is not
                // finishing.
                check(activity.hasWindowFocus() && !activity.isFinishing)
                val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val request = JSONObject(message.data ?: "")
                when (request.getString("type")) {
                    "read" -> {
                        val text = clipboard.primaryClip?.takeIf { it.itemCount > 0 }
                            ?.getItemAt(0)?.text?.toString()
                        // An empty or non-text clip fails the request, and so does text over 4,000
                        // code points.
                        require(text != null && text.codePointCount(0, text.length) <= 4_000)
                        result.put("text", text)
                    }
                    "write" -> {
                        val text = request.getString("text")
                        require(text.codePointCount(0, text.length) <= 4_000)
                        clipboard.setPrimaryClip(ClipData.newPlainText("小咪远程", text))
                    }
                    else -> error("invalid_request")
                }
            } catch (_: Exception) {
                ok = false
            }
            result.put("ok", ok)
            try { reply.postMessage(result.put("id", requestId).toString()) } catch (_: Exception) {}
        }
        return true
    }

    private fun port(uri: Uri): Int =
        if (uri.port >= 0) uri.port else 443
}
