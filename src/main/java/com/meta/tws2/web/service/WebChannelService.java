package com.meta.tws2.web.service;

import com.meta.tws2.client.lhiaflow.MarcimexCallbackResponse;

import org.springframework.http.ResponseEntity;

import reactor.core.publisher.Mono;

/**
 * The interface Web channel service.
 */
public interface WebChannelService {

    /**
     * Send message to Botpress.
     *
     * @param response the response
     * @return the mono
     */
    Mono<ResponseEntity<?>> sendMessageToBotpressWeb(MarcimexCallbackResponse response);
}
