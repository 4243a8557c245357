/*
 * Calls the open callback when a page at one HTTPS origin sends the message "open". install
 * registers the cydarenSettings listener and returns false if message listeners are unsupported or
 * the origin is not HTTPS with a host and no user info.
 */
package com.cydaren.remote

import android.app.Activity
import android.net.Uri
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

class NativeSettingsBridge(private val activity: Activity, private val open: () -> Unit) {
    fun install(webView: WebView, allowedOrigin: String): Boolean {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return false
        val origin = Uri.parse(allowedOrigin).takeIf { it.scheme == "https" && !it.host.isNullOrBlank() && it.userInfo == null } ?: return false
        // The callback runs only for the exact string "open" from the main frame with the same
        // host, effective port and no user info, while the activity is live and focused.
        WebViewCompat.addWebMessageListener(webView, "cydarenSettings", setOf(allowedOrigin)) { _, message, source, isMainFrame, _ ->
            if (isMainFrame && source.scheme == "https" && source.userInfo == null && source.host == origin.host && source.port.effectivePort() == origin.port.effectivePort() &&
                !activity.isFinishing && !activity.isDestroyed && activity.hasWindowFocus() && message.data == "open") open()
        }
        return true
    }

    // Missing port means the default HTTPS port.
    private fun Int.effectivePort() = if (this >= 0) this else 443
}
