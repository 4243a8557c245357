/*
 * Opens payment pages in an external browser when a page at one HTTPS origin asks for it. install
 * registers the cydarenPayment listener. It returns false if message listeners are unsupported, or
 * if the origin is not HTTPS with a host and no user info. Accepted links are started as browsable
 * VIEW intents on the UI thread.
 */
package com.cydaren.remote

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.widget.Toast
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

class NativePaymentBridge(private val activity: Activity) {
    fun install(webView: WebView, allowedOrigin: String): Boolean {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return false
        val origin = Uri.parse(allowedOrigin).takeIf { it.scheme == "https" && !it.host.isNullOrBlank() && it.userInfo == null } ?: return false
        // The origin rule on the listener filters first. The sender is then checked again for main
        // frame, scheme, host, effective port and absent user info, and the activity must be live
        // and hold window focus.
        WebViewCompat.addWebMessageListener(webView, "cydarenPayment", setOf(allowedOrigin)) { _, message, source, isMainFrame, _ ->
            if (!isMainFrame || source.scheme != "https" || source.userInfo != null || source.host != origin.host ||
                source.port.effectivePort() != origin.port.effectivePort() || activity.isFinishing || activity.isDestroyed || !activity.hasWindowFocus()) return@addWebMessageListener
            val data = message.data ?: return@addWebMessageListener
            // A payload must be 1 to 2048 characters long before it is parsed as a URI.
            if (data.length !in 1..2048) return@addWebMessageListener
            val payment = Uri.parse(data)
            // A link is launched only if it is HTTPS, on one of the two listed hosts, on port 443
            // (explicit or default), and has no user info.
            if (payment.scheme != "https" || payment.host !in setOf("pay.airwallex.com", "www.airwallex.com") || payment.userInfo != null || payment.port.effectivePort() != 443) return@addWebMessageListener
            activity.runOnUiThread {
                // The activity may have finished between receiving the message and running this
                // block on the UI thread.
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, payment).addCategory(Intent.CATEGORY_BROWSABLE))
                } catch (_: ActivityNotFoundException) {
                    // If no app handles the link, a long toast says that no browser can open the
                    // payment page.
                    Toast.makeText(activity, UiLanguage.text(activity, "没有可打开支付页面的浏览器", "No browser can open the payment page"), Toast.LENGTH_LONG).show()
                }
            }
        }
        return true
    }

    // Missing port means the default HTTPS port.
    private fun Int.effectivePort() = if (this >= 0) this else 443
}
