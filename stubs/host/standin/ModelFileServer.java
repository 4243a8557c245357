package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the model file host, which can't be reached here: serves the files of a folder on
 * 127.0.0.1 (an ephemeral port) at their path below it, so "/name/resolve/rev/file" is
 * folder/name/resolve/rev/file. A "Range: bytes=N-" request gets 206 with Content-Range and the
 * bytes from N, unless ignoreRange is set, when it gets the whole file with 200 like a server
 * without range support. Each request's Range header (or null) is recorded in ranges.
 */
public final class ModelFileServer implements AutoCloseable {
    public final List<String> ranges = new CopyOnWriteArrayList<>();
    public volatile boolean ignoreRange;
    private final HttpServer server;

    public ModelFileServer(File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            File file = new File(folder, exchange.getRequestURI().getPath());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            long length = file.length();
            boolean partial = range != null && !ignoreRange;
            long start = partial ? Long.parseLong(range.substring("bytes=".length(), range.indexOf('-'))) : 0;
            if (partial) {
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
            }
            exchange.sendResponseHeaders(partial ? 206 : 200, length - start);
            try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
                in.seek(start);
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
            } catch (IOException ignored) {
                // The client hung up (a cancelled download).
            }
            exchange.close();
        });
        server.start();
    }

    /** The base URL for the `speech` preference `model_base_url`. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
