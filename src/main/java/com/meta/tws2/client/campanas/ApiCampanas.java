/*
 * Sends a status-update payload as JSON to the notification URL from CampanasApiConfiguration. The
 * API key goes under a header whose name also comes from that configuration. The response body is
 * discarded. Any request or HTTP error is logged and replaced with an empty completion, so once
 * the chain is built the returned Mono does not fail.
 */
package com.meta.tws2.client.campanas;

import com.meta.tws2.client.campanas.models.CampanasApiConfiguration;
import com.meta.tws2.client.campanas.service.ApiCampanasService;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Service
@AllArgsConstructor
public class ApiCampanas implements ApiCampanasService {

    private static final Logger log = LoggerFactory.getLogger(ApiCampanas.class);

    private final WebClient.Builder webClient;
    private final CampanasApiConfiguration campanasApiConfiguration;

    @Override
    public Mono<Void> notifyStatusesMessages(Object payload) {

        log.info("Notificando actualizacion de estado");
        final String apiToken = campanasApiConfiguration.getApiKey();
        final String WHATSAPP_API_URL = campanasApiConfiguration.getNotificacion();

        // Runs before the request chain is built, so a null payload throws NullPointerException
        // directly instead of producing a Mono.
        log.warn(payload.toString());

        return webClient.build()
                .post()
                .uri(WHATSAPP_API_URL)
                .header(campanasApiConfiguration.getHeaderApikey(), apiToken)
                .contentType(MediaType.APPLICATION_JSON)
                .body(BodyInserters.fromValue(payload))
                .retrieve()
                .bodyToMono(Void.class)
                .doOnNext(response -> log.info("Message status notified: {}", response))
                .onErrorResume(err -> {
                    // Success and failure both complete empty, so callers cannot tell them apart
                    // from the result.
                    log.error("ERROR NOTIFING {}", err.getMessage());
                    // El error se registra y se descarta
                    return Mono.empty();
                });
    }

}
