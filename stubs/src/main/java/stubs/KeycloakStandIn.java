package stubs;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plain stand-in for the Keycloak sign-in service of LHIA: /token issues an access and a refresh
 * token for the password grant, /logout ends the session of a refresh token. It checks no
 * password.
 */
final class KeycloakStandIn {

    /** refresh token -> access token of the open sessions. */
    private static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();

    static boolean isSignedIn(String accessToken) {
        return SESSIONS.containsValue(accessToken);
    }

    static void start(int port) throws Exception {
        Http.serve("keycloak", port, (exchange, body) -> {
            Map<String, String> form = Http.form(body);
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/token")) {
                if (!"password".equals(form.get("grant_type")) || form.get("username") == null) {
                    return new Http.Reply(400, Map.of("error", "unsupported_grant_type"));
                }
                String access = UUID.randomUUID().toString();
                String refresh = UUID.randomUUID().toString();
                SESSIONS.put(refresh, access);
                return Http.Reply.ok(Map.of("access_token", access, "refresh_token", refresh,
                        "token_type", "Bearer", "expires_in", 300));
            }
            if (path.endsWith("/logout")) {
                String refresh = form.get("refresh_token");
                if (refresh == null || SESSIONS.remove(refresh) == null) {
                    return new Http.Reply(400, Map.of("error", "invalid_grant"));
                }
                return new Http.Reply(204, null);
            }
            return Http.Reply.error(404, "Unknown endpoint");
        });
    }

    private KeycloakStandIn() {
    }
}
