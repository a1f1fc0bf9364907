package com.ralrovik.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for an OAuth 1.0a sign-in service (replaces the geocaching.com mobile OAuth page and the
 * opencaching.de OKAPI services/oauth/*). It tells the three steps apart by their parameters, so one
 * URL or three may point at it:
 * request token (oauth_consumer_key, no oauth_token) hands out a request token for the given
 * oauth_callback; the authorize page (oauth_token only, the user's browser) signs in at once, asking
 * and checking no credentials, and redirects to the callback with oauth_token and oauth_verifier;
 * access token (oauth_token + oauth_verifier) swaps them for an access token and secret, which
 * {@link #isAccessToken(String)} then knows. Signatures are not checked.
 */
public class OAuth1SignInStub implements HttpHandler {
    /** request token -> {secret, callback, verifier} */
    private final Map<String, String[]> requestTokens = new ConcurrentHashMap<>();
    /** access token -> secret */
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();

    /** @return true for an access token this sign-in handed out */
    public boolean isAccessToken(String token) {
        return token != null && accessTokens.containsKey(token);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = params(exchange);
        String token = p.get("oauth_token");
        if (p.containsKey("oauth_verifier")) {
            String[] request = token == null ? null : requestTokens.get(token);
            if (request == null || !request[2].equals(p.get("oauth_verifier"))) {
                send(exchange, 401, "oauth_problem=token_rejected");
                return;
            }
            requestTokens.remove(token);
            String access = "at-" + UUID.randomUUID();
            String secret = "as-" + UUID.randomUUID();
            accessTokens.put(access, secret);
            send(exchange, 200, "oauth_token=" + access + "&oauth_token_secret=" + secret);
        } else if (p.containsKey("oauth_consumer_key") && token == null) {
            String request = "rt-" + UUID.randomUUID();
            String secret = "rs-" + UUID.randomUUID();
            requestTokens.put(request, new String[] {secret, p.getOrDefault("oauth_callback", "oob"),
                    "v-" + UUID.randomUUID()});
            send(exchange, 200, "oauth_token=" + request + "&oauth_token_secret=" + secret
                    + "&oauth_callback_confirmed=true");
        } else if (token != null && requestTokens.containsKey(token)) {
            String[] request = requestTokens.get(token);
            String callback = request[1];
            exchange.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?")
                    + "oauth_token=" + URLEncoder.encode(token, StandardCharsets.UTF_8)
                    + "&oauth_verifier=" + URLEncoder.encode(request[2], StandardCharsets.UTF_8));
            send(exchange, 302, "");
        } else {
            send(exchange, 400, "oauth_problem=parameter_absent");
        }
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        StubServer.send(exchange, status, "application/x-www-form-urlencoded",
                text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The parameters of an OAuth request, decoded: the query, a form body and the OAuth
     * Authorization header. Reads the request body.
     */
    public static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> result = StubServer.query(exchange);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String body = new String(StubServer.body(exchange), StandardCharsets.UTF_8);
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("OAuth ")) {
            for (String part : auth.substring(6).split(",")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    String value = part.substring(eq + 1).trim().replaceAll("^\"|\"$", "");
                    result.put(part.substring(0, eq).trim(), URLDecoder.decode(value, StandardCharsets.UTF_8));
                }
            }
        }
        return result;
    }
}
