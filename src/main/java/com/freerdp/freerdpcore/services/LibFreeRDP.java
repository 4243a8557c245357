/*
 * Loads the native FreeRDP libraries and routes per-instance events to Java listeners. A caller
 * gets a handle from freerdp_new, registers a Listener for it with attach and removes it with
 * detach. The private static On* methods take such a handle, look up its listener and forward
 * connection states, size changes, redraw regions, credential and certificate requests, and
 * clipboard events. With no listener attached, void events are dropped, boolean requests answer
 * false and certificate checks answer 0.
 */
package com.freerdp.freerdpcore.services;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.concurrent.ConcurrentHashMap;

public final class LibFreeRDP {
    public interface Listener {
        void state(String event);
        void resize(int width, int height);
        void update(int x, int y, int width, int height);
        boolean authenticate(StringBuilder username, StringBuilder password, StringBuilder domain);
        int certificate(String host, long port, String commonName, String fingerprint, boolean changed);
        /**
         * Defaults let listeners that do not handle clipboard events omit these methods.
         */
        default void clipboard(String text) {}
        default void clipboardFormatListResponse(boolean accepted) {}
    }

    /**
     * Maps each native instance handle to its listener; attaching again for the same handle
     * replaces the earlier listener.
     */
    private static final ConcurrentHashMap<Long, Listener> listeners = new ConcurrentHashMap<>();
    /**
     * Holds the link error's message if any library failed to load, and null when all loaded; the
     * class still initialises either way, so callers can check it before calling native methods.
     */
    public static final String loadError;

    static {
        String error = null;
        try {
            System.loadLibrary("freerdp-android");
            System.loadLibrary("freerdp-client3");
            System.loadLibrary("freerdp3");
            System.loadLibrary("winpr3");
        } catch (UnsatisfiedLinkError e) {
            error = e.getMessage();
        }
        loadError = error;
    }

    /**
     * The returned handle is the key passed to the other native methods and to attach and detach.
     */
    public static native long freerdp_new(Context context);
    public static native void freerdp_join_and_free(long instance);
    public static native boolean freerdp_parse_arguments(long instance, String[] arguments);
    public static native boolean freerdp_connect(long instance);
    public static native boolean freerdp_disconnect(long instance);
    public static native boolean freerdp_set_display_visible(long instance, boolean visible);
    public static native boolean freerdp_send_cursor_event(long instance, int x, int y, int flags);
    public static native boolean freerdp_send_key_event(long instance, int scancode, boolean pressed);
    public static native boolean freerdp_send_unicodekey_event(long instance, int codepoint, boolean pressed);
    public static native boolean freerdp_update_graphics(long instance, Bitmap bitmap, int x, int y, int width, int height);
    public static native boolean freerdp_send_clipboard_data(long instance, String text);
    public static native String freerdp_get_version();
    public static native String freerdp_get_last_error_string(long instance);

    public static void attach(long instance, Listener listener) { listeners.put(instance, listener); }
    public static void detach(long instance) { listeners.remove(instance); }

    /**
     * Shared by the five connection-state callbacks below, each of which passes a fixed event name
     * such as connected or failed.
     */
    private static void state(long instance, String value) {
        Listener listener = listeners.get(instance);
        if (listener != null) listener.state(value);
    }

    private static void OnPreConnect(long instance) { state(instance, "connecting"); }
    private static void OnConnectionSuccess(long instance) { state(instance, "connected"); }
    private static void OnConnectionFailure(long instance) { state(instance, "failed"); }
    private static void OnDisconnecting(long instance) { state(instance, "disconnecting"); }
    private static void OnDisconnected(long instance) { state(instance, "disconnected"); }

    /**
     * A settings change is forwarded as a resize; bits per pixel never reaches the listener.
     */
    private static void OnSettingsChanged(long instance, int width, int height, int bitsPerPixel) {
        OnGraphicsResize(instance, width, height, bitsPerPixel);
    }

    private static void OnGraphicsResize(long instance, int width, int height, int bitsPerPixel) {
        Listener listener = listeners.get(instance);
        if (listener != null) listener.resize(width, height);
    }

    private static void OnGraphicsUpdate(long instance, int x, int y, int width, int height) {
        Listener listener = listeners.get(instance);
        if (listener != null) listener.update(x, y, width, height);
    }

    /**
     * Credentials go into the StringBuilders the listener fills in; without a listener the request
     * is declined.
     */
    private static boolean OnAuthenticate(long instance, StringBuilder username, StringBuilder password, StringBuilder domain) {
        Listener listener = listeners.get(instance);
        return listener != null && listener.authenticate(username, password, domain);
    }

    /**
     * The listener's third argument receives the subject string, not commonName, and issuer and
     * flags are not forwarded; changed is false for a first-time certificate.
     */
    private static int OnVerifyCertificateEx(long instance, String host, long port, String commonName, String subject,
            String issuer, String fingerprint, long flags) {
        Listener listener = listeners.get(instance);
        return listener == null ? 0 : listener.certificate(host, port, subject, fingerprint, false);
    }

    /**
     * Same mapping as the first-time check but with changed set to true; the old subject, issuer
     * and fingerprint are not passed on.
     */
    private static int OnVerifyChangedCertificateEx(long instance, String host, long port, String commonName, String subject,
            String issuer, String fingerprint, String oldSubject, String oldIssuer, String oldFingerprint, long flags) {
        Listener listener = listeners.get(instance);
        return listener == null ? 0 : listener.certificate(host, port, subject, fingerprint, true);
    }

    /**
     * Null clipboard text is never forwarded, so listeners receive only non-null strings.
     */
    private static void OnRemoteClipboardChanged(long instance, String value) {
        Listener listener = listeners.get(instance);
        if (listener != null && value != null) listener.clipboard(value);
    }

    private static void OnClipboardFormatListResponse(long instance, boolean accepted) {
        Listener listener = listeners.get(instance);
        if (listener != null) listener.clipboardFormatListResponse(accepted);
    }

    /**
     * Reports every experimental feature as unsupported.
     */
    private static boolean OnExperimentalFeature(long instance, int feature) { return false; }

    /**
     * Gateway credentials are always declined without consulting the listener.
     */
    private static boolean OnGatewayAuthenticate(long instance, StringBuilder username, StringBuilder password, StringBuilder domain) {
        return false;
    }

    /**
     * Pointer, clipboard image and RAIL window events are accepted and ignored.
     */
    private static void OnPointerSetNull(long instance) {}
    private static void OnPointerSetDefault(long instance) {}
    private static void OnPointerSet(long instance, int[] data, int x, int y, int width, int height) {}
    private static void OnRemoteClipboardImageChanged(long instance, byte[] png) {}
    private static void OnRailMonitoredDesktop(long instance, long[] windowIds, long groupId) {}
    private static void OnRailSessionEnd(long instance) {}
    private static void OnRailWindowDestroy(long instance, long windowId) {}
    private static void OnRailWindowHide(long instance, long windowId) {}
    private static void OnRailWindowMove(long instance, long windowId, int x, int y, int width, int height) {}
    private static void OnRailWindowUpdate(long instance, long windowId, int width, int height, int[] data) {}
}
