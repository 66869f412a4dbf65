/*
 * Receives campaign-state webhooks and normalizes the phone number. Fills defaults for a missing
 * channel, template name and category, then passes everything to StateConversationService to
 * validate and update the chat. then() discards the service's result, so the response completes
 * empty after the update, or fails with its error.
 */
package com.meta.tws2.controller;

import com.meta.tws2.data.CampaignStateRequestDto;
import com.meta.tws2.service.StateConversationService;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RestController
@RequestMapping("/webhook/tsa/sendMessage/api/integration")
@AllArgsConstructor
@Slf4j
public class IntegrationController {

    private final StateConversationService stateConversationService;

    @PostMapping("/campaign-state")
    public Mono<Void> updateCampaignState(@RequestBody CampaignStateRequestDto request) {

        log.info("🚀 [INTEGRATION] Recepción de estado de campaña - Payload: {}", request);

        // Removes every plus sign and then the surrounding whitespace, so " +51999" becomes
        // "51999". A null phone throws here, before the service is called.
        String normalizedPhone = request.getPhone().replace("+", "").trim();

        // Si el canal es NULL o vacío lo normalizamos.
        String canalCallback = (request.getCanal() == null || request.getCanal().isEmpty()) ? "CAMPAIGN_MANAGER" : request.getCanal();

        // Unlike the channel, the template name and category fall back only on null, so an empty
        // string is passed through unchanged.
        return stateConversationService.validateAndUpdateChatFromMetaTemplate(
                normalizedPhone,
                canalCallback,
                request.getTemplateName() != null ? request.getTemplateName() : "CAMPANA",
                request.getCategory() != null ? request.getCategory() : "MARKETING"
        ).then();
    }
}
