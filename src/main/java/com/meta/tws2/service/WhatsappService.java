/*
 * Declares a reactive text send to a recipient that yields the HTTP response entity.
 */
package com.meta.tws2.service;

import org.springframework.http.ResponseEntity;

import reactor.core.publisher.Mono;

public interface WhatsappService {
    Mono<ResponseEntity<String>> sendTextMessage(String to, String message);
}
