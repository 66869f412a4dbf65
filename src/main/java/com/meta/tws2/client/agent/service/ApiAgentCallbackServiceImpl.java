/*
 * Posts ExtractData as JSON to a callback URL read from configuration and emits the response body
 * as a String. Error HTTP statuses become exceptions that carry the response body. Every error is
 * then logged and replaced by an empty string, so the returned Mono never fails.
 */
package com.meta.tws2.client.agent.service;

import com.meta.tws2.client.agent.ApiAgentCallbackService;
import com.meta.tws2.data.ExtractData;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Service
@RequiredArgsConstructor
@Slf4j
public class ApiAgentCallbackServiceImpl implements ApiAgentCallbackService {

    private final WebClient.Builder webClient;
    private final Environment env;

    @Override
    public Mono<String> sendCallback(ExtractData data) {
        // The URL is read from the Environment on every call rather than once at startup.
        final String url = env.getProperty("tcs.api.url.callback");
        log.info("CONNECTING TO TCS CALLBACK {} - data: {}", url, data);

        // A new WebClient is built from the shared builder on each call.
        return webClient.build()
                .post()
                .uri(url)
                .header("Content-Type", "application/json")
                .bodyValue(data)
                .retrieve()
                .onStatus(
                        status -> status.is4xxClientError() || status.is5xxServerError(),
                        clientResponse -> clientResponse.bodyToMono(String.class)
                                .defaultIfEmpty(clientResponse.statusCode().toString())
                                .flatMap(body -> {
                                    // When the error response has no body, the status text takes
                                    // its place, so a bare 503 still logs and reports a readable
                                    // reason.
                                    log.warn("TCS callback HTTP {} -> {}", clientResponse.statusCode(), body);
                                    return Mono.error(new RuntimeException(
                                            "Error TCS callback: " + clientResponse.statusCode() + " :: " + body));
                                })
                )
                .bodyToMono(String.class)
                .doOnNext(resp -> log.info("TCS callback response: {}", resp))
                .onErrorResume(e -> {
                    // Callers cannot tell a failed callback from an empty successful reply,
                    // because both emit "".
                    log.error("Error calling TCS callback", e);
                    return Mono.just("");
                });
    }
}
