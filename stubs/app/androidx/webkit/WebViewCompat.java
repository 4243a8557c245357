package androidx.webkit;

import android.net.Uri;
import android.webkit.WebView;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Stand-in for androidx.webkit's WebViewCompat message listeners (androidx.webkit is not on Maven
 * Central). Each listener is kept with its WebView, object name and allowed origins; the page's
 * side posts through {@link #postFromPage}, as a page script calling
 * {@code window.<name>.postMessage(data)} would.
 */
public final class WebViewCompat {
    public interface WebMessageListener {
        void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame,
                JavaScriptReplyProxy replyProxy);
    }

    private static final class Registration {
        final Set<String> allowedOrigins;
        final WebMessageListener listener;
        final JavaScriptReplyProxy reply = new JavaScriptReplyProxy();

        Registration(Set<String> allowedOrigins, WebMessageListener listener) {
            this.allowedOrigins = allowedOrigins;
            this.listener = listener;
        }
    }

    private static final Map<WebView, Map<String, Registration>> registrations = new WeakHashMap<>();

    private WebViewCompat() {}

    public static void addWebMessageListener(WebView webView, String jsObjectName, Set<String> allowedOriginRules,
            WebMessageListener listener) {
        synchronized (registrations) {
            Map<String, Registration> named = registrations.computeIfAbsent(webView, view -> new LinkedHashMap<>());
            if (named.containsKey(jsObjectName)) {
                throw new IllegalArgumentException(jsObjectName + " is already registered");
            }
            named.put(jsObjectName, new Registration(Set.copyOf(allowedOriginRules), listener));
        }
    }

    public static void removeWebMessageListener(WebView webView, String jsObjectName) {
        synchronized (registrations) {
            Map<String, Registration> named = registrations.get(webView);
            if (named != null) named.remove(jsObjectName);
        }
    }

    /**
     * The page's side: a frame of {@code origin} posts {@code data} to the object named
     * {@code jsObjectName}. The object exists only in frames whose origin is allowed, so otherwise
     * nothing is delivered and null is returned. Returns the frame's reply proxy.
     */
    public static JavaScriptReplyProxy postFromPage(WebView webView, String jsObjectName, String origin,
            boolean isMainFrame, String data) {
        Registration registration;
        synchronized (registrations) {
            Map<String, Registration> named = registrations.get(webView);
            registration = named == null ? null : named.get(jsObjectName);
        }
        if (registration == null || !registration.allowedOrigins.contains(origin)) return null;
        registration.listener.onPostMessage(webView, new WebMessageCompat(data), Uri.parse(origin), isMainFrame,
                registration.reply);
        return registration.reply;
    }
}
