package stubs;

import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Botpress webhooks (WhatsApp and web channels): takes a JSON event and answers
 * that it was received, with an id; a body that is not a JSON object is refused.
 */
final class BotpressStandIn {

    static void start(int port) throws Exception {
        Http.serve("botpress", port, (exchange, body) -> {
            if (!Http.json(body).isObject()) {
                return Http.Reply.error(400, "The event must be a JSON object");
            }
            String channel = exchange.getRequestURI().getPath().endsWith("/web") ? "web" : "whatsapp";
            return Http.Reply.ok(Map.of("status", "received", "channel", channel, "id", UUID.randomUUID().toString()));
        });
    }

    private BotpressStandIn() {
    }
}
