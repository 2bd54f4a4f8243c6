// Stand-in for the update and feedback server, which can't be had: a small HTTP server on this
// machine. GET /app/<name> answers with the file <name> of the folder it is given (the update info,
// the package); POST /app/feedback keeps each report it receives as feedback-<n>.json in that folder
// and answers {"result":0,"id":n}. Run: java standin.server.UpdateFeedbackServer <folder> <port>.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UpdateFeedbackServer {

    private final File folder;
    private final HttpServer server;
    private int reports;

    public UpdateFeedbackServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/app/", this::handle);
        server.start();
    }

    /** The URL of a path on this server, e.g. url("/app/update_info"). */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The reports received so far, oldest first. */
    public synchronized File[] reports() {
        File[] files = new File[reports];
        for (int i = 0; i < reports; i++) {
            files[i] = new File(folder, "feedback-" + (i + 1) + ".json");
        }
        return files;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/app/".length());
        byte[] body;
        int status = 200;
        if ("POST".equals(exchange.getRequestMethod()) && "feedback".equals(name)) {
            int id;
            try (InputStream in = exchange.getRequestBody()) {
                byte[] report = in.readAllBytes();
                synchronized (this) {
                    id = ++reports;
                    Files.write(new File(folder, "feedback-" + id + ".json").toPath(), report);
                }
            }
            body = ("{\"result\":0,\"id\":" + id + "}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        } else {
            File file = new File(folder, name);
            if ("GET".equals(exchange.getRequestMethod()) && !name.contains("/") && file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            } else {
                status = 404;
                body = new byte[0];
            }
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        UpdateFeedbackServer server = new UpdateFeedbackServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("serving " + args[0] + " at " + server.url("/app/"));
    }
}
