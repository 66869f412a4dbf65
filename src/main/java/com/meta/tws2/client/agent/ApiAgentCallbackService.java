/*
 * Defines the contract for sending extracted data to a callback endpoint and receiving its reply
 * reactively.
 */
package com.meta.tws2.client.agent;

import com.meta.tws2.data.ExtractData;

import reactor.core.publisher.Mono;

public interface ApiAgentCallbackService {
    Mono<String> sendCallback(ExtractData data);
}
