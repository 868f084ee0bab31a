/*
 * Stand-in for the game's download server: a plain file server that serves one folder on a
 * loopback port. "Range: bytes=N-" is answered by 206 with Content-Range; a missing file is 404.
 * Run: java stubs/fileserver/FileServer.java <folder> <port>
 */
package fileserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public class FileServer {
    public static void main(String[] args) throws IOException {
        start(new File(args[0]), Integer.parseInt(args[1]));
    }

    /** Serves the folder on 127.0.0.1 at the port until the returned server is stopped. */
    public static HttpServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            String range = exchange.getRequestHeaders().getFirst("Range");
            long length = file.length();
            long from = 0;
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                if (range != null) {
                    from = Long.parseLong(range.substring(6, range.indexOf('-')));
                    exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
                }
                exchange.sendResponseHeaders(range != null ? 206 : 200, length - from);
                try (InputStream input = new FileInputStream(file); OutputStream output = exchange.getResponseBody()) {
                    input.skip(from);
                    input.transferTo(output);
                }
            }
            exchange.close();
        });
        // A client may leave a body unread, so each exchange gets its own thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }
}
