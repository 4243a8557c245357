/*
 * Lets the top frame of the allowed web origin send its chosen UI language, which is checked and
 * then saved; no reply is ever sent.
 */
package com.cydaren.remote

import android.app.Activity
import android.net.Uri
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONObject

class NativeLanguageBridge(private val activity: Activity) {
    fun install(webView: WebView, allowedOrigin: String): Boolean {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            return false
        }

        val expected = Uri.parse(allowedOrigin)
        // The allowed origin itself must be https with a host and no user info, or the bridge is
        // not installed.
        if (expected.scheme != "https" || expected.host.isNullOrBlank() ||
            expected.userInfo != null) {
            return false
        }
        WebViewCompat.addWebMessageListener(
            webView,
            "cydarenLanguage",
            setOf(allowedOrigin),
        ) { _, message, sourceUri, isTopFrame, _ ->
            if (!isTopFrame || sourceUri.scheme != "https" || sourceUri.userInfo != null ||
                sourceUri.host != expected.host || port(sourceUri) != port(expected)) return@addWebMessageListener
            // A payload that is not valid JSON is dropped silently.
            val payload = try {
                JSONObject(message.data ?: "")
            } catch (_: Exception) {
                return@addWebMessageListener
            }
            val selected = payload.optString("selected")
            if (!UiLanguage.valid(selected)) return@addWebMessageListener
            // The manual value is optional and becomes null whenever UiLanguage.valid rejects it,
            // whereas an invalid selected value drops the whole message.
            val manual = payload.optString("manual").takeIf(UiLanguage::valid)
            UiLanguage.save(activity, manual, selected)
        }
        return true
    }

    private fun port(uri: Uri): Int =
        if (uri.port >= 0) uri.port else 443
}
