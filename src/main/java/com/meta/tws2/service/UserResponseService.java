/*
 * Declares a reactive save of a ResponseModel that signals only completion.
 */
package com.meta.tws2.service;

import com.meta.tws2.Documents.ResponseModel;

import reactor.core.publisher.Mono;

public interface UserResponseService {
    Mono<Void> saveUserResponse(ResponseModel userResponse);
}
