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

    Mono<WhatsAppTemplate> getTemplateById(String Id);

    /**
     * Flat overload that takes the recipient, template name, language code, placeholder values as
     * an ordered List, type, image URL and space. The overload below takes one
     * WhatsAppTemplateRequest instead.
     */
    Mono<Void> sendMessageFromTemplate(String to, String templateName, String languageCode, List<String> placeholders,
            String type, String imageUrl, String space);

    Mono<Void> sendMessageFromTemplate(WhatsAppTemplateRequest phoneNumber);

    Mono<ImagenModel> guardarUrlImagen(String imagenUrl, String nombre);

    Mono<String> obtenerIdImagen(String imagenUrl);

    Mono<ConversationSummaryResponse> getConversationSummary(Date startDate, Date endDate);

    Mono<List<CampaignModel>> getAllConversationIncident();
}
