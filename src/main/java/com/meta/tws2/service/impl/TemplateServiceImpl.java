/*
 * Reads the WhatsApp template catalogue through ApiWhatsAppService and maps it into
 * WhatsAppTemplate objects, either by walking raw JSON or by copying an already typed TemplateData
 * response. A lookup by template id adds a stored image URL from ImagenMessageRepository. Both
 * send methods normalize the phone number, pick the advisor callback channel from Environment
 * properties and call the WhatsApp API. A failed send stores an unsent CampaignModel through
 * CampaignMessageDAO, while a successful one updates the conversation state and then saves a
 * history entry. Failed-send records read back through getAllConversationIncident get their
 * channel keys replaced by display titles.
 */
package com.meta.tws2.service.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.meta.tws2.Documents.CampaignModel;
import com.meta.tws2.Documents.HistoryConversationItem;
import com.meta.tws2.Documents.ImagenModel;
import com.meta.tws2.Repository.ImagenMessageRepository;
import com.meta.tws2.Repository.Services.CampaignMessageDAO;
import com.meta.tws2.client.whatsapp.service.ApiWhatsAppService;
import com.meta.tws2.data.ConversationSummaryResponse;
import com.meta.tws2.data.campaigns.whatsapp.ComponentWhatsapp;
import com.meta.tws2.data.campaigns.whatsapp.TemplateWhatsApp;
import com.meta.tws2.data.campaigns.whatsapp.WhatsAppCampaignModel;
import com.meta.tws2.data.templatesMeta.TemplateData;
import com.meta.tws2.data.templatesMeta.WhatsAppTemplate;
import com.meta.tws2.data.templatesMeta.WhatsAppTemplateRequest;
import com.meta.tws2.exceptions.TemplateNotFoundException;
import com.meta.tws2.service.HistoryConversationItemService;
import com.meta.tws2.service.StateConversationService;
import com.meta.tws2.service.TemplateService;
import com.meta.tws2.utils.StatusUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Service
@Slf4j
@AllArgsConstructor
public class TemplateServiceImpl implements TemplateService {

    private final ApiWhatsAppService whatsAppService;
    private final StateConversationService stateConversationService;
    private final HistoryConversationItemService historyConversationService;
    /**
     * Used to parse the raw catalogue JSON in getTemplates and, in the request-based send, to
     * serialize the campaign for the log only.
     */
    private final ObjectMapper objectMapper;
    /**
     * Supplies the canal.callback.default, canal.callback.cobranzas and canal.callback.ventas
     * properties, which are read again on every send rather than cached.
     */
    private final Environment env;
    /**
     * Stores a CampaignModel for each failed send and reads those records back for
     * getAllConversationIncident.
     */
    private final CampaignMessageDAO campaignMessageDAO;
    private final ImagenMessageRepository imagenRepository;


    @Override
    public Mono<List<WhatsAppTemplate>> getTemplates() {
        log.info("FILTER ALL TEMPLATES");
        // The raw response string is parsed into a tree; path() yields a missing node instead of
        // null, so absent fields become empty strings through asText, and a missing or non-array
        // "data" gives an empty list rather than an error.
        return whatsAppService.getTemplates()
                .flatMap(json -> {
                    try {
                        List<WhatsAppTemplate> templates = new ArrayList<>();

                        JsonNode rootNode = objectMapper.readTree(json);
                        JsonNode dataNode = rootNode.path("data");

                        if (dataNode.isArray()) {
                            for (JsonNode templateNode : dataNode) {
                                WhatsAppTemplate template = new WhatsAppTemplate();
                                template.setName(templateNode.path("name").asText());
                                template.setLanguage(templateNode.path("language").asText());
                                template.setStatus(templateNode.path("status").asText());
                                template.setCategory(templateNode.path("category").asText());
                                template.setId(templateNode.path("id").asText());

                                List<WhatsAppTemplate.Component> components = new ArrayList<>();
                                // Iterating a missing "components" node yields no elements, so
                                // such a template gets an empty component list; format is not
                                // copied in this variant.
                                for (JsonNode componentNode : templateNode.path("components")) {
                                    WhatsAppTemplate.Component component = new WhatsAppTemplate.Component();
                                    component.setType(componentNode.path("type").asText());
                                    component.setText(componentNode.path("text").asText());
                                    components.add(component);
                                }
                                template.setComponents(components);

                                templates.add(template);
                            }
                        }

                        return Mono.just(templates);
                    } catch (JsonProcessingException e) {
                        log.error("Error parsing templates", e);
                        return Mono.error(new RuntimeException("Error parsing templates"));
                    }
                });
    }

    @Override
    public Mono<List<WhatsAppTemplate>> getTemplatesV2() {
        log.info("FILTER ALL TEMPLATES");
        // Unlike getTemplates, this copies fields from a typed response and also copies each
        // component's format; a null response or null data list returns an empty list, and any
        // exception in the loop is turned into the same generic error by the catch-all.
        return whatsAppService.getTemplatesV2()
                .flatMap(data -> {
                    try {
                        List<WhatsAppTemplate> templates = new ArrayList<>();

                        if (data == null || data.getData() == null) {
                            return Mono.just(templates);
                        }

                        for (TemplateData.Template templateNode : data.getData()) {
                            WhatsAppTemplate template = new WhatsAppTemplate();
                            template.setName(templateNode.getName());
                            template.setLanguage(templateNode.getLanguage());
                            template.setStatus(templateNode.getStatus());
                            template.setCategory(templateNode.getCategory());
                            template.setId(templateNode.getId());

                            List<WhatsAppTemplate.Component> components = new ArrayList<>();
                            for (TemplateData.Component componentNode : templateNode.getComponents()) {
                                WhatsAppTemplate.Component component = new WhatsAppTemplate.Component();
                                component.setType(componentNode.getType());
                                component.setText(componentNode.getText());
                                component.setFormat(componentNode.getFormat());

                                components.add(component);
                            }
                            template.setComponents(components);

                            templates.add(template);
                        }

                        return Mono.just(templates);
                    } catch (Exception e) {
                        log.error("Error parsing templates", e);
                        return Mono.error(new RuntimeException("Error parsing templates"));
                    }
                });
    }

    @Override
    public Mono<WhatsAppTemplate> getTemplateById(String id) {
        // Loads the whole catalogue through getTemplatesV2 and keeps the first template whose id
        // equals the argument; when none matches, the Mono fails with TemplateNotFoundException
        // instead of completing empty.
        Mono<WhatsAppTemplate> monoTemplate = getTemplatesV2()
                .flatMapMany(Flux::fromIterable)
                .filter(template -> template.getId().equals(id))
                .next()
                .switchIfEmpty(Mono.error(new TemplateNotFoundException(id)));

        // "S/N" stands in for an empty image lookup so the chain still emits the template; for
        // example, a stored URL for this id is set as fileUrl on the same object, while no record
        // returns the template unchanged.
        return monoTemplate.flatMap(tem -> obtenerIdImagen(tem.getId()).switchIfEmpty(Mono.just("S/N"))
                .flatMap(imgUrl -> {
                    if (imgUrl.equals("S/N")) {
                        return Mono.just(tem);
                    } else {
                        tem.setFileUrl(imgUrl);
                        return Mono.just(tem);
                    }
                }));
    }

    /**
     * Removes every space, removes plus signs when the number starts with one, then replaces one
     * leading zero with "593"; for example "+593 99 123 4567" becomes "593991234567" and "099 123
     * 4567" becomes "0991234567" and then "593991234567".
     */
    private String validatePhoneNumber(String phoneNumber) {
        phoneNumber = phoneNumber.replace(" ", "");
        if (phoneNumber.startsWith("+")) {
            phoneNumber = phoneNumber.replace("+", "");
        }
        if (phoneNumber.startsWith("0")) {
            phoneNumber = "593" + phoneNumber.substring(1);
        }
        return phoneNumber;
    }

    /**
     * Null becomes an empty string so that the later Map.of calls in the payload builder, which
     * reject null values, never receive one; for example "a\t\tb \n c " becomes "a  b   c" and
     * then "a b c".
     */
    private static String cleanString(String input) {
        if (input == null) {
            return "";
        }
        // Turn tabs, newlines and carriage returns into spaces, collapse whitespace runs into one space and trim.
        return input.replaceAll("[\\t\\n\\r]", " ") // Replace tab, newline, and carriage return with a space
                .replaceAll("\\s{2,}", " ")        // Replace multiple spaces with a single space
                .trim();
    }

    /**
     * Filled once in the static block and only read afterwards; used solely by
     * getAllConversationIncident to swap a stored channel key for its display title.
     */
    private final static Map<String, String> CHANNEL_TITLES = new HashMap<>();
    static {
        CHANNEL_TITLES.put("45fe8e1646aa61-e0901b1abd129c-68dc0ee3ddd74d", "ATENCIÓN CLIENTE");
        CHANNEL_TITLES.put("6bf1a1f91cd9b8-b7720508e294b9-0d07ec71d2be65", "COBRANZAS");
        CHANNEL_TITLES.put("4f6e419d3a8b25-6dbdcf5ab9486b-62ec01ee0ab6bc", "VENTAS");
        CHANNEL_TITLES.put("62e80355d4463f-bf7e415142af71-5e24020cef4625", "SERVICIO TÉCNICO");
    }

    @Override
    public Mono<Void> sendMessageFromTemplate(String pNumber, String templateName, String language, List<String> parameters, String canal, String template_completo, String categoria) {
        log.info("Information template with channel {}, {}", canal, categoria);
        // Every parameter is cleaned before it enters the payload, so line breaks and repeated
        // spaces never reach the body text.
        List<String> scapedParameters = parameters.stream().map(TemplateServiceImpl::cleanString).collect(Collectors.toList());
        log.info("Parameters: {}", scapedParameters);
        String phoneNumber = validatePhoneNumber(pNumber);
        String canalDefecto =  env.getProperty("canal.callback.default");
        String cobranzas = env.getProperty("canal.callback.cobranzas");
        String ventas = env.getProperty("canal.callback.ventas");

        String canal_asesor;
        // Same mapping as getCanal: "1" selects the cobranzas property, "2" the ventas property
        // and any other code the default one.
        switch (canal){
            case "1":
                canal_asesor = cobranzas;
                break;
            case "2": canal_asesor = ventas;
                break;
            default: canal_asesor = canalDefecto;

        }
        log.info("Canal asesor: " +canal_asesor);

        // The payload is built as nested maps: messaging_product, recipient, type "template", and
        // a template with name, language code and a single body component. For example, parameters
        // ["Ana", "10"] become two {"type":"text","text":...} entries in the same order. No header
        // component is sent here.
        Map<String, Object> payload = new HashMap<>();
        payload.put("messaging_product", "whatsapp");
        payload.put("to", phoneNumber);
        payload.put("type", "template");

        Map<String, Object> template = new HashMap<>();
        template.put("name", templateName);
        template.put("language", Map.of("code", language));
        template.put("components", List.of(
                Map.of(
                        "type", "body",
                        "parameters", scapedParameters.stream()
                                .map(param -> Map.of("type", "text", "text", param))
                                .collect(Collectors.toList())
                )
        ));
        payload.put("template", template);

        // Built before sending with the full template text, but saved only after the API call
        // succeeds.
        HistoryConversationItem userHistoryConversation = new HistoryConversationItem(phoneNumber, "whatsapp", template_completo,
                StatusUtil.ST_THINKAGENT, "CAMPANA", "User");

        // doOnError only observes the failure, so the error still reaches the caller; the unsent
        // campaign record is saved through a separate subscribe, so this chain neither waits for
        // that save nor sees its errors.
        return whatsAppService.sendMessageTemplateToWhatsAppAPI(payload).doOnError(e -> {
                    log.error("Error sending message to " + phoneNumber + ": " + e.getMessage());
                    if(e instanceof WebClientResponseException webClientResponseException) {
                        String errorBody = webClientResponseException.getResponseBodyAsString();
                        log.error("Error body from WhatsApp API: {}", errorBody);
                    }
                    CampaignModel camp = new CampaignModel();
                    camp.setConversationId(phoneNumber);
                    camp.setMessageTemplate(template_completo);
                    camp.setCategoria(categoria);
                    camp.setCanal(canal_asesor);
                    camp.setSend(false);

                    campaignMessageDAO.save(camp).subscribe();
                }
        ).flatMap(response -> {
                    log.info("Response from WhatsApp API: {}", response);
                    // The state update and the history save run one after the other through then;
                    // an error from either is logged and passed on to the caller.
                    return stateConversationService.validateAndUpdateChatFromMetaTemplate(phoneNumber, canal_asesor, template_completo, categoria)
                            .then(historyConversationService.save(userHistoryConversation)).doOnError(e -> log.error("ERROR AL CAMBIAR EL ESTADO", e));
                }
        );
    }

    @Override
    public Mono<ConversationSummaryResponse> getConversationSummary(Date fecha_inicio, Date fecha_fin) {
        return whatsAppService.getConversationSummary(fecha_inicio, fecha_fin);
    }


    @Override
    public Mono<List<CampaignModel>> getAllConversationIncident() {
        // Titles replace the channel key on the loaded objects only, and nothing is written back;
        // keys missing from CHANNEL_TITLES are left as stored.
        return campaignMessageDAO.getAllConversationIncident()
                .map(campaignList -> {
                    campaignList.forEach(campaign -> {
                        String title = CHANNEL_TITLES.get(campaign.getCanal());
                        if (title != null) {
                            campaign.setCanal(title);
                        }
                    });
                    return campaignList;
                });
    }

    @Override
    public Mono<Void> sendMessageFromTemplate(WhatsAppTemplateRequest request) {
        try {
            // Header and body components are added in that order, each only when its generator
            // returns non-null, so a request with neither sends an empty component list.
            ArrayList<ComponentWhatsapp> components = new ArrayList<>();
            ComponentWhatsapp headerCompoent = request.generarHeaderComponent(request.getHeader());
            if (headerCompoent != null)
                components.add(headerCompoent);

            ComponentWhatsapp bodyComponent = request.generarBodyComponent(request.getBody());
            log.info("Body component: {}", bodyComponent);
            if (bodyComponent != null)
                components.add(bodyComponent);

            TemplateWhatsApp template = new TemplateWhatsApp(request.getTemplateName(), components, request.getLanguage());
            String phoneNumber = validatePhoneNumber(request.getNumber());

            WhatsAppCampaignModel campaign = new WhatsAppCampaignModel(phoneNumber, template);

            // The JSON string is built only for logging; a serialization failure is caught below
            // and returned as an error Mono before any send happens.
            String campaignJson = objectMapper.writeValueAsString(campaign);
            log.info("Sending template message to numbers, {}", campaignJson);

            log.info("Sending template message to numbers");

            String canal_asesor = getCanal(request.getCanal());

            HistoryConversationItem userHistoryConversation = new HistoryConversationItem(phoneNumber, "whatsapp", request.getTemplate(),
                    StatusUtil.ST_THINKAGENT, "CAMPANA", "User");

            // Same failure and success handling as the parameter-list variant, using the request's
            // template text and category.
            return whatsAppService.sendMessageTemplateToWhatsAppAPIV2(campaign).doOnError(e -> {
                        log.error("Error sending message to " + phoneNumber + ": " + e.getMessage());
                        if(e instanceof WebClientResponseException webClientResponseException) {
                            String errorBody = webClientResponseException.getResponseBodyAsString();
                            log.error("Error body from WhatsApp API: {}", errorBody);
                        }
                        CampaignModel camp = new CampaignModel();
                        camp.setConversationId(phoneNumber);
                        camp.setMessageTemplate(request.getTemplate());
                        camp.setCategoria(request.getCategoria());
                        camp.setCanal(canal_asesor);
                        camp.setSend(false);

                        campaignMessageDAO.save(camp).subscribe();
                    }
            ).flatMap(response -> {
                        log.info("Response from WhatsApp API: {}", response);
                        return stateConversationService.validateAndUpdateChatFromMetaTemplate(phoneNumber, canal_asesor, request.getTemplate(), request.getCategoria())
                                .then(historyConversationService.save(userHistoryConversation)).doOnError(e -> log.error("ERROR AL CAMBIAR EL ESTADO", e));
                    }
            );
        } catch (Exception e) {
            // Turns exceptions thrown while building the request into an error Mono, so the caller
            // always gets a Mono; errors raised later inside the returned chain are not handled by
            // this catch.
            return Mono.error(e);
        }
    }

    private String getCanal(String codigoCanal) {
        String canalDefecto =  env.getProperty("canal.callback.default");
        String cobranzas = env.getProperty("canal.callback.cobranzas");
        String ventas = env.getProperty("canal.callback.ventas");


        switch (codigoCanal) {
            case "1":
                return cobranzas;
            case "2":
                return ventas;
            default:
                return canalDefecto;
        }
    }

    /**
     * Stores the pairing of id and URL that obtenerIdImagen reads back when getTemplateById adds
     * fileUrl.
     */
    @Override
    public Mono<ImagenModel> guardarUrlImagen(String id, String url) {
        ImagenModel imagen = new ImagenModel(id, url);
        return imagenRepository.save(imagen);
    }

    @Override
    public Mono<String> obtenerIdImagen(String id) {
        // Completes empty when no record exists for the id; getTemplateById turns that empty
        // result into its "S/N" case.
        return imagenRepository.findByIdImagen(id)
                .map(ImagenModel::getUrlImagen);
    }

}
