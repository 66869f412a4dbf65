package stubs;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the WhatsApp Cloud API (Graph API): sends messages, refusing templates the account
 * does not have, lists the account's templates (templates.json), answers media download URLs and
 * counts the conversations it carried for conversation_analytics, per day and category.
 */
final class WhatsAppStandIn {

    private static final List<String> TYPES = List.of("text", "image", "video", "document", "audio", "interactive",
            "template");
    private static final Pattern RANGE = Pattern.compile("start\\((\\d+)\\)\\.end\\((\\d+)\\)");

    /** What was carried: epoch second and category. */
    private record Carried(long at, String category) {
    }

    private static final List<Carried> CARRIED = new CopyOnWriteArrayList<>();

    static void start(int port) throws Exception {
        JsonNode templates = Http.resource("templates.json");
        Http.serve("whatsapp", port, (exchange, body) -> {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = Http.form(exchange.getRequestURI().getRawQuery());
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            // Any token that starts with "Bearer " is accepted here, while the real Graph API
            // validates the access token and rejects unknown or expired ones.
            if (authorization == null || !authorization.startsWith("Bearer ")) {
                return Http.Reply.error(401, "Missing access token");
            }
            if (path.endsWith("/messages")) {
                return send(Http.json(body), templates);
            }
            if (path.endsWith("/message_templates")) {
                return Http.Reply.ok(templates);
            }
            if (query.containsKey("fields")) {
                return analytics(query.get("fields"));
            }
            String mediaId = path.substring(path.lastIndexOf('/') + 1);
            return Http.Reply.ok(Map.of("url", "http://127.0.0.1:" + port + "/media/" + mediaId + ".bin",
                    "mime_type", "application/octet-stream", "id", mediaId, "messaging_product", "whatsapp"));
        });
    }

    private static Http.Reply send(JsonNode message, JsonNode templates) {
        if ("read".equals(message.path("status").asText())) {
            return Http.Reply.ok(Map.of("success", true));
        }
        String type = message.path("type").asText();
        String to = message.path("to").asText();
        if (to.isEmpty() || !TYPES.contains(type) || message.path(type).isMissingNode()) {
            return Http.Reply.error(400, "(#100) Invalid parameter");
        }
        String category = "SERVICE";
        if (type.equals("template")) {
            String name = message.path("template").path("name").asText();
            JsonNode template = null;
            // Templates are matched by name alone, ignoring the requested language and parameters,
            // which the real API also checks.
            for (JsonNode candidate : templates.path("data")) {
                if (candidate.path("name").asText().equals(name)) {
                    template = candidate;
                }
            }
            if (template == null) {
                return Http.Reply.error(404, "(#132001) Template name does not exist in the translation");
            }
            category = template.path("category").asText();
        }
        // Each accepted message is counted as its own conversation, whereas the real analytics
        // count a conversation once per 24-hour window however many messages it holds.
        CARRIED.add(new Carried(Instant.now().getEpochSecond(), category));
        return Http.Reply.ok(Map.of("messaging_product", "whatsapp",
                "contacts", List.of(Map.of("input", to, "wa_id", to)),
                "messages", List.of(Map.of("id", "wamid." + UUID.randomUUID()))));
    }

    private static Http.Reply analytics(String fields) {
        Matcher range = RANGE.matcher(fields);
        if (!range.find()) {
            return Http.Reply.error(400, "conversation_analytics needs start and end");
        }
        long start = Long.parseLong(range.group(1));
        long end = Long.parseLong(range.group(2));
        // day start (epoch second) -> category -> count
        Map<Long, Map<String, Integer>> days = new TreeMap<>();
        for (Carried carried : CARRIED) {
            if (carried.at() >= start && carried.at() < end) {
                long day = Instant.ofEpochSecond(carried.at()).atOffset(ZoneOffset.UTC).toLocalDate()
                        .atStartOfDay().toEpochSecond(ZoneOffset.UTC);
                days.computeIfAbsent(day, d -> new TreeMap<>()).merge(carried.category(), 1, Integer::sum);
            }
        }
        List<Map<String, Object>> points = new ArrayList<>();
        days.forEach((day, categories) -> categories.forEach((category, count) -> points.add(Map.of(
                "start", day, "end", day + 86400, "conversation", count, "conversation_category", category))));
        return Http.Reply.ok(Map.of("conversation_analytics", Map.of("data", List.of(Map.of("data_points", points))),
                "id", "200000000000001"));
    }

    private WhatsAppStandIn() {
    }
}
