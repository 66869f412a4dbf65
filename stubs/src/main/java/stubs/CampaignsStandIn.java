package stubs;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

/**
 * Stand-in for the campaigns API: takes the message statuses of a WhatsApp webhook body and counts
 * them; a missing or wrong X-API-KEY header is refused. The key is the one of
 * application.properties.
 */
final class CampaignsStandIn {

    static final String API_KEY = "local-campaigns-key";

    static void start(int port) throws Exception {
        Http.serve("campaigns", port, (exchange, body) -> {
            if (!API_KEY.equals(exchange.getRequestHeaders().getFirst("X-API-KEY"))) {
                return Http.Reply.error(401, "Invalid API key");
            }
            int statuses = 0;
            for (JsonNode entry : Http.json(body).path("entry")) {
                for (JsonNode change : entry.path("changes")) {
                    statuses += change.path("value").path("statuses").size();
                }
            }
            return Http.Reply.ok(Map.of("received", statuses));
        });
    }

    private CampaignsStandIn() {
    }
}
