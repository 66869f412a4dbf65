/*
 * REST endpoints under /api that pass advisor replies on to WhatsApp or the web channel, send text
 * and media to WhatsApp users, and hand template, analytics and image-URL requests to
 * TemplateService. The /asesor handler converts a loose JSON body into a callback object and
 * builds a history entry. It then routes by channel and message type. For text it calls this
 * class's own sendText handler, and failIfNotSent turns that handler's 500 reply back into an
 * error. Text sends first run StateConversationService.validateAndUpdateChatFromApi and only then
 * call the WhatsApp API. Every handler returns a Reactor Mono, so no step runs until the framework
 * subscribes.
 */
package com.meta.tws2.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.meta.tws2.Documents.CampaignModel;
import com.meta.tws2.Documents.HistoryConversationItem;
import com.meta.tws2.Documents.ImagenModel;
import com.meta.tws2.client.lhiaflow.MarcimexCallbackResponse;
import com.meta.tws2.client.whatsapp.service.ApiWhatsAppService;
import com.meta.tws2.data.ConversationSummaryResponse;
import com.meta.tws2.data.DateConversation;
import com.meta.tws2.data.FileMessageRequestFromHiper;
import com.meta.tws2.data.TextMessageRequest;
import com.meta.tws2.data.templatesMeta.WhatsAppTemplate;
import com.meta.tws2.data.templatesMeta.WhatsAppTemplateRequest;
import com.meta.tws2.service.HistoryConversationItemService;
import com.meta.tws2.service.StateConversationService;
import com.meta.tws2.service.TemplateService;
import com.meta.tws2.utils.StatusUtil;
import com.meta.tws2.web.service.WebChannelService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RestController
@RequestMapping("/api")
public class WhatsappController {
    
    private static final Logger log = LoggerFactory.getLogger(WhatsappController.class);

    private final StateConversationService stateConversationService;
    
    /**
     * Read only in /asesor, for the "canal.callback.default" property passed on when a closing
     * rating message resets the chat state.
     */
    private final Environment env;

    private final ApiWhatsAppService whatsAppService;

    private final TemplateService templateService;

    /**
     * Turns the untyped /asesor body into MarcimexCallbackResponse.
     */
    private final ObjectMapper mapper;

    private final HistoryConversationItemService historyConversationService;

    private final WebChannelService webChannelService;

    /**
     * The body is taken as Object, so any JSON shape deserializes and is only checked by the
     * conversion below. A null type throws NullPointerException while the history entry is built,
     * before any routing happens.
     */
    @PostMapping("/asesor")
    public Mono<Void> receiveTemplateMessage(@RequestBody Object request) {

        // Convert the incoming request to the MarcimexCallbackResponse object.
        log.info("Sending message from lhiaflow {}", request);

        // Get the default callback for the asesor.
        String defaultCallback = env.getProperty("canal.callback.default");
        MarcimexCallbackResponse obj = mapper.convertValue(request, MarcimexCallbackResponse.class);

        // A null channel is recorded as "indefinido", and any other value is lower-cased, so "WEB"
        // becomes "web" in the history entry.
        String channel = obj.getChannel() == null ? "indefinido" : obj.getChannel().toLowerCase();

        /** Construye la conversación de history log */
        HistoryConversationItem userHistoryConversation = new HistoryConversationItem(
            obj.getConversationId(),
            channel,
            obj.getType().equals("text") ? obj.getPayload().getText() :  "Archivo de tipo ["+obj.getType()+"]",
            "ASESOR",
            "ASESOR",
            "User"
        );

        // The web channel (any letter case) stops here: the history entry is saved, then the
        // message goes to Botpress web, and none of the type branches below run.
        if (obj.getChannel() != null && obj.getChannel().equalsIgnoreCase("WEB")) {
            // sendMessageToBotpressWeb is called while the chain is built, but its Mono is
            // subscribed only after the save completes.
            return historyConversationService.save(userHistoryConversation)
            .then(webChannelService.sendMessageToBotpressWeb(obj))
            .then();
        }

        
        /**
         * Verify the case type early and return a Mono.empty() if the case is not found.
         * This ensures the remaining code only executes when the case type is valid.
         */
        if (obj.getType().equals("text")) {
            // Construct the TextMessageRequest object from the callback response.
            TextMessageRequest model = new TextMessageRequest();
            // Fixed to "whatsapp" because web-channel messages have already returned above.
            model.setChannel("whatsapp");
            model.setMessage(obj.getPayload().getText());
            // On this path the conversation id serves as the recipient phone number.
            model.setPhoneNumber(obj.getConversationId());

            // The phrase ends before the accented letter, so both "CONVERSACIÓN" and
            // "CONVERSACION" in any case match. A match marks the closing rating message.
            if (model.getMessage().toUpperCase().contains("POR FAVOR CALIFICA ESTA CONVERSACI")) {
                // The state is reset to ST_NORMAL first. If the send then fails, the reset stays
                // in place, while the history save is skipped because the error skips the later
                // then steps.
                return stateConversationService
                        .validateAndUpdateChat(obj.getConversationId(), StatusUtil.ST_NORMAL, defaultCallback)
                        .then(sendTextMessage(model).flatMap(this::failIfNotSent))
                        .then(historyConversationService.save(userHistoryConversation))
                        .doOnError(error -> log.error("ERROR AL ENVIAR MENSAJES: ", error))
                        .then();
            }

            /** Execute the operations in the order they should be executed.
             * The order of the operations is as follows:
             * 1. Send the message through WhatsApp API
             * 2. Save to history database
             * 3. Validate the asesor state
             */
            return sendTextMessage(model)
                    .flatMap(this::failIfNotSent)
                    .then(historyConversationService.save(userHistoryConversation))
                    .then(stateConversationService.validateStateAsesor(obj.getConversationId()))
                    .doOnError(error -> log.error("ERROR AL ENVIAR MENSAJES: ", error))
                    .then();
        } 
        
            // Media branches send first, then validate the advisor state, then save history, which
            // is the reverse of the text path's last two steps. A send error skips both later
            // steps.
            if (obj.getType().equals("image")) {
                FileMessageRequestFromHiper model = new FileMessageRequestFromHiper();
                model.setCaption("imagen");
                // The payload URL is passed on as the file location for WhatsApp to fetch.
                model.setFileUrl(obj.getPayload().getUrl());
                model.setPhoneNumber(obj.getConversationId());
    
                return whatsAppService.sendImageMessage(model)
                        .then(stateConversationService.validateStateAsesor(obj.getConversationId()))
                        .then(historyConversationService.save(userHistoryConversation))
                        .then();
            } else if (obj.getType().equals("video")) {
                FileMessageRequestFromHiper model = new FileMessageRequestFromHiper();
                model.setCaption("video");
                model.setFileUrl(obj.getPayload().getUrl());
                model.setPhoneNumber(obj.getConversationId());
    
                return whatsAppService.sendVideoMessage(model)
                        .then(stateConversationService.validateStateAsesor(obj.getConversationId()))
                        .then(historyConversationService.save(userHistoryConversation))
                        .doOnError(error -> log.error("ERROR AL ENVIAR VIDEOS: ", error))
                        .then();
            } else if (obj.getType().equals("file")) {
                // The "file" type is sent as a WhatsApp document with the fixed caption
                // "document".
                FileMessageRequestFromHiper model = new FileMessageRequestFromHiper();
                model.setCaption("document");
                model.setFileUrl(obj.getPayload().getUrl());
                model.setPhoneNumber(obj.getConversationId());
    
                return whatsAppService.sendDocumentMessage(model)
                        .then(stateConversationService.validateStateAsesor(obj.getConversationId()))
                        .then(historyConversationService.save(userHistoryConversation))
                        .doOnError(error -> log.error("ERROR AL ENVIAR VIDEOS: ", error))
                        .then();
    
            }
        

        // Any other type, such as "audio", sends nothing and saves no history; the entry built
        // above is discarded.
        return Mono.empty();
    }

    /**
     * The sendText endpoint answers a failed send with a 500 response; this turns it back into an
     * error, so that an advisor's text that was not delivered is neither stored nor changes the state.
     */
    private Mono<ResponseEntity<String>> failIfNotSent(ResponseEntity<String> response) {
        // Example: a 500 reply with body "Failed to send text message" becomes
        // IllegalStateException("Failed to send text message"). This skips the following then
        // steps and reaches the doOnError logger.
        return response.getStatusCode().is2xxSuccessful() ? Mono.just(response)
                : Mono.error(new IllegalStateException(response.getBody()));
    }

    /**
     * Liveness check that always answers {"status":"success"} without touching any service.
     */
    @GetMapping("/test")
    public Mono<?> test() {
        
        Map<String, Object> successResponse = new HashMap<>();

        log.info("ENTRA AL SERVICIO CONSULTADO");

        successResponse.put("status", "success");

        return Mono.just(successResponse);
    }

    /**
     * Runs the same steps as sendText but answers with a JSON map. Any error from state validation
     * or from the send becomes a 500 with a generic message, and only the exception message is
     * logged.
     */
    @PostMapping("/send-message")
    public Mono<ResponseEntity<Map<String, Object>>> sendTextMessageTestHiper(
            @org.springframework.web.bind.annotation.RequestBody TextMessageRequest req) {

        log.info("Sending message from hiper {}", req.getPhoneNumber());
        // If the state Mono completes empty, flatMap never calls the send and no success map is
        // built.
        return stateConversationService.validateAndUpdateChatFromApi(req)
                .doOnNext(estado -> log.warn("\n\n\nEstado de la conversación: " + estado + "\n\n\n"))
                .flatMap(estado -> whatsAppService.sendTextMessage(req))
                .map(response -> {
                    Map<String, Object> successResponse = new HashMap<>();
                    successResponse.put("status", "success");
                    successResponse.put("message", "Mensaje de texto enviado correctamente.");
                    return ResponseEntity.ok(successResponse);
                }).onErrorResume(e -> {
                    log.error("Failed to send text message: {}", e.getMessage());
                    Map<String, Object> errorResponse = new HashMap<>();
                    errorResponse.put("status", "error");
                    errorResponse.put("error", "Error al enviar el mensaje, contacte al administrador.");
                    return Mono
                            .just(ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(errorResponse));
                });
    }

    /**
     * Also called directly by /asesor. Its 500 reply on failure is what failIfNotSent turns back
     * into an error, so changing that status changes /asesor's error handling.
     */
    @PostMapping("/sendText")
    public Mono<ResponseEntity<String>> sendTextMessage(@RequestBody TextMessageRequest req) {
        log.info("Req on controller {}", req.getPhoneNumber());
        return stateConversationService.validateAndUpdateChatFromApi(req)
                .doOnNext(estado -> log.warn("Estado de la conversación: {}", estado))
                .flatMap(estado -> whatsAppService.sendTextMessage(req))
                .map(response -> ResponseEntity.ok("Text message sent successfully!")).onErrorResume(e -> {
                    log.error("Failed to send template message ", e);
                    return Mono
                            .just(ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                                    .body("Failed to send text message"));
                });
    }

    /**
     * Calls the WhatsApp service directly with no conversation-state check. Any error becomes a
     * 500, and its message is printed to standard output rather than the logger.
     */
    @PostMapping("/sendImage")
    public Mono<ResponseEntity<String>> sendImageMessageReactive(
            @RequestBody FileMessageRequestFromHiper imageMessageRequest) {
        return whatsAppService.sendImageMessage(imageMessageRequest)
                .map(response -> ResponseEntity.ok("Image message sent successfully!")).onErrorResume(e -> {
                    System.out.println("Failed to send image message: " + e.getMessage());
                    return Mono.just(ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                            .body("Failed to send image message"));
                });
    }

    /**
     * Follows the image handler step for step, calling the video send instead.
     */
    @PostMapping("/sendVideo")
    public Mono<ResponseEntity<String>> sendVideoMessageReactive(
            @RequestBody FileMessageRequestFromHiper videoMessageRequest) {
        return whatsAppService.sendVideoMessage(videoMessageRequest)
                .map(response -> ResponseEntity.ok("Video message sent successfully!")).onErrorResume(e -> {
                    System.out.println("Failed to send image message: " + e.getMessage());
                    return Mono.just(ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                            .body("Failed to send image message"));
                });
    }

    /**
     * Follows the image handler step for step, calling the document send instead.
     */
    @PostMapping("/sendDocument")
    public Mono<ResponseEntity<String>> sendDocumentMessageReactive(
            @RequestBody FileMessageRequestFromHiper documentMessageRequest) {
        return whatsAppService.sendDocumentMessage(documentMessageRequest)
                .map(response -> ResponseEntity.ok("Document message sent successfully!")).onErrorResume(e -> {
                    System.out.println("Failed to send image message: " + e.getMessage());
                    return Mono.just(ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                            .body("Failed to send image message"));
                });
    }

    @GetMapping("/templates")
    public Mono<List<WhatsAppTemplate>> getTemplates() throws Exception {
        return templateService.getTemplatesV2();
    }

    @GetMapping("/templates/{id}")
    public Mono<WhatsAppTemplate> getTemplateById(
            @PathVariable(value = "id", required = true) String id) {
        return templateService.getTemplateById(id);
    }

    /**
     * Returns Mono<Void>, so the caller gets an empty body once the template send completes.
     */
    @PostMapping("/send-template")
    public Mono<Void> sendTemplate(@RequestBody WhatsAppTemplateRequest request) {
        return templateService.sendMessageFromTemplate(request);
    }

    /**
     * Only the start and end dates in the body are passed on; the summary holds per-category
     * entries and a total cost.
     */
    @PostMapping(value = "/analytics-conversation", produces = "application/json")
    public Mono<ConversationSummaryResponse> getConversationSummary(@RequestBody DateConversation dateConversation) {
        return templateService.getConversationSummary(dateConversation.getFecha_inicio(),
                dateConversation.getFecha_fin());
    }

    @GetMapping("/conversations-incidents")
    public Mono<List<CampaignModel>> getAllConversationIncident() {
        return templateService.getAllConversationIncident();
    }

    /**
     * Stores the id and URL pair taken from the body and returns the saved model.
     */
    @PostMapping("/imagen-url")
    public Mono<ImagenModel> guardarImagen(@RequestBody ImagenModel body) {
        log.info("Guardando imagen {}", body);
        return templateService.guardarUrlImagen(body.getIdImagen(), body.getUrlImagen());
    }

    /**
     * Returns the value stored for the given id.
     */
    @GetMapping("/imagen-url/{id}")
    public Mono<String> obtenerImagen(@PathVariable String id) {
        log.info("Obteniendo imagen {}", id);
        return templateService.obtenerIdImagen(id);
    }

    /**
     * Sole constructor, so Spring injects all seven dependencies through it.
     */
    public WhatsappController(final StateConversationService stateConversationService, final Environment env,
            final ApiWhatsAppService whatsAppService, final TemplateService templateService, final ObjectMapper mapper,
            final HistoryConversationItemService historyConversationService, final WebChannelService webChannelService) {
        this.stateConversationService = stateConversationService;
        this.env = env;
        this.whatsAppService = whatsAppService;
        this.templateService = templateService;
        this.mapper = mapper;
        this.historyConversationService = historyConversationService;
        this.webChannelService = webChannelService;
    }
}
