package stubs;

import java.util.Map;

/**
 * Stand-in for the credit service: answers the link of the credit form for the flow token of a
 * WhatsApp Flow reply; a request without a flow token is refused.
 */
final class CreditStandIn {

    static void start(int port) throws Exception {
        Http.serve("credit", port, (exchange, body) -> {
            String flowToken = Http.json(body).path("flowToken").asText();
            if (flowToken.isEmpty()) {
                return Http.Reply.error(400, "flowToken is required");
            }
            return Http.Reply.ok(Map.of("flowToken", flowToken,
                    "link", "http://127.0.0.1:" + port + "/credit-form/" + flowToken));
        });
    }

    private CreditStandIn() {
    }
}
