/*
 * Declares two reactive sends, one from ExtractData and one from a RequestMessageModel, each
 * yielding an HTTP response entity with a String body.
 */
package com.meta.tws2.service;

import com.meta.tws2.data.ExtractData;
import com.meta.tws2.data.tsa.RequestMessageModel;

import org.springframework.http.ResponseEntity;

import reactor.core.publisher.Mono;

public interface ThinkAgentService {

    Mono<ResponseEntity<String>> sendMessageToTAS(ExtractData messageModel);

    Mono<ResponseEntity<String>> sendMessageToWhatsappFromTSA(RequestMessageModel requestMessageModel);
}
