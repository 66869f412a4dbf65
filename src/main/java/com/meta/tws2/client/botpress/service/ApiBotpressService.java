/*
 * Declares the two webhook notifications, each returning the response body as text.
 */
package com.meta.tws2.client.botpress.service;

import reactor.core.publisher.Mono;

public interface ApiBotpressService {
    Mono<String> notifyWebHook(Object data);

    Mono<String> notifyWebHookWEB(Object data);
}
