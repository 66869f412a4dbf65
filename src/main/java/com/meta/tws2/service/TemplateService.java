package com.meta.tws2.service;

import com.meta.tws2.Documents.CampaignModel;
import com.meta.tws2.Documents.ImagenModel;
import com.meta.tws2.data.ConversationSummaryResponse;
import com.meta.tws2.data.templatesMeta.WhatsAppTemplate;
import com.meta.tws2.data.templatesMeta.WhatsAppTemplateRequest;

import java.util.Date;
import java.util.List;

import reactor.core.publisher.Mono;

public interface TemplateService {

    Mono<List<WhatsAppTemplate>> getTemplates();

    Mono<List<WhatsAppTemplate>> getTemplatesV2();

    Mono<WhatsAppTemplate> getTemplateById(String id);

    /**
     * Flat overload that takes the recipient, template name, language code, placeholder values as
     * an ordered List, channel code, the full template text kept in the history and the category.
     * The overload below takes one WhatsAppTemplateRequest instead.
     */
    Mono<Void> sendMessageFromTemplate(String to, String templateName, String languageCode, List<String> placeholders,
            String canal, String template_completo, String categoria);

    Mono<Void> sendMessageFromTemplate(WhatsAppTemplateRequest request);

    Mono<ImagenModel> guardarUrlImagen(String id, String url);

    Mono<String> obtenerIdImagen(String id);

    Mono<ConversationSummaryResponse> getConversationSummary(Date startDate, Date endDate);

    Mono<List<CampaignModel>> getAllConversationIncident();
}
