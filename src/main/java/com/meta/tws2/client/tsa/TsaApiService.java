/*
 * Posts a message for a ThinkAgent advisor to the channel given by callbackId and passes back the
 * raw reply text, logging both.
 */
package com.meta.tws2.client.tsa;

import com.meta.tws2.data.tsa.RequestMessageModel;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

/**
 * Client for the ThinkAgent API. tsa.api.url holds {callbackId}, the advisor channel the message
 * goes to.
 */
@Service
@AllArgsConstructor
public class TsaApiService {
    private static final Logger log = LoggerFactory.getLogger(TsaApiService.class);

    private final WebClient.Builder webClient;
    private final Environment env;

    public Mono<String> sendMesssageToAsesor(RequestMessageModel request, String callbackId) {
        final String API_URL = env.getProperty("tsa.api.url");
        // Logs the URL template, the channel and the whole request.
        log.info("{} {} {}", API_URL, callbackId, request);

        // uri(template, callbackId) expands and encodes the placeholder: with tsa.api.url ending
        // in /thinkagent/{callbackId} and callbackId abc, the post goes to /thinkagent/abc.
        // Nothing is sent until subscription, and a 4xx or 5xx reply arrives as an error.
        return webClient.build()
                .post()
                .uri(API_URL, callbackId)
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(request)
                .retrieve()
                .bodyToMono(String.class)
                .doOnNext(response -> log.info("response thinkagent {}", response));
    }
}
