package stubs;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-ins for the two advisor platforms: LhiaFlow (a message with its callbackId in the body)
 * and ThinkAgent (a message posted to /api/channels/{callbackId}/messages). Each takes the message
 * for its channel and answers a new id; a message with no channel or no conversation is refused.
 */
final class AdvisorStandIn {

    private static final Pattern CHANNEL = Pattern.compile("/api/channels/([^/]+)/messages");

    static void start(int lhiaFlowPort, int thinkAgentPort) throws Exception {
        Http.serve("lhiaflow", lhiaFlowPort, (exchange, body) -> {
            JsonNode message = Http.json(body);
            return accept(message.path("callbackId").asText(), message.path("conversationChatId").asText());
        });
        Http.serve("thinkagent", thinkAgentPort, (exchange, body) -> {
            Matcher channel = CHANNEL.matcher(exchange.getRequestURI().getPath());
            return accept(channel.matches() ? channel.group(1) : "", Http.json(body).path("id").asText());
        });
    }

    private static Http.Reply accept(String channel, String conversation) {
        if (channel.isEmpty() || conversation.isEmpty()) {
            return Http.Reply.error(400, "A message needs a channel and a conversation");
        }
        return Http.Reply.ok(Map.of("id", UUID.randomUUID().toString(), "channel", channel,
                "conversation", conversation));
    }

    private AdvisorStandIn() {
    }
}
