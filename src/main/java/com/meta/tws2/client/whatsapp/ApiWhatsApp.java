/*
 * Sends outgoing WhatsApp messages (templates, text, buttons, image, video, document, audio),
 * marks messages as read, fetches templates and media metadata, checks webhook verification, and
 * prices conversation analytics, all as HTTP calls made from the shared WebClient.Builder. Most
 * methods read the bearer token and target URL from Environment properties on every call, so the
 * values are never cached here. The send methods that build their own JSON body pass the API reply
 * through getMessageMetaId, which returns the first message id or a random UUID.
 * getConversationSummary is layered on getConversationAnalytics. No HTTP request is made until the
 * returned Mono is subscribed.
 */
package com.meta.tws2.client.whatsapp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.meta.tws2.client.whatsapp.service.ApiWhatsAppService;
import com.meta.tws2.data.ConversationAnalyticsResponse;
import com.meta.tws2.data.ConversationSummary;
import com.meta.tws2.data.ConversationSummaryResponse;
import com.meta.tws2.data.EventMotoPower;
import com.meta.tws2.data.FileMessageRequestFromHiper;
import com.meta.tws2.data.FileModelWhatsapp;
import com.meta.tws2.data.TemplateMessageRequest;
import com.meta.tws2.data.TextMessageRequest;
import com.meta.tws2.data.templatesMeta.TemplateData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

/**
 * Spring service bean whose three collaborators come in through the constructor and never change
 * afterwards; it keeps no per-request state, so concurrent calls do not interfere.
 */
@Service
public class ApiWhatsApp implements ApiWhatsAppService {

    private static final Logger log = LoggerFactory.getLogger(ApiWhatsApp.class);
    /**
     * Kept as a builder, not a built client: every method calls build() to get a fresh WebClient,
     * so defaults configured on the injected builder apply to each request.
     */
    private final WebClient.Builder webClient;
    private final Environment env;
    /**
     * Used only by getMessageMetaId to parse the API's reply into a tree.
     */
    private final ObjectMapper objectMapper;

    /**
     * Posts the map unchanged as the JSON body and emits the raw reply body. Through retrieve(),
     * 4xx and 5xx replies become WebClientResponseException errors, which doOnError logs and then
     * passes on to the subscriber.
     */
    @Override
    public Mono<String> sendMessageTemplateToWhatsAppAPI(Map<String, Object> payload) {
        String apiToken = env.getProperty("whatsapp.token");
        String WHATSAPP_API_URL = env.getProperty("whatsapp.api.readmessage.url");

        // A null payload throws NullPointerException here, before any Mono is returned.
        log.warn(payload.toString());

        return webClient
                .build()
                .post()
                .uri(WHATSAPP_API_URL)
                .header("Authorization", "Bearer " + apiToken)
                .contentType(MediaType.APPLICATION_JSON)
                .body(BodyInserters.fromValue(payload))
                .retrieve()
                .bodyToMono(String.class)
                .doOnNext(response -> log.info("Message template sent successfully: {}", response))
                .doOnError(e -> log.error("Error sending message template", e));
    }

    /**
     * Same request as the Map variant, but accepts any object Jackson can serialize, such as a
     * typed request class.
     */
    @Override
    public Mono<String> sendMessageTemplateToWhatsAppAPIV2(Object payload) {
        String apiToken = env.getProperty("whatsapp.token");
        String WHATSAPP_API_URL = env.getProperty("whatsapp.api.readmessage.url");

        log.warn(payload.toString());

        return webClient
                .build()
                .post()
                .uri(WHATSAPP_API_URL)
                .header("Authorization", "Bearer " + apiToken)
                .contentType(MediaType.APPLICATION_JSON)
                .body(BodyInserters.fromValue(payload))
                .retrieve()
                .bodyToMono(String.class)
                .doOnNext(response -> log.info("Message template sent successfully: {}", response))
                .doOnError(e -> log.error("Error sending message template", e));
    }

    /**
     * GET needs no content type because there is no body; the reply is handed back as an unparsed
     * JSON string.
     */
    @Override
    public Mono<String> getTemplates(){
        String WHATSAPP_API_TEMPLATE = env.getProperty("whatsapp.api.templates");
        String apiToken = env.getProperty("whatsapp.token");

        return webClient
                .build()
                .get()
                .uri(WHATSAPP_API_TEMPLATE)
                .header("Authorization", "Bearer " + apiToken)
                .retrieve()
                .bodyToMono(String.class)
                .doOnNext(response -> log.info("Call success to templates meta"))
                .doOnError(e -> log.error("Error on get templates from meta", e));
    }

    /**
     * Same call as getTemplates, but Jackson decodes the reply into TemplateData, so a shape
     * mismatch surfaces as an error through the same doOnError.
     */
    @Override
    public Mono<TemplateData> getTemplatesV2(){
        String WHATSAPP_API_TEMPLATE = env.getProperty("whatsapp.api.templates");
        String apiToken = env.getProperty("whatsapp.token");

        return webClient
                .build()
                .get()
                .uri(WHATSAPP_API_TEMPLATE)
                .header("Authorization", "Bearer " + apiToken)
                .retrieve()
                .bodyToMono(TemplateData.class)
                .doOnNext(response -> log.info("Call success to templates meta"))
                .doOnError(e -> log.error("Error on get templates from meta", e));
    }

    /**
     * The overload is chosen at compile time from the argument's static type; both overloads
     * serialize the request as-is and return the raw reply.
     */
    @Override
    public Mono<String> sendToWhatsAppAPI(TemplateMessageRequest request) {
        String apiToken = env.getProperty("whatsapp.token");
        String WHATSAPP_API_URL = env.getProperty("whatsapp.api.readmessage.url");
        return webClient.build()
                .post()
                .uri(WHATSAPP_API_URL)
                .header("Authorization", "Bearer "+apiToken)
                .contentType(MediaType.APPLICATION_JSON)
                .body(BodyInserters.fromValue(request))
                .retrieve()
                .bodyToMono(String.class)
                .doOnNext(response -> log.info("Message sent successfully: {}", response))
                .doOnError(e -> log.error("Error sending message", e));
    }

    /**
     * Same request as the TemplateMessageRequest overload, serializing EventMotoPower as the body.
     */
    @Override
    public Mono<String> sendToWhatsAppAPI(EventMotoPower request) {
        String apiToken = env.getProperty("whatsapp.token");
        String WHATSAPP_API_URL = env.getProperty("whatsapp.api.readmessage.url");
        return webClient.build()
                .post()
                .uri(WHATSAPP_API_URL)
                .header("Authorization", "Bearer "+apiToken)
                .contentType(MediaType.APPLICATION_JSON)
                .body(BodyInserters.fromValue(request))
                .retrieve()
                .bodyToMono(String.class)
                .doOnNext(response -> log.info("Message sent successfully: {}", response))
                .doOnError(e -> log.error("Error sending message", e));
    }

    /**
     * Resolves the media id to a FileModelWhatsapp decoded from the reply. Any failure (HTTP
     * status, network or decoding) is logged and turned into an empty Mono, so callers must handle
     * emptiness, for example with switchIfEmpty, instead of an error.
     */
    @Override
    public Mono<FileModelWhatsapp> downloadMediaFile(String mediaId) {
        log.info("Downloading mediaFile from {}", mediaId);
        String apiToken = env.getProperty("whatsapp.token");
        String templateUrlMediaFile = env.getProperty("whatsapp.api.media");
        // Plain string replace, not URI templating: every "{mediaId}" in the property is swapped,
        // so "base/{mediaId}" with id "123" becomes "base/123".
        templateUrlMediaFile = templateUrlMediaFile.replace("{mediaId}", mediaId);
        return this.webClient
                .build()
                .get()
                .uri(templateUrlMediaFile)
                .header("Authorization", "Bearer " + apiToken)
                .retrieve()
                .bodyToMono(FileModelWhatsapp.class)
                .doOnError(e -> log.error("Error downloading file", e))
                .onErrorResume(e -> Mono.empty());
    }

    /**
     * Skips the chat-event notices found by validateIfMessageIsEventFromHyper without calling the
     * API. Other messages are posted as plain text, and the reply body is replaced by the
     * extracted message id.
     */
    @Override
    public Mono<ResponseEntity<String>> sendTextMessage(TextMessageRequest req) {
        log.info("Sending text message to {}", req.getPhoneNumber());
        // The message must be non-null, because the check upper-cases it before any Mono exists.
        return validateIfMessageIsEventFromHyper(req.getMessage())
                .flatMap(isEvent -> {
                    if (isEvent) {
                        // Event notices get 200 with the literal body "status", so a caller
                        // reading the body as a message id receives that word.
                        return Mono.just(ResponseEntity.ok("status"));
                    }else{
                        // Read only on the non-event branch, inside flatMap, so these properties
                        // are looked up at subscription time.
                        String TOKEN = env.getProperty("whatsapp.token");
                        String WHATSAPP_API_URL = env.getProperty("whatsapp.api.readmessage.url");

                        // Configurar los encabezados
                        HttpHeaders headers = new HttpHeaders();
                        headers.setContentType(MediaType.APPLICATION_JSON);
                        // setBearerAuth produces the same "Bearer <token>" Authorization header
                        // that other methods build by hand.
                        headers.setBearerAuth(TOKEN);

                        // Cuerpo de la solicitud
                        Map<String, Object> body = new HashMap<>();
                        body.put("messaging_product", "whatsapp");
                        body.put("to", req.getPhoneNumber());
                        body.put("type", "text");
                        // singletonMap nests the text as {"text":{"body":...}}, the shape the text
                        // type expects.
                        body.put("text", Collections.singletonMap("body", req.getMessage()));

                        // retrieve() already turns 4xx and 5xx into errors, so the logging branch
                        // below only ever sees other statuses, and a successful post is always
                        // answered with 200 plus the message id, whatever status the API sent.
                        return this.webClient.build()
                                .post()
                                .uri(WHATSAPP_API_URL)
                                .headers(httpHeaders -> httpHeaders.addAll(headers))
                                .bodyValue(body)
                                .retrieve()
                                .toEntity(String.class)
                                .doOnSuccess(response -> {
                                    // An HTTP 200 reply matches here; a 201 or other non-error
                                    // status would reach the error log even though the send
                                    // succeeded.
                                    if (response.getStatusCode() == HttpStatus.OK) {
                                        log.info("Text message sent successfully!");
                                    } else {
                                        log.error("Failed to send text message: " + response.getBody());
                                    }
                                })
                                .flatMap(response -> Mono.just(ResponseEntity.ok(getMessageMetaId(response.getBody()))));
                    }
                });
    }



    /**
     * Reads messages[0].id from the reply. Example: {"messages":[{"id":"abc"}]} gives "abc". A
     * missing or empty messages array, unparsable text, or a null input all give a random UUID, so
     * callers always get a non-null string. An element without "id" yields an empty string,
     * because path() returns a missing node whose asText() is "".
     */
    @Override
    public String getMessageMetaId(String jsonString)
    {
        try {
            // Deserializar el JSON
            JsonNode rootNode = objectMapper.readTree(jsonString);
            // Acceder al arreglo de mensajes
            JsonNode messagesNode = rootNode.path("messages");

            // Verificar si el arreglo de mensajes no está vacío
            if (messagesNode.isArray() && messagesNode.size() > 0)
            {
                // Obtener el primer objeto dentro del arreglo messages
                String messageId = messagesNode.get(0).path("id").asText();
                // Printed to standard output, not through the class logger.
                System.out.println("ID del mensaje: " + messageId);
                return messageId;
            } else {
                System.out.println("No se encontró el ID del mensaje.");
                return UUID.randomUUID().toString();
            }

        }catch (Exception e)
        {
            // Any parse failure, including IllegalArgumentException from a null string, ends here,
            // so the method never throws.
            return UUID.randomUUID().toString();
        }


    }

    /**
     * Case-insensitive substring test against three fixed phrases. Example: "el chat fue asignado
     * a soporte" upper-cases to contain "EL CHAT FUE ASIGNADO" and gives true. The result is
     * computed eagerly and only wrapped in Mono.just.
     */
    private Mono<Boolean> validateIfMessageIsEventFromHyper(String message)
    {
        String msg = message.toUpperCase();
        return Mono.just(
                msg.contains("EL CHAT FUE ACEPTADO")
                        || msg.contains("EL CHAT FUE ASIGNADO")
                        || msg.contains("EL CHAT FUE TRANSFERIDO")
        );
    }

    /**
     * The caller supplies the whole body, which is posted unchanged. Unlike the other send
     * methods, the raw API reply entity is returned, not an extracted message id.
     */
    @Override
    public Mono<ResponseEntity<String>> sendTextMessageWithButton(Map<String, Object> body) {
        String TOKEN = env.getProperty("whatsapp.token");
        String WHATSAPP_API_URL = env.getProperty("whatsapp.api.readmessage.url");

        // Configurar los encabezados
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setBearerAuth(TOKEN);

        // Goes to standard error, not through the class logger.
        System.err.println("map: " + body);


        return this.webClient.build()
                .post()
                .uri(WHATSAPP_API_URL)
                .headers(httpHeaders -> httpHeaders.addAll(headers))
                .bodyValue(body)
                .retrieve()
                .toEntity(String.class)
                .doOnSuccess(response -> {
                    if (response.getStatusCode() == HttpStatus.OK) {
                        log.info("Text message sent successfully!");
                    } else {
                        log.error("Failed to send text message: " + response.getBody());
                    }
                });
    }

    /**
     * Builds an image message pointing at req.getFileUrl(). Errors are logged and propagated; on
     * success the body is replaced by the message id from getMessageMetaId, and the status is
     * always 200.
     */
    @Override
    public Mono<ResponseEntity<String>> sendImageMessage(FileMessageRequestFromHiper req) {
        log.info("Sending image {}", req);
        String TOKEN = env.getProperty("whatsapp.token");
        String WHATSAPP_API_URL = env.getProperty("whatsapp.api.readmessage.url");

        // Configurar los encabezados
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setBearerAuth(TOKEN);

        // Cuerpo de la solicitud
        Map<String, Object> body = new HashMap<>();
        body.put("messaging_product", "whatsapp");
        body.put("to", req.getPhoneNumber());
        body.put("type", "image");
        Map<String, Object> image = new HashMap<>();
        image.put("link", req.getFileUrl());
        // An empty caption is left out entirely, not sent as "". For example a null caption gives
        // {"image":{"link":url}}, while "Hi" adds "caption":"Hi".
        if (req.getCaption() != null && !req.getCaption().isEmpty()) {
            image.put("caption", req.getCaption());
        }
        body.put("image", image);


        // doOnError sits after flatMap, so it sees both transport and status errors;
        // getMessageMetaId itself never throws.
        return this.webClient.build()
                .post()
                .uri(WHATSAPP_API_URL)
                .headers(httpHeaders -> httpHeaders.addAll(headers))
                .bodyValue(body)
                .retrieve()
                .toEntity(String.class)
                .doOnSuccess(response -> log.info("Image message sent successfully!"))
                .flatMap(response -> Mono.just(ResponseEntity.ok(getMessageMetaId(response.getBody()))))
                .doOnError(error -> log.error("Error sending image message: ", error));
    }

    /**
     * Same body shape as the image message, with type "video" and the media object under the
     * "video" key.
     */
    @Override
    public Mono<ResponseEntity<String>> sendVideoMessage(FileMessageRequestFromHiper req) {
        log.info("Sending image {}", req);
        String TOKEN = env.getProperty("whatsapp.token");
        String WHATSAPP_API_URL = env.getProperty("whatsapp.api.readmessage.url");

        // Configurar los encabezados
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setBearerAuth(TOKEN);

        // Cuerpo de la solicitud
        Map<String, Object> body = new HashMap<>();
        body.put("messaging_product", "whatsapp");
        body.put("to", req.getPhoneNumber());
        body.put("type", "video");
        Map<String, Object> video = new HashMap<>();
        video.put("link", req.getFileUrl());
        // The caption follows the same rule as for images: it is sent only when non-null and
        // non-empty.
        if (req.getCaption() != null && !req.getCaption().isEmpty()) {
            video.put("caption", req.getCaption());
        }

        body.put("video", video);


        return this.webClient.build()
                .post()
                .uri(WHATSAPP_API_URL)
                .headers(httpHeaders -> httpHeaders.addAll(headers))
                .bodyValue(body)
                .retrieve()
                .toEntity(String.class)
                .doOnSuccess(response -> log.info("Image message sent successfully!"))
                .flatMap(response -> Mono.just(ResponseEntity.ok(getMessageMetaId(response.getBody()))))
                .doOnError(error -> log.error("Error sending video message: ", error));
    }

    /**
     * Same shape again, with type "document" and the object under "document". The caption, when
     * present, is attached to the document.
     */
    @Override
    public Mono<ResponseEntity<String>> sendDocumentMessage(FileMessageRequestFromHiper req) {
        log.info("Sending image {}", req);
        String TOKEN = env.getProperty("whatsapp.token");
        String WHATSAPP_API_URL = env.getProperty("whatsapp.api.readmessage.url");

        // Configurar los encabezados
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setBearerAuth(TOKEN);

        // Cuerpo de la solicitud
        Map<String, Object> body = new HashMap<>();
        body.put("messaging_product", "whatsapp");
        body.put("to", req.getPhoneNumber());
        body.put("type", "document");
        Map<String, Object> file = new HashMap<>();
        file.put("link", req.getFileUrl());
        if (req.getCaption() != null && !req.getCaption().isEmpty()) {
            file.put("caption", req.getCaption());
        }
        body.put("document", file);


        return this.webClient.build()
                .post()
                .uri(WHATSAPP_API_URL)
                .headers(httpHeaders -> httpHeaders.addAll(headers))
                .bodyValue(body)
                .retrieve()
                .toEntity(String.class)
                .doOnSuccess(response -> log.info("Image message sent successfully!"))
                .flatMap(response -> Mono.just(ResponseEntity.ok(getMessageMetaId(response.getBody()))))
                .doOnError(error -> log.error("Error sending video message: ", error));
    }

    /**
     * Audio objects carry only the link: any caption on the request is ignored for this type.
     */
    @Override
    public Mono<ResponseEntity<String>> sendAudioMessage(FileMessageRequestFromHiper req) {
        log.info("Sending audio {}", req);
        String TOKEN = env.getProperty("whatsapp.token");
        String WHATSAPP_API_URL = env.getProperty("whatsapp.api.readmessage.url");

        // Configurar los encabezados
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setBearerAuth(TOKEN);

        // Cuerpo de la solicitud
        Map<String, Object> body = new HashMap<>();
        body.put("messaging_product", "whatsapp");
        body.put("to", req.getPhoneNumber());
        body.put("type", "audio");
        Map<String, Object> file = new HashMap<>();
        file.put("link", req.getFileUrl());
        body.put("audio", file);


        return this.webClient.build()
                .post()
                .uri(WHATSAPP_API_URL)
                .headers(httpHeaders -> httpHeaders.addAll(headers))
                .bodyValue(body)
                .retrieve()
                .toEntity(String.class)
                .doOnSuccess(response -> log.info("Audio message sent successfully!"))
                .flatMap(response -> Mono.just(ResponseEntity.ok(getMessageMetaId(response.getBody()))))
                .doOnError(error -> log.error("Error sending audio message: ", error));

    }

    /**
     * Posts a read receipt for the given message id to the same endpoint used for sending. The
     * Mono completes empty on success.
     */
    @Override
    public Mono<Void> markMessageAsRead(String messageId) {
        log.info("Marking as read to messageId {}", messageId);
        String TOKEN = env.getProperty("whatsapp.token");
        String WHATSAPP_API_URL = env.getProperty("whatsapp.api.readmessage.url");

        HttpHeaders headers = new HttpHeaders();
        headers.set("Authorization", "Bearer " + TOKEN);
        headers.setContentType(MediaType.APPLICATION_JSON);

        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put("messaging_product", "whatsapp");
        requestBody.put("status", "read");
        requestBody.put("message_id", messageId);

        return this.webClient.build().post()
                .uri(WHATSAPP_API_URL)
                .headers(httpHeaders -> httpHeaders.addAll(headers))
                .body(BodyInserters.fromValue(requestBody))
                .retrieve()
                .onStatus(status -> status.is4xxClientError() || status.is5xxServerError(), clientResponse -> Mono.error(new RuntimeException("Failed to mark message as read")))
                .bodyToMono(Void.class);
    }

    /**
     * Compares the supplied token with the whatsapp.verify.token property and echoes the challenge
     * with 200 on a match. A null or different token gets 403 with fixed text. The property must
     * be set, since equals is called on it. The work happens eagerly; only the result is wrapped.
     */
    public Mono<ResponseEntity<String>> verifyWebhook(String verifyToken, String challenge) {
        log.info("Verificando webhook con challenge: {}", challenge);
        final String VERIFY_TOKEN = env.getProperty("whatsapp.verify.token");
        if (VERIFY_TOKEN.equals(verifyToken)) {
            return Mono.just(new ResponseEntity<>(challenge, HttpStatus.OK));
        }
        log.error("Error de verificación: token no coincide");
        return Mono.just(new ResponseEntity<>("Error de verificación", HttpStatus.FORBIDDEN));
    }

    /**
     * Fetches daily conversation counts broken down by category, limited to regular conversations,
     * between two instants. Errors are logged and turned into an empty Mono, which also leaves
     * getConversationSummary empty.
     */
    public Mono<ConversationAnalyticsResponse> getConversationAnalytics(Date fecha_inicio, Date fecha_fin) {
        String WHATSAPP_API_URL = env.getProperty("whatsapp.api.business.url");
        String TOKEN = env.getProperty("whatsapp.token");
        // Integer division turns milliseconds into whole Unix seconds, truncating:
        // 1,700,000,000,500 ms becomes start(1700000000).
        long fecha_inicio_tsp = fecha_inicio.getTime()/1000;
        long fecha_fin_tsp = fecha_fin.getTime()/1000;

        return this.webClient
                .build()
                .get()
                .uri(WHATSAPP_API_URL + "/?fields=conversation_analytics.start("+fecha_inicio_tsp+").end("+fecha_fin_tsp+").granularity(DAILY).dimensions(CONVERSATION_CATEGORY).conversation_types(REGULAR)")
                .header("Authorization", "Bearer " + TOKEN)
                .retrieve()
                .bodyToMono(ConversationAnalyticsResponse.class)
                .doOnError(e -> log.error("Error downloading file", e))
                .onErrorResume(e -> Mono.empty());
    }

    /**
     * Sums conversations per category over every data entry and point, then prices each category
     * with a fixed per-conversation rate. Category names match the rates case-insensitively; any
     * other category costs 0.
     */
    @Override
    public Mono<ConversationSummaryResponse> getConversationSummary(Date fecha_inicio, Date fecha_fin) {
        double MARKETING_COST = 0.1542;
        double UTILITY_COST = 0.0235;
        double SERVICE_COST = 0.0881;
        return getConversationAnalytics(fecha_inicio, fecha_fin)
                .map(response -> {

                    // Grouping uses the raw category string, so "marketing" and "MARKETING" form
                    // separate groups that are both priced at the marketing rate. Example: points
                    // (MARKETING,3), (MARKETING,2), (SERVICE,4) give {MARKETING=5, SERVICE=4}. A
                    // null category makes groupingBy throw NullPointerException.
                    Map<String, Integer> conversationCounts = response.getConversationAnalytics().getData()
                            .stream()
                            .flatMap(data -> data.getDataPoints().stream())
                            .collect(Collectors.groupingBy(
                                    ConversationAnalyticsResponse.DataPoint::getConversationCategory,
                                    Collectors.summingInt(ConversationAnalyticsResponse.DataPoint::getConversation)
                            ));

                    // The order of the summaries follows HashMap iteration and is not sorted.
                    List<ConversationSummary> summaries = conversationCounts.entrySet().stream()
                            .map(entry -> {
                                String category = entry.getKey();
                                int totalConversations = entry.getValue();

                                // Calcular el costo total
                                double costPerConversation = 0;
                                // Unmatched categories keep the rate 0 set above, so they still
                                // appear in the summary, with zero cost.
                                switch (category.toUpperCase()) {
                                    case "MARKETING":
                                        costPerConversation = MARKETING_COST;
                                        break;
                                    case "UTILITY":
                                        costPerConversation = UTILITY_COST;
                                        break;
                                    case "SERVICE":
                                        costPerConversation = SERVICE_COST;
                                        break;
                                }

                                // Example: 5 MARKETING conversations give 5 × 0.1542 = 0.771 and 4
                                // SERVICE give 4 × 0.0881 = 0.3524. Per-category totals are left
                                // unrounded.
                                double totalCost = totalConversations* costPerConversation;

                                return new ConversationSummary(category, totalConversations, totalCost);
                            })
                            .collect(Collectors.toList());

                    // Calcular el costo total general
                    double totalCost = summaries.stream()
                            .mapToDouble(ConversationSummary::getTotalCost)
                            .sum();
                    // Only the grand total is rounded, to 2 places with HALF_UP: about 1.1234
                    // becomes 1.12, and 0.125 would become 0.13.
                    totalCost = BigDecimal.valueOf(totalCost).setScale(2, RoundingMode.HALF_UP).doubleValue();

                    return new ConversationSummaryResponse(summaries, totalCost);
                });
    }

    /**
     * The only constructor, so Spring injects the three beans through it without an autowiring
     * annotation.
     */
    public ApiWhatsApp(final WebClient.Builder webClient, final Environment env, final ObjectMapper objectMapper) {
        this.webClient = webClient;
        this.env = env;
        this.objectMapper = objectMapper;
    }
}
