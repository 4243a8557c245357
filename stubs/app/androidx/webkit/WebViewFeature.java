package androidx.webkit;

/**
 * Stand-in for androidx.webkit's WebViewFeature (androidx.webkit is not on Maven Central). Every
 * feature the app asks about is served by the stand-in WebViewCompat, so each is supported.
 */
public final class WebViewFeature {
    public static final String WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER";

    private WebViewFeature() {}

    public static boolean isFeatureSupported(String feature) {
        return WEB_MESSAGE_LISTENER.equals(feature);
    }
}
