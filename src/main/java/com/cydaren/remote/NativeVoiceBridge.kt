/*
 * Passes two kinds of messages from a page at one HTTPS origin to callbacks: the plain string
 * toggle, and a JSON delivery acknowledgement carrying a UUID-shaped id. install registers the
 * cydarenVoice listener and returns false when it cannot. Messages from subframes or from other
 * hosts or ports are dropped, and so are messages that arrive while the activity is finishing or
 * destroyed.
 */
package com.cydaren.remote

import android.app.Activity
import android.net.Uri
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONObject

class NativeVoiceBridge(
    private val activity: Activity,
    private val toggle: () -> Unit,
    private val delivered: (String) -> Unit
) {
    fun install(webView: WebView, allowedOrigin: String): Boolean {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return false
        val origin = Uri.parse(allowedOrigin).takeIf { it.scheme == "https" && !it.host.isNullOrBlank() && it.userInfo == null } ?: return false
        WebViewCompat.addWebMessageListener(webView, "cydarenVoice", setOf(allowedOrigin)) { _, message, source, isMainFrame, _ ->
            if (!isMainFrame || source.scheme != "https" || source.host != origin.host ||
                source.port.effectivePort() != origin.port.effectivePort()
            ) return@addWebMessageListener
            if (activity.isFinishing || activity.isDestroyed) return@addWebMessageListener
            // toggle fires only while the window has focus. Any other payload is parsed as JSON.
            when (val data = message.data) {
                "toggle" -> if (activity.hasWindowFocus()) toggle()
                else -> {
                    // A null payload, or one over 128 characters, is dropped. A delivery object
                    // with a 36-character id fits well within this limit.
                    if (data == null || data.length > 128) return@addWebMessageListener
                    val value = try { JSONObject(data) } catch (_: Exception) { return@addWebMessageListener }
                    val id = value.opt("id") as? String
                    // The object must have exactly the keys type and id, as in
                    // {"type":"delivered","id":"123e4567-e89b-12d3-a456-426614174000"}. Any extra
                    // key rejects it.
                    if (value.length() == 2 && value.opt("type") == "delivered" && id != null &&
                        isDeliveryId(id)
                    ) delivered(id)
                }
            }
        }
        return true
    }

    companion object { private val deliveryIdPattern = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")
        /**
         * Requires hex groups of 8-4-4-4-12 separated by hyphens. The length test rejects strings
         * of the wrong size before the regex runs.
         */
        fun isDeliveryId(value: String): Boolean = value.length == 36 && deliveryIdPattern.matches(value) }
    // Missing port means the default HTTPS port.
    private fun Int.effectivePort() = if (this >= 0) this else 443
}
