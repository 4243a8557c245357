package com.freerdp.freerdpcore.services;

import android.content.Context;
import android.graphics.Bitmap;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the native RDP engine and the remote PC behind LibFreeRDP: a Robolectric shadow
 * of its native methods and static initializer (nothing is loaded, so loadError stays null). It
 * reaches the app only through LibFreeRDP's own private static callbacks. The PC has a password
 * and a certificate fingerprint (settings a run or test sets), a plain desktop with the pointer
 * drawn, one text field that key events edit, and a clipboard.
 */
@Implements(LibFreeRDP.class)
public class ShadowLibFreeRDP {
    public static final int DESKTOP = 0xFF1E5A96;
    public static final int POINTER = 0xFFFFFFFF;

    // This shadow is in an instrumented package, so it may not have a static initializer of its
    // own: reset() sets every field below, and a run or test calls it before starting the app.
    // Settings of the stand-in PC.
    public static volatile String pcPassword;
    public static volatile String fingerprint;
    // While set, the link to the PC is down before the engine has noticed: nothing sent arrives,
    // so every input call fails, and no callback tells the app.
    public static volatile boolean linkDown;
    // What a run or test reads: the PC's text field and clipboard, the pointer log ("left down
    // 120,80"), the last parsed arguments and whether the app shows the display.
    public static StringBuffer textField;
    public static volatile String pcClipboard;
    public static List<String> pointerLog;
    public static volatile String[] lastArguments;
    public static volatile boolean displayVisible;

    private static Set<String> trusted;
    private static Map<Long, Session> sessions;
    // Handles keep counting across resets, so a listener left attached from before never gets new events.
    private static long lastHandle;

    private static class Session {
        String host = "", user = "", password, domain = "", error = "";
        int width = 1024, height = 768, bitsPerPixel = 32, pointerX, pointerY;
        volatile boolean connected, ctrl;
        Thread thread;
    }

    /** Back to a fresh PC: password "secret", an untrusted fingerprint, empty field and logs. */
    public static void reset() {
        pcPassword = "secret";
        fingerprint = "5E:11:07:AA:42:9C:0D:31";
        linkDown = false;
        textField = new StringBuffer();
        pcClipboard = "";
        pointerLog = new CopyOnWriteArrayList<>();
        lastArguments = null;
        displayVisible = true;
        trusted = ConcurrentHashMap.newKeySet();
        sessions = new ConcurrentHashMap<>();
    }

    // In place of loading the libraries: only the listener map is made, so loadError stays null.
    @Implementation
    protected static void __staticInitializer__() {
        ReflectionHelpers.setStaticField(LibFreeRDP.class, "listeners", new ConcurrentHashMap<Long, LibFreeRDP.Listener>());
    }

    @Implementation
    protected static synchronized long freerdp_new(Context context) {
        long instance = ++lastHandle;
        sessions.put(instance, new Session());
        return instance;
    }

    @Implementation
    protected static boolean freerdp_parse_arguments(long instance, String[] arguments) {
        Session session = sessions.get(instance);
        lastArguments = arguments.clone();
        // The first element is the program name.
        for (int i = 1; i < arguments.length; i++) {
            String argument = arguments[i];
            String value = argument.substring(argument.indexOf(':') + 1);
            if (argument.startsWith("/v:")) session.host = value;
            else if (argument.startsWith("/u:")) session.user = value;
            else if (argument.startsWith("/p:")) session.password = value;
            else if (argument.startsWith("/d:")) session.domain = value;
            else if (argument.startsWith("/size:")) {
                String[] size = value.split("x");
                session.width = Integer.parseInt(size[0]);
                session.height = Integer.parseInt(size[1]);
            } else if (argument.startsWith("/bpp:")) session.bitsPerPixel = Integer.parseInt(value);
            else return false;
        }
        return !session.host.isEmpty();
    }

    @Implementation
    protected static boolean freerdp_connect(long instance) {
        Session session = sessions.get(instance);
        session.thread = new Thread(() -> connect(instance, session), "rdp-stand-in");
        session.thread.setDaemon(true);
        session.thread.start();
        return true;
    }

    private static void connect(long instance, Session session) {
        call("OnPreConnect", instance);
        if (session.password == null) {
            StringBuilder user = new StringBuilder(session.user);
            StringBuilder password = new StringBuilder();
            StringBuilder domain = new StringBuilder(session.domain);
            if (!(Boolean) call("OnAuthenticate", instance, user, password, domain)) {
                fail(instance, session, "ERRCONNECT_CONNECT_CANCELLED: the logon was cancelled");
                return;
            }
            session.password = password.toString();
        }
        if (!session.password.equals(pcPassword)) {
            fail(instance, session, "ERRCONNECT_LOGON_FAILURE: the user name or password is incorrect");
            return;
        }
        String offered = fingerprint;
        if (!trusted.contains(offered)) {
            int answer = (Integer) call("OnVerifyCertificateEx", instance, session.host, 3389L, session.host,
                    "CN=" + session.host, "CN=" + session.host, offered, 0L);
            if (answer == 0) {
                fail(instance, session, "ERRCONNECT_TLS_CONNECT_FAILED: the certificate was not accepted");
                return;
            }
            if (answer == 1) trusted.add(offered);
        }
        session.connected = true;
        call("OnConnectionSuccess", instance);
        call("OnGraphicsResize", instance, session.width, session.height, session.bitsPerPixel);
        call("OnGraphicsUpdate", instance, 0, 0, session.width, session.height);
    }

    private static void fail(long instance, Session session, String error) {
        session.error = error;
        call("OnConnectionFailure", instance);
    }

    @Implementation
    protected static String freerdp_get_last_error_string(long instance) {
        return sessions.get(instance).error;
    }

    @Implementation
    protected static boolean freerdp_update_graphics(long instance, Bitmap bitmap, int x, int y, int width, int height) {
        Session session = sessions.get(instance);
        int[] pixels = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                // The pointer is a 5x5 square around its position.
                boolean pointer = Math.abs(x + column - session.pointerX) <= 2 && Math.abs(y + row - session.pointerY) <= 2;
                pixels[row * width + column] = pointer ? POINTER : DESKTOP;
            }
        }
        bitmap.setPixels(pixels, 0, width, x, y, width, height);
        return true;
    }

    @Implementation
    protected static boolean freerdp_set_display_visible(long instance, boolean visible) {
        displayVisible = visible;
        return true;
    }

    @Implementation
    protected static boolean freerdp_send_cursor_event(long instance, int x, int y, int flags) {
        Session session = sessions.get(instance);
        if (session == null || !session.connected || linkDown) return false;
        String button = (flags & 0x1000) != 0 ? "left" : (flags & 0x2000) != 0 ? "right" : null;
        pointerLog.add((button == null ? "move" : button + ((flags & 0x8000) != 0 ? " down" : " up")) + " " + x + "," + y);
        // The PC moves its pointer and sends the redrawn screen.
        session.pointerX = x;
        session.pointerY = y;
        call("OnGraphicsUpdate", instance, 0, 0, session.width, session.height);
        return true;
    }

    @Implementation
    protected static boolean freerdp_send_unicodekey_event(long instance, int codepoint, boolean pressed) {
        Session session = sessions.get(instance);
        if (session == null || !session.connected || linkDown) return false;
        if (pressed) textField.appendCodePoint(codepoint);
        return true;
    }

    @Implementation
    protected static boolean freerdp_send_key_event(long instance, int scancode, boolean pressed) {
        Session session = sessions.get(instance);
        if (session == null || !session.connected || linkDown) return false;
        if (scancode == 0x1D) session.ctrl = pressed;
        if (!pressed) return true;
        if (scancode == 0x0E && textField.length() > 0) {
            textField.setLength(textField.offsetByCodePoints(textField.length(), -1));
        } else if (scancode == 0x1C) {
            textField.append('\n');
        } else if (scancode == 0x2E && session.ctrl) {
            // Ctrl+C copies the field and the PC announces its new clipboard.
            pcClipboard = textField.toString();
            call("OnRemoteClipboardChanged", instance, pcClipboard);
        }
        return true;
    }

    @Implementation
    protected static boolean freerdp_send_clipboard_data(long instance, String text) {
        Session session = sessions.get(instance);
        if (session == null || !session.connected || linkDown) return false;
        pcClipboard = text;
        call("OnClipboardFormatListResponse", instance, true);
        return true;
    }

    @Implementation
    protected static boolean freerdp_disconnect(long instance) {
        Session session = sessions.get(instance);
        if (session == null || !session.connected) return false;
        call("OnDisconnecting", instance);
        session.connected = false;
        call("OnDisconnected", instance);
        return true;
    }

    @Implementation
    protected static void freerdp_join_and_free(long instance) {
        Session session = sessions.remove(instance);
        if (session == null || session.thread == null) return;
        try {
            session.thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Sessions the engine still holds (made by freerdp_new, not yet freed). */
    public static int openSessions() {
        return sessions.size();
    }

    private static Object call(String name, Object... arguments) {
        for (Method method : LibFreeRDP.class.getDeclaredMethods()) {
            if (!method.getName().equals(name)) continue;
            method.setAccessible(true);
            try {
                return method.invoke(null, arguments);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException(e.getCause());
            }
        }
        throw new IllegalStateException("no callback " + name);
    }
}
