// Stand-in for the site that post links point to, which can't be reached here: an HTTP server on
// this machine's loopback, given a folder of videos. For any page path, its last segment names the
// post: the page holds, as the app reads it, the address of /video/<post>.mp4 on this server, which
// serves that file's bytes. A post whose video is not in the folder gets 404.
// Start: java -cp target/test-classes postserver.PostPageServer <port> <folder>
package postserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class PostPageServer {
    private final HttpServer server;

    public PostPageServer(int port, final File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                String post = path.substring(path.lastIndexOf('/') + 1).replaceAll("\\.mp4$", "");
                File video = new File(folder, post + ".mp4");
                byte[] body;
                if (!video.isFile()) {
                    body = new byte[0];
                    exchange.sendResponseHeaders(404, -1);
                } else if (path.startsWith("/video/")) {
                    body = Files.readAllBytes(video.toPath());
                    exchange.getResponseHeaders().set("Content-Type", "video/mp4");
                    exchange.sendResponseHeaders(200, body.length);
                } else {
                    body = page(post, "http://" + exchange.getRequestHeaders().getFirst("Host")
                            + "/video/" + post + ".mp4");
                    exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                    exchange.sendResponseHeaders(200, body.length);
                }
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    /** The video's meta tag is the head's child node 22, where the app looks for it. */
    private static byte[] page(String post, String videoUrl) {
        StringBuilder html = new StringBuilder("<html><head><title>Post ").append(post).append("</title>");
        for (int i = 1; i < 22; i++) {
            html.append("<meta name=\"post-").append(i).append("\" content=\"").append(post).append("\">");
        }
        html.append("<meta property=\"og:video\" content=\"").append(videoUrl).append("\">");
        html.append("</head><body>Post ").append(post).append("</body></html>");
        return html.toString().getBytes(StandardCharsets.UTF_8);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        PostPageServer server = new PostPageServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Serving posts of " + args[1] + " at http://127.0.0.1:" + server.port() + "/");
    }
}
