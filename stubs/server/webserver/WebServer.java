// Stand-in for the shop's web server, www.pricebook.example: a plain static file server on loopback for the files
// under stubs/www, by their URL paths. The app keeps its fixed URLs: the JVM's http.proxyHost and http.proxyPort
// point them here. By hand, from the project root: java stubs/server/webserver/WebServer.java [port] [folder]
package webserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class WebServer {

    /**
     * Serve the files under a folder on loopback
     *
     * @param _port port, or 0 for any free one
     * @param _root folder whose files are served by their paths
     */
    public static HttpServer start(int _port, Path _root) throws IOException {
        Path root = _root.toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), _port), 0);
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (file.startsWith(root) && Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path root = Paths.get(args.length > 1 ? args[1] : "stubs/www");
        start(port, root);
        System.out.println("serving " + root.toAbsolutePath() + " on " + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port);
    }
}
