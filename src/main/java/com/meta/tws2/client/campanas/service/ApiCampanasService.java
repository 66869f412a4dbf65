/*
 * Declares a status notification whose Mono carries no value, only completion or error.
 */
package com.meta.tws2.client.campanas.service;

import reactor.core.publisher.Mono;

public interface ApiCampanasService {

    Mono<Void> notifyStatusesMessages(Object payload);
}
