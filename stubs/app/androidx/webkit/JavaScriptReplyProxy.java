package androidx.webkit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for androidx.webkit's JavaScriptReplyProxy. What the app posts back is kept in order so
 * the page's side can read it.
 */
public class JavaScriptReplyProxy {
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    public void postMessage(String message) {
        messages.add(message);
    }

    /** The page's side: every reply posted to this frame so far. */
    public List<String> getMessages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }
}
