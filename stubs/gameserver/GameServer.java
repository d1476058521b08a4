// Stand-in for the game's own server (not to be had here): an HTTP server on the loopback address
// answering the token URL, GET /api/work/android360/token/?token=T, with {"content":{"openid":...}},
// the openid worked out from T; no token, 400. Alone: java -cp target/classes gameserver.GameServer PORT
package gameserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GameServer {
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/work/android360/token/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String token = query != null && query.startsWith("token=") ? query.substring("token=".length()) : "";
            String openid = UUID.nameUUIDFromBytes(token.getBytes(StandardCharsets.UTF_8)).toString();
            byte[] body = (token.isEmpty() ? "no token" : "{\"content\":{\"openid\":\"" + openid + "\"}}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(token.isEmpty() ? 400 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("game server on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
