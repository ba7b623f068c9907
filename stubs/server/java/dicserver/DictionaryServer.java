/*
 * Stand-in for the dictionary server (BuildConfig.CDN_SERVER_HOST), which can't be reached here: a
 * small HTTP server on 127.0.0.1 that serves the files of a folder, the update information
 * (sysinfo.json) and the language zips it names. The tests that need it start and stop it, and
 * point the keyboard at it with the preference "cdn_server_host".
 */
package dicserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class DictionaryServer implements Closeable {
    private final HttpServer mServer;

    /** Serves the files of this folder, on a free port. */
    public DictionaryServer(final File folder) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(folder, exchange.getRequestURI().getPath().substring(1));
                boolean found = file.isFile();
                byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
                exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        mServer.start();
    }

    /** The address the files are served at, ending in a slash. */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        mServer.stop(0);
    }
}
