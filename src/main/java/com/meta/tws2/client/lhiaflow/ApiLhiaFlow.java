/*
 * Posts a user's message to the LhiaFlow advisor platform as JSON and passes back the raw reply
 * text, logging both.
 */
package com.meta.tws2.client.lhiaflow;

import com.meta.tws2.client.lhiaflow.service.ApiLhiaFLowService;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

/**
 * Client for the LhiaFlow advisor platform. The URL is read from lhiaflow.api.url on every call.
 */
@Service
@AllArgsConstructor
public class ApiLhiaFlow implements ApiLhiaFLowService {
    private static final Logger log = LoggerFactory.getLogger(ApiLhiaFlow.class);

    private final WebClient.Builder webClient;
    private final Environment env;

    @Override
    public Mono<String> sendMesssageToAsesor(LhiaFlowRequest request) {
        final String API_URL = env.getProperty("lhiaflow.api.url");
        // Logs the target URL and the whole request, message text included.
        log.info("{} {}", API_URL, request);

        // Each call builds a fresh WebClient from the shared builder. Nothing is sent until the
        // returned Mono is subscribed, and retrieve turns a 4xx or 5xx reply into an error signal
        // instead of a body.
        return webClient.build()
                .post()
                .uri(API_URL)
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(request)
                .retrieve()
                .bodyToMono(String.class)
                .doOnNext(response -> log.info("response lhiaflow {}", response));
    }
}
