/*
 * Checks the Bearer token against KeycloakStandIn sessions, then serves two paths. For questionV2,
 * words longer than three letters are matched against product titles and descriptions from
 * products.json; a single match is remembered per user, so a later ADD_PRODUCT activity can add
 * it. For saveActivity, each idPlatform gets an in-memory cart: ADD_CART_ plus a product id adds
 * to it, VER_CARRITO lists it with a BigDecimal total, and COMPRAR or FINALIZAR empties it.
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plain stand-in for the LHIA AI assistant. /marcimex/questionV2 answers from the product list of
 * products.json: the products whose title or description holds a word of the question (one
 * product answers ADD_PRODUCT), else a plain text. /purchase/saveActivity keeps a cart per user:
 * ADD_CART_id or ADD_PRODUCT add to it, VER_CARRITO lists it, COMPRAR and FINALIZAR close it.
 * Both need an access token that the Keycloak stand-in issued.
 */
final class LhiaStandIn {

    private static final Map<String, List<JsonNode>> CARTS = new ConcurrentHashMap<>();
    private static final Map<String, JsonNode> LAST_PRODUCT = new ConcurrentHashMap<>();

    static void start(int port) throws Exception {
        JsonNode products = Http.resource("products.json");
        Http.serve("lhia", port, (exchange, body) -> {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !KeycloakStandIn.isSignedIn(authorization.replace("Bearer ", ""))) {
                return Http.Reply.error(401, "Unauthorized");
            }
            JsonNode request = Http.json(body);
            String user = request.path("idPlatform").asText();
            if (exchange.getRequestURI().getPath().endsWith("/marcimex/questionV2")) {
                return question(products, user, request.path("question").asText());
            }
            if (exchange.getRequestURI().getPath().endsWith("/purchase/saveActivity")) {
                return activity(products, user, request.path("activity").asText());
            }
            return Http.Reply.error(404, "Unknown endpoint");
        });
    }

    private static Http.Reply question(JsonNode products, String user, String question) {
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode product : products) {
            String text = (product.path("titulo").asText() + " " + product.path("descripcion").asText())
                    .toLowerCase(Locale.ROOT);
            for (String word : question.toLowerCase(Locale.ROOT).split("\\W+")) {
                if (word.length() > 3 && text.contains(word)) {
                    found.add(product);
                    break;
                }
            }
        }
        Map<String, Object> answer = new HashMap<>();
        answer.put("listProductVectorial", found);
        if (found.isEmpty()) {
            answer.put("response", "Hola, soy Lhia de Northwind. Cuéntame qué producto buscas: celulares, "
                    + "televisores, refrigeradoras o lavadoras.");
        } else if (found.size() == 1) {
            LAST_PRODUCT.put(user, found.get(0));
            answer.put("response", "ADD_PRODUCT");
        } else {
            answer.put("response", "Encontré " + found.size() + " productos para ti.");
        }
        return Http.Reply.ok(answer);
    }

    private static Http.Reply activity(JsonNode products, String user, String activity) {
        List<JsonNode> cart = CARTS.computeIfAbsent(user, u -> new ArrayList<>());
        JsonNode product = activity.equals("ADD_PRODUCT") ? LAST_PRODUCT.get(user) : null;
        if (activity.startsWith("ADD_CART_")) {
            for (JsonNode candidate : products) {
                if (candidate.path("id").asText().equals(activity.substring("ADD_CART_".length()))) {
                    product = candidate;
                }
            }
        }
        if (product != null) {
            cart.add(product);
            return event(product.path("titulo").asText() + " está en tu carrito de Northwind.", "¿Qué deseas hacer?",
                    List.of("VER_CARRITO", "COMPRAR"));
        }
        BigDecimal total = cart.stream().map(p -> new BigDecimal(p.path("precio").asText()))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        switch (activity) {
            case "VER_CARRITO" -> {
                if (cart.isEmpty()) {
                    return event("Tu carrito está vacío.", null, List.of());
                }
                StringBuilder list = new StringBuilder("Tu carrito:\n");
                cart.forEach(p -> list.append("- ").append(p.path("titulo").asText()).append(": ")
                        .append(p.path("precio").asText()).append("\n"));
                return event(list.append("Total: ").append(total).toString(), "¿Deseas comprar?",
                        List.of("COMPRAR", "FINALIZAR"));
            }
            case "COMPRAR" -> {
                int count = cart.size();
                cart.clear();
                return event("Registramos tu pedido de " + count + " productos por " + total
                        + ". Un asesor de Northwind te contactará para el pago.", "¿Algo más?", List.of("FINALIZAR"));
            }
            case "FINALIZAR" -> {
                cart.clear();
                return event("Gracias por conversar con Lhia de Northwind. ¡Hasta pronto!", null, List.of());
            }
            default -> {
                return Http.Reply.ok(Map.of("success", false, "payload",
                        Map.of("message", "No reconozco la acción " + activity + ".", "hasEvent", false)));
            }
        }
    }

    private static Http.Reply event(String message, String titleEvent, List<String> events) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("message", message);
        payload.put("hasEvent", !events.isEmpty());
        payload.put("titleEvent", titleEvent);
        payload.put("events", events);
        return Http.Reply.ok(Map.of("success", true, "payload", payload));
    }

    private LhiaStandIn() {
    }
}
