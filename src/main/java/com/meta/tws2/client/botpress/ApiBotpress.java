/*
 * Posts any object as JSON to one of two webhook URLs, chosen by method, and returns the raw
 * response body as a String. Each call reads its URL from the Spring Environment, converts the
 * object to a Map with the shared ObjectMapper, builds a new WebClient from the injected builder
 * and sends the Map with a JSON content type. A conversion failure comes back as an error Mono
 * instead of being thrown, so callers handle every failure in the reactive chain.
 */
package com.meta.tws2.client.botpress;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.meta.tws2.client.botpress.service.ApiBotpressService;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Service
@AllArgsConstructor
public class ApiBotpress implements ApiBotpressService {
    private static final Logger log = LoggerFactory.getLogger(ApiBotpress.class);

    private final WebClient.Builder webClient;
    private final Environment env;
    private final ObjectMapper objectMapper;

    @Override
    public Mono<String> notifyWebHookWEB(Object data) {
        // Read on every call, so the URL follows the current Environment value rather than one
        // captured at startup.
        final String API_URL = env.getProperty("botpress.webhook.web");
        log.info(API_URL);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);

        Map<String, Object> body = new HashMap<>();
        try {
            // Convertir el objeto recibido a un Map
            body = objectMapper.convertValue(data, Map.class);

            // Imprime el Map para verificar
            System.out.println("map: " + body);
        } catch (IllegalArgumentException e) {
            // convertValue reports a failed conversion with IllegalArgumentException; wrapping it
            // keeps the cause and returns before any request is built.
            return Mono.error(new RuntimeException("Error converting WebHookModel to Map on WEB notification", e));
        }

        // retrieve turns a non-2xx status into an error signal, and an empty response body makes
        // the Mono complete without a value.
        return webClient.build()
                .post()
                .uri(API_URL)
                .headers(httpHeaders -> {
                    httpHeaders.addAll(headers);
                })
                .bodyValue(body)
                .retrieve()
                .bodyToMono(String.class)
                .flatMap(response -> {
                    log.info("response lhiaflow {}", response);
                    return Mono.just(response);
                });
    }

    @Override
    public Mono<String> notifyWebHook(Object data) {
        // Same flow as the web variant; only the property key and the error message differ.
        final String API_URL = env.getProperty("botpress.webhook.whatsapp");
        log.info(API_URL);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);

        Map<String, Object> body = new HashMap<>();
        try {
            // Convertir el objeto recibido a un Map
            body = objectMapper.convertValue(data, Map.class);

            // Imprime el Map para verificar
            System.out.println("map: " + body);
        } catch (IllegalArgumentException e) {
            return Mono.error(new RuntimeException("Error converting WebHookModel to Map", e));
        }

        return webClient.build()
                .post()
                .uri(API_URL)
                .headers(httpHeaders -> {
                    httpHeaders.addAll(headers);
                })
                .bodyValue(body)
                .retrieve()
                .bodyToMono(String.class)
                .flatMap(response -> {
                    log.info("response lhiaflow {}", response);
                    return Mono.just(response);
                });
    }

}
