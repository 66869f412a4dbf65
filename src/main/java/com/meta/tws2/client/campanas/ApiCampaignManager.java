/*
 * Calls three endpoints of an external campaign integration service over a single WebClient whose
 * base URL comes from the injected configuration. Every request sends the configured API key in
 * the X-API-KEY header, and the context and response calls also pass the business phone as a query
 * parameter. Each method logs its outcome and turns any error into an empty completion, so callers
 * never receive an error signal.
 */
package com.meta.tws2.client.campanas;

import com.meta.tws2.client.campanas.models.CampaignManagerConfiguration;
import com.meta.tws2.client.campanas.service.ApiCampaignManagerService;
import com.meta.tws2.data.CampaignContextDto;
import com.meta.tws2.data.ExternalResponseNotificationDto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Service
public class ApiCampaignManager implements ApiCampaignManagerService {

    private static final Logger log = LoggerFactory.getLogger(ApiCampaignManager.class);

    private final CampaignManagerConfiguration config;
    private final WebClient webClient;

    /**
     * The base URL is read once here, so changing the configuration later does not redirect
     * requests.
     */
    public ApiCampaignManager(CampaignManagerConfiguration config) {
        this.config = config;
        this.webClient = WebClient.builder()
                .baseUrl(config.getBaseUrl())
                .build();
    }

    @Override
    public Mono<CampaignContextDto> getCampaignContext(String clientPhone) {
        log.info("[CAMPAIGN-MANAGER] Consultando contexto de campaña para: {}", clientPhone);

        // The client phone fills the {phone} path variable and the business phone fills the query.
        // For example, clientPhone "123" becomes
        // /api/integration/data/context/123?phoneNumber=<business phone>, with both values
        // URI-encoded.
        return webClient.get()
                .uri("/api/integration/data/context/{phone}?phoneNumber={phoneNumber}",
                        clientPhone, config.getBusinessPhone())
                .header("X-API-KEY", config.getApiKey())
                .retrieve()
                .bodyToMono(CampaignContextDto.class)
                .doOnSuccess(ctx -> log.info("[CAMPAIGN-MANAGER] Contexto recibido: {}", ctx))
                .onErrorResume(err -> {
                    // retrieve() raises an error on 4xx and 5xx statuses. Those errors, decoding
                    // failures and connection failures all end here and complete empty. An empty
                    // body also yields an empty result.
                    log.error("[CAMPAIGN-MANAGER] Error obteniendo contexto: {}", err.getMessage());
                    return Mono.empty();
                });
    }

    @Override
    public Mono<Void> sendResponseNotification(ExternalResponseNotificationDto response) {
        log.info("[CAMPAIGN-MANAGER] Enviando notificación de respuesta: {}", response);

        // The DTO is serialized as the request body. bodyToMono(Void.class) discards any response
        // body and only signals completion.
        return webClient.post()
                .uri("/api/integration/data/response?phoneNumber={phoneNumber}", config.getBusinessPhone())
                .header("X-API-KEY", config.getApiKey())
                .bodyValue(response)
                .retrieve()
                .bodyToMono(Void.class)
                .doOnSuccess(v -> log.info("[CAMPAIGN-MANAGER] Respuesta notificada con éxito."))
                .doOnError(e -> log.error("[CAMPAIGN-MANAGER] Error al notificar respuesta: {}", e.getMessage()))
                .onErrorResume(e -> Mono.empty());
    }

    @Override
    public Mono<Void> sendToTunnel(Object payload) {
        log.info("[CAMPAIGN-MANAGER] Enviando evento al túnel de integración.");

        // Unlike the other calls, this endpoint takes no business phone parameter.
        return webClient.post()
                .uri("/api/integration/webhook/tunnel")
                .header("X-API-KEY", config.getApiKey())
                .bodyValue(payload)
                .retrieve()
                .bodyToMono(Void.class)
                .doOnSuccess(v -> log.info("[CAMPAIGN-MANAGER] Evento enviado al túnel con éxito."))
                .doOnError(e -> log.error("[CAMPAIGN-MANAGER] Error al enviar evento al túnel: {}", e.getMessage()))
                .onErrorResume(e -> Mono.empty());
    }
}
