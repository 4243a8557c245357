package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.BreakIterator;
import java.text.Normalizer;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Zhipu chat-completions API that the AI rewrite of remote voice input posts to
 * (RdpVoiceInput.polish; the `voice` prefs `polish_url` points it here). It serves on 127.0.0.1 at
 * an ephemeral port, refuses a request without a Bearer key (401), and answers with the request's
 * user message minus the filler words of RdpVoiceFidelity's list, finish_reason "stop", in the
 * shape polish reads. It keeps the last request body and key for the test to check.
 */
public final class ZhipuChatServer {
    // RdpVoiceFidelity's filler words of every language together: the request does not name its
    // language, and each word is a filler in the language it belongs to.
    private static final Set<String> FILLERS = Set.of(
            "嗯", "嗯嗯", "呃", "呃呃", "额", "um", "uh", "erm", "hmm", "eh", "em", "mmm", "hum", "ahn",
            "ãh", "えー", "ええと", "えっと", "э", "эм", "мм", "euh", "heu", "äh", "ähm", "hm");
    private static final Pattern NUMBER = Pattern.compile("\\d+");

    private final HttpServer server;
    /** The body and Bearer key of the last request, null before any. */
    public volatile String lastBody;
    public volatile String lastKey;
    /** When set, the answer's first number is raised by one, as a rewrite that changes a fact. */
    public volatile boolean changeNumber;

    private ZhipuChatServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/paas/v4/chat/completions", exchange -> {
            try {
                answer(exchange);
            } catch (JSONException malformed) {
                // org.json's exception is checked on Android: a body that is not the chat
                // request's JSON gets 400, as from the real API.
                reply(exchange, 400, "{}");
            }
        });
        server.start();
    }

    public static ZhipuChatServer start() throws IOException {
        return new ZhipuChatServer();
    }

    /** The address to store in the `voice` prefs as `polish_url`. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/paas/v4/chat/completions";
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException, JSONException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        lastBody = body;
        lastKey = authorization != null && authorization.startsWith("Bearer ")
                ? authorization.substring(7).trim() : null;
        if (lastKey == null || lastKey.isEmpty()) {
            reply(exchange, 401, new JSONObject().put("error",
                    new JSONObject().put("message", "missing API key")).toString());
            return;
        }
        JSONArray messages = new JSONObject(body).getJSONArray("messages");
        String user = "";
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if (message.getString("role").equals("user")) user = message.getString("content");
        }
        String content = withoutFillers(user);
        if (changeNumber) {
            Matcher number = NUMBER.matcher(content);
            if (number.find()) {
                content = content.substring(0, number.start())
                        + (Long.parseLong(number.group()) + 1) + content.substring(number.end());
            }
        }
        JSONObject choice = new JSONObject()
                .put("index", 0)
                .put("finish_reason", "stop")
                .put("message", new JSONObject().put("role", "assistant").put("content", content));
        reply(exchange, 200, new JSONObject().put("choices", new JSONArray().put(choice)).toString());
    }

    // Words are cut as RdpVoiceFidelity cuts them (java.text.BreakIterator); a filler goes with
    // the spaces and commas after it, so "um, I think" becomes "I think".
    private static String withoutFillers(String text) {
        BreakIterator words = BreakIterator.getWordInstance(Locale.ROOT);
        words.setText(text);
        StringBuilder out = new StringBuilder();
        boolean afterFiller = false;
        for (int start = words.first(), end = words.next(); end != BreakIterator.DONE;
                start = end, end = words.next()) {
            String word = text.substring(start, end);
            String key = Normalizer.normalize(word, Normalizer.Form.NFC).toLowerCase(Locale.ROOT);
            if (FILLERS.contains(key)) {
                afterFiller = true;
            } else if (!(afterFiller && word.matches("[\\s,，、]+"))) {
                afterFiller = false;
                out.append(word);
            }
        }
        return out.toString().trim();
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
