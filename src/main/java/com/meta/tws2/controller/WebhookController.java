/*
 * Receives WhatsApp Cloud API webhook traffic and routes each inbound user message to a handler
 * chosen by the conversation's stored state. A POST to the root path first starts a background
 * flow-token lookup, then converts the raw body into a UserResponse and fires campaign status
 * notifications. It then asks the state service for the conversation status, saves the user
 * message to history and dispatches through handleStatusSwitch to Botpress, the think-agent
 * service, the campaign path or the Lhia process. The GET root path answers the subscription
 * handshake, and other endpoints forward advisor requests or relay test payloads. Handlers share
 * only the injected final service fields.
 */
package com.meta.tws2.controller;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.meta.tws2.Documents.HistoryConversationItem;
import com.meta.tws2.Repository.Services.CampaignMessageDAO;
import com.meta.tws2.client.botpress.service.ApiBotpressService;
import com.meta.tws2.client.lhia.service.ApiLhiaService;
import com.meta.tws2.client.lhiaflow.LhiaFlowRequest;
import com.meta.tws2.client.lhiaflow.service.ApiLhiaFLowService;
import com.meta.tws2.client.whatsapp.service.ApiWhatsAppService;
import com.meta.tws2.data.ExtractData;
import com.meta.tws2.data.TextMessageRequest;
import com.meta.tws2.data.UserResponse;
import com.meta.tws2.service.CampaignService;
import com.meta.tws2.service.HistoryConversationItemService;
import com.meta.tws2.service.LhiaProcessService;
import com.meta.tws2.service.StateConversationService;
import com.meta.tws2.service.ThinkAgentService;
import com.meta.tws2.utils.MessageTypeUtils;
import com.meta.tws2.utils.ResponseUtil;
import com.meta.tws2.utils.StatusUtil;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

/**
 * Lombok generates one constructor over all final fields, and Spring injects every service through
 * it, so adding a field adds a constructor parameter.
 */
@AllArgsConstructor
@Data
@RestController
@RequestMapping("webhook")
public class WebhookController {

    private static final Logger log = LoggerFactory.getLogger(WebhookController.class);

    private final StateConversationService stateConversationService;

    /**
     * Supplies the verify token for the handshake and the sales callback id for advisor requests.
     */
    private final Environment env;
    private final ApiBotpressService apiBotpressService;
    private final ObjectMapper objectMapper;
    private final ApiLhiaFLowService apiLhiaFLowService;
    private final ResponseUtil responseUtil;
    private final ApiLhiaService apiLhiaService;
    private final LhiaProcessService lhiaProcessService;
    private final CampaignMessageDAO campaignMessageDAO;
    private final ApiWhatsAppService whatsAppService;
    private final HistoryConversationItemService historyConversationService;
    private final ThinkAgentService thinkAgentService;
    private final CampaignService campaignService;
    private final ApiCreditFormService apiCreditFormService;

    /**
     * Echoes hub.challenge with 200 only when hub.verify_token equals the whatsapp.verify.token
     * property; any other token, including an absent one, gets 403.
     */
    @GetMapping("")
    public Mono<ResponseEntity<String>> verifyWebhook(
            @RequestParam(name = "hub.verify_token", required = false) String verifyToken,
            @RequestParam(name = "hub.challenge", required = false) String challenge) {
        log.info("Verificando webhook con token: {} y challenge: {}", verifyToken, challenge);
        String VERIFY_TOKEN = env.getProperty("whatsapp.verify.token");

        if (VERIFY_TOKEN.equals(verifyToken)) {
            return Mono.just(new ResponseEntity<>(challenge, HttpStatus.OK));
        } else {
            log.error("Error de verificación: token no coincide");
            return Mono.just(new ResponseEntity<>("Error de verificación", HttpStatus.FORBIDDEN));
        }
    }

    /**
     * Logs the body and answers with an empty string, with no other side effect.
     */
    @PostMapping("/test")
    public Mono<String> testcallback(@RequestBody Object body) {
        log.info("test hook {}", body);
        return Mono.just("");
    }

    /**
     * Forwards the raw body unchanged to the Botpress webhook notifier.
     */
    @PostMapping("/hook")
    public Mono<ResponseEntity<?>> handleWebhookTest(@RequestBody Object body) {
        log.info("test hook {}", body);
        return apiBotpressService.notifyWebHook(body)
                .then().map(res -> ResponseEntity.ok(res));
    }

    @PostMapping("sendMessageToAsesorFromApiStatus")
    public Mono<ResponseEntity<String>> sendMessagetoAsesorFromApi(@RequestBody LhiaFlowRequest body) {
        // Overwrites any callback id sent by the caller with the configured sales channel value
        // before the advisor service is called.
        body.setCallbackId(env.getProperty("canal.callback.ventas"));
        // defaultIfEmpty("") lets an empty advisor reply still reach the history save and the
        // WhatsApp confirmation; otherwise the chain would complete empty and skip both.
        return apiLhiaFLowService.sendMesssageToAsesor(body)
                .defaultIfEmpty("")
                .flatMap(data -> saveHistoryConversations(body, data))
                .flatMap(result -> {
                    // Tells the user on WhatsApp that the advisor request was registered, once
                    // history has been saved.
                    TextMessageRequest textMessagaReq = new TextMessageRequest(body.getConversationChatId(),
                            StatusUtil.MSG_SOLICITUD_ASESOR);
                    return whatsAppService.sendTextMessage(textMessagaReq).flatMap(res -> {
                        log.info("Mensaje enviado a WhatsApp: {}", res);
                        return Mono.just(ResponseEntity.ok().body(""));
                    });
                })
                .doOnError(error -> log.error("Error occurred during message sending", error))
                .onErrorResume(error -> Mono.just(ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build()));
    }

    /**
     * Always returns a ResponseEntity built from the chosen handler; processing failures inside
     * the chain become 500 "Internal Server Error".
     */
    @PostMapping("")
    public Mono<ResponseEntity<?>> webhookMeta(@RequestBody Object userResponse) {
        log.info("Webhook received: {}", userResponse);

        // Runs before conversion and outside the reactive chain, so it fires for every POST
        // whether or not the body maps to UserResponse; its own errors are caught internally.
        triggerExtractedFlowInBackground(userResponse);

        Mono<UserResponse> convertedRequestBody = convertToUserResponse(userResponse);
        return convertedRequestBody.flatMap(metaEvent -> {
            // Fire-and-forget subscription: the response does not wait for status notifications,
            // and their errors do not reach this chain.
            campaignService.notifyMessageStatuses(metaEvent)
                    .subscribe();
            log.info("continua el flujo del evento recibido");
            // Converts the same body a second time; the rest of the flow uses this userBody, not
            // metaEvent.
            return convertToUserResponse(userResponse)
                    .flatMap(userBody -> {
                        // The returned status string is stored in history and selects the branch
                        // in handleStatusSwitch.
                        return stateConversationService.validateAndUpdateChatFromUserResponse(userBody)
                                .flatMap(status -> {
                                    log.info("status {}", status);
                                    return responseUtil.getMessage(userBody)
                                            .flatMap(data -> {
                                                log.info("data {}", data);

                                                HistoryConversationItem historyConversationItem = new HistoryConversationItem(
                                                        data.getIdConversation(),
                                                        data.getCanal(),
                                                        data.getMessage(),
                                                        data.getMessageId(),
                                                        StatusUtil.ROL_USER,
                                                        status,
                                                        data.getNick());

                                                // handleStatusSwitch is called while this lambda
                                                // runs, so synchronous steps such as setButtonId in
                                                // the normal case happen before the save; only
                                                // subscription to the handler's Mono waits for the
                                                // save to complete.
                                                return historyConversationService.save(historyConversationItem)
                                                        .then(handleStatusSwitch(status, data, userBody));
                                            })
                                            .onErrorResume(e -> {
                                                // Covers failures from message extraction, the
                                                // history save or the selected handler.
                                                log.error("Error handling message data: ", e);
                                                return Mono.just(ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Internal Server Error"));
                                            });
                                });
                    })
                    .onErrorResume(e -> {
                        // Covers failures from conversion and from state validation.
                        log.error("Error in webhook processing: ", e);
                        return Mono.just(ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Internal Server Error"));
                    });
        });
    }

    // **************Esto no debe generar conflicto a la respuesta
    private void triggerExtractedFlowInBackground(Object userResponse) {
        // A body that is not a Map throws ClassCastException here, which the catch below logs, so
        // the webhook response is never affected.
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> payload = (Map<String, Object>) userResponse;

            String flowToken = extractFlowToken(payload);
            if (flowToken == null) {
                log.warn("FlowToken no encontrado en payload");
                return;
            }

            log.info("Flow token recibido (bg): {}", flowToken);

            // generateLink is subscribed on boundedElastic, so the webhook reply does not wait for
            // the link and its errors are only logged.
            apiCreditFormService.generateLink(flowToken, payload)
                    .doOnNext(resp -> log.info("Respuesta API generateLink (bg): {}", resp))
                    .doOnError(e1 -> log.error("Error en generateLink (bg)", e1))
                    .subscribeOn(Schedulers.boundedElastic())
                    .subscribe();

        } catch (Exception e) {
            log.error("Error triggerExtractedFlowInBackground", e);
        }
    }

    private Mono<ResponseEntity<?>> handleStatusSwitch(String status, ExtractData data, UserResponse userResponse) {
        // ASESOR and THINKAGENT both go to the think-agent handler; an unknown status still
        // answers 200 "Unhandled case", and a null status throws inside the switch, which the
        // caller turns into 500.
        return switch (status) {
            case "NORMAL" -> handleNormalCase(data, userResponse);
            case "ASESOR" -> handleThinkAgentCase(data);
            case "CAMPANA" -> handleCampaignCase(data);
            case "THINKAGENT" -> handleThinkAgentCase(data);
            case "LHIA" -> handleLhiaCase(userResponse);
            default -> Mono.just(ResponseEntity.ok("Unhandled case"));
        };
    }

    /**
     * Extracts the message again from the UserResponse rather than reusing the ExtractData already
     * built by the caller.
     */
    private Mono<ResponseEntity<?>> handleLhiaCase(UserResponse userResponse) {
        return responseUtil
                .getMessage(userResponse)
                .flatMap(body -> {
                    log.info("WEBHOOK DATA TO LHIA {}", body);
                    // Only text and interactive messages reach Lhia; any other type gets the
                    // NOT_FILES_TO_LIHIA notice sent back to the user, and that send's result
                    // becomes the response.
                    if (body.getType().equals(MessageTypeUtils.TYPE_TEXT)
                            || body.getType().equals(MessageTypeUtils.TYPE_INTERACTIVE)) {
                        log.info("IS A TEXT OR INTERACTIVE MESSAGE TO LHIA");
                        return lhiaProcessService.sendMessageLhiaSwitch(body)
                                .map(res -> ResponseEntity.ok().build());
                    }
                    return whatsAppService.sendTextMessage(
                            new TextMessageRequest(
                                    body.getIdConversation(),
                                    StatusUtil.NOT_FILES_TO_LIHIA));
                });
    }

    private Mono<ResponseEntity<?>> handleCampaignCase(ExtractData data) {
        log.info("CAMPAÑA, data {}", data);
        // If no campaign template is found the Mono is empty, the flatMap never runs and the state
        // stays unchanged.
        return campaignMessageDAO.findLastMessageTemplateByConversationId(data.getIdConversation())
                .flatMap(campaignMessage -> {
                    // A blank template skips the message rewrite, but the state is still switched
                    // to THINKAGENT and the data forwarded unchanged.
                    if (!campaignMessage.isBlank()) {
                        String newMessageModified = "";
                        // A null user message becomes "" so the combined text never contains
                        // "null".
                        String messageOriginal = data.getMessage() == null ? "" : data.getMessage();

                        // Si el mensaje de campaña trae archivo, debe de modificarse el mensaje de
                        // campaña a este caso.
                        if (!data.getType().equals(MessageTypeUtils.TYPE_TEXT)) {
                            // Works on a copy so the original data keeps its file type; the agent
                            // first receives a text note naming the campaign, then after a 3
                            // second delay the original file message, so the two arrive in that
                            // order.
                            ExtractData textMessageModel = new ExtractData(data);
                            newMessageModified = "*Msg usuario:* [Archivo adjunto en el siguiente mensaje]" + "\n"
                                    + "*Campaña:* " + campaignMessage;
                            textMessageModel.setMessage(newMessageModified);
                            textMessageModel.setType(MessageTypeUtils.TYPE_TEXT);
                            log.warn("EL MENSAJE DE CAMPANA CON ARCHIVOS ES: {}", data.getMessage());
                            // The state changes before anything is sent, so later messages from
                            // this conversation take the THINKAGENT branch instead of CAMPANA.
                            return stateConversationService
                                    .updateStateByConversationId(data.getIdConversation(), StatusUtil.ST_THINKAGENT)
                                    .then(handleThinkAgentCase(textMessageModel).delayElement(Duration.ofSeconds(3))
                                            .flatMap(res -> handleThinkAgentCase(data)));
                        }

                        // For text "hola" and template "Promo X" this yields "*Msg usuario:*
                        // hola\n*Campaña:* Promo X", which replaces the message in data.
                        newMessageModified = "*Msg usuario:* " + messageOriginal + "\n"
                                + "*Campaña:* " + campaignMessage;
                        data.setMessage(newMessageModified);
                        log.warn("EL MENSAJE DE CAMPANA ES: {}", data.getMessage());

                    }

                    return stateConversationService
                            .updateStateByConversationId(data.getIdConversation(), StatusUtil.ST_THINKAGENT)
                            .then(handleThinkAgentCase(data));

                });
    }

    private Mono<ResponseEntity<?>> handleNormalCase(ExtractData data, UserResponse userResponse) {

        if (data != null && data.getMessage() != null) {
            // Spaces are removed and case is upper for this comparison only, so spacing and case
            // variants of the ST_FINALIZAR token still match; the closed-chat phrase is checked on
            // the original text with spaces kept.
            String message = data.getMessage().replaceAll(" ", "").toUpperCase();

            if (message.equals(StatusUtil.ST_FINALIZAR) ||
                    data.getMessage().toUpperCase().contains("EL CHAT FUE CERRADO")) {
                // Marks the message as the finish button so Lhia handles it as a close request
                // instead of ordinary text.
                data.setButtonId(StatusUtil.ST_FINALIZAR);
                return lhiaProcessService.sendMessageLhiaSwitch(data)
                        .map(res -> ResponseEntity.ok().build());
            }
        }

        // Null data, a null message and all other texts go to Botpress with the full UserResponse.
        return apiBotpressService.notifyWebHook(userResponse)
                .map(res -> ResponseEntity.ok().build());

    }

    private Mono<ResponseEntity<?>> handleThinkAgentCase(ExtractData data) {
        // Any think-agent reply maps to 200 with no body; an empty reply leaves the result empty.
        return thinkAgentService
                .sendMessageToTAS(data)
                .map(res -> {
                    log.info("THINKAGENT RESPONSE: {}", res);
                    return ResponseEntity.ok().build();
                });
    }

    /**
     * Round-trips the untyped body through JSON so Jackson can bind it to UserResponse; any
     * failure becomes a generic RuntimeException, with the cause only logged.
     */
    private Mono<UserResponse> convertToUserResponse(Object userResponse) {
        try {
            String json = objectMapper.writeValueAsString(userResponse);
            System.err.println("json: 1" + json);
            UserResponse userBody = objectMapper.readValue(json, UserResponse.class);
            return Mono.just(userBody);
        } catch (Exception e) {
            log.error("Error converting user response: ", e);
            return Mono.error(new RuntimeException("Invalid user response format"));
        }
    }

    /**
     * Records the advisor request as a USER message in ASESOR state with message id "INDEFINIDO";
     * a request with no text is stored as "Archivo de tipo [type]". thenReturn passes the advisor
     * reply on unchanged.
     */
    private Mono<String> saveHistoryConversations(LhiaFlowRequest messageModel, String data) {
        System.out.println(messageModel);
        HistoryConversationItem userHistoryConversation = new HistoryConversationItem(
                messageModel.getConversationChatId(),
                messageModel.getChannel(),
                messageModel.getMessage() != null ? messageModel.getMessage()
                        : "Archivo de tipo [" + messageModel.getType() + "]",
                "INDEFINIDO",
                "USER",
                "ASESOR",
                messageModel.getNick());
        return historyConversationService.save(userHistoryConversation).thenReturn(data);
    }

    /**
     * Follows
     * entry[0].changes[0].value.messages[0].interactive.nfm_reply.response_json.flow_token,
     * reading only the first element at each list level; any level missing, empty or of the wrong
     * type yields null.
     */
    private String extractFlowToken(Map<String, Object> payload) {
        try {
            List<Map<String, Object>> entryList = safeCastToList(payload.get("entry"));
            if (entryList == null || entryList.isEmpty()) {
                return null;
            }

            Map<String, Object> entry = entryList.get(0);
            List<Map<String, Object>> changesList = safeCastToList(entry.get("changes"));
            if (changesList == null || changesList.isEmpty()) {
                return null;
            }

            Map<String, Object> change = changesList.get(0);
            Map<String, Object> value = safeCastToMap(change.get("value"));
            if (value == null)
                return null;

            List<Map<String, Object>> messagesList = safeCastToList(value.get("messages"));
            if (messagesList == null || messagesList.isEmpty()) {
                return null;
            }

            Map<String, Object> message = messagesList.get(0);
            Map<String, Object> interactive = safeCastToMap(message.get("interactive"));
            if (interactive == null)
                return null;

            Map<String, Object> nfmReply = safeCastToMap(interactive.get("nfm_reply"));
            if (nfmReply == null)
                return null;

            Object responseJsonObj = nfmReply.get("response_json");
            if (responseJsonObj == null) {
                return null;
            }

            Map<String, Object> responseJson;
            // response_json may arrive as a JSON string, parsed here into a map, or already as a
            // nested map.
            if (responseJsonObj instanceof String jsonStr) {
                ObjectMapper mapper = new ObjectMapper();
                responseJson = mapper.readValue(jsonStr, new TypeReference<Map<String, Object>>() {
                });
            } else {
                responseJson = safeCastToMap(responseJsonObj);
            }

            if (responseJson == null) {
                return null;
            }

            return safeCastToString(responseJson.get("flow_token"));
        } catch (Exception e) {
            // A malformed response_json string ends here, so the caller only sees null.
            log.error("Error extrayendo flow_token", e);
            return null;
        }

    }

    /**
     * Returns the list only when every element is a Map, so one bad element rejects the whole
     * list; an empty list passes and callers check isEmpty, and map key types are not verified.
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> safeCastToList(Object obj) {
        if (obj instanceof List<?> list) {
            for (Object item : list) {
                if (!(item instanceof Map)) {
                    return null;
                }
            }
            return (List<Map<String, Object>>) list;
        }
        return null;
    }

    /**
     * Returns null for anything that is not a Map, including null, so callers can stop the walk
     * with one null check.
     */
    private Map<String, Object> safeCastToMap(Object obj) {
        if (obj instanceof Map) {
            @SuppressWarnings("unchecked") // Seguro porque validamos que sea Map
            Map<String, Object> map = (Map<String, Object>) obj;
            return map;
        }
        return null;
    }

    /**
     * A flow_token that is not a String, for example a number, yields null and is treated as not
     * found.
     */
    private String safeCastToString(Object obj) {
        return (obj instanceof String str) ? str : null;
    }
}
