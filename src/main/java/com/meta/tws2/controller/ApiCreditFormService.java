/*
 * Posts a flow token and its response map as JSON to the URL configured under credit.form.url, and
 * hands back the reply body as a string. Each call builds a new client from the injected WebClient
 * builder, and any 4xx or 5xx reply is turned into an error signal carrying the status and body.
 */
package com.meta.tws2.controller;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Slf4j
@Service
@AllArgsConstructor
public class ApiCreditFormService {

    private final WebClient.Builder webClient;
    private final Environment env;

    public Mono<String> generateLink(String flowToken, Map<String, Object> response) {
        String url = env.getProperty("credit.form.url");
        log.info("POST {}", url);
        return webClient.build()
                .post()
                .uri(url)
                .header("Content-Type", "application/json")
                .bodyValue(Map.of("flowToken", flowToken, "response", response))
                .retrieve()
                .onStatus(s -> s.is4xxClientError() || s.is5xxServerError(), resp ->
                        resp.bodyToMono(String.class)
                                .defaultIfEmpty(resp.statusCode().toString())
                                .flatMap(body -> {
                                    // When the error reply has no body, the status text stands in
                                    // for it, so the log and the exception message always hold
                                    // something. The RuntimeException makes the returned Mono fail
                                    // instead of emitting.
                                    log.warn("HTTP {} -> {}", resp.statusCode(), body);
                                    return Mono.error(new RuntimeException(
                                            "Error al invocar generate-link: " + resp.statusCode() + " :: " + body
                                    ));
                                })
                )
                .bodyToMono(String.class)
                .doOnNext(body -> log.info("generateLink response: {}", body));
    }
}
