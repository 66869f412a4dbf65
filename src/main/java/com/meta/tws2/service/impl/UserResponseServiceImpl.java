/*
 * Saves a user response after giving it a fresh random id and the current time, logging success
 * and swallowing any save error.
 */
package com.meta.tws2.service.impl;

import com.meta.tws2.Documents.ResponseModel;
import com.meta.tws2.Repository.UserResponseRepository;
import com.meta.tws2.service.UserResponseService;

import java.time.LocalDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
@Slf4j
@AllArgsConstructor
public class UserResponseServiceImpl implements UserResponseService {

    private final UserResponseRepository userResponseRepository;

    /**
     * Guarda una interacción del usuario.
     *
     * @param userResponse el modelo de respuesta del usuario
     * @return Mono<Void>
     */
    @Override
    public Mono<Void> saveUserResponse(ResponseModel userResponse){
        // Both fields are overwritten on every call, so any id or timestamp set by the caller is
        // replaced and each call stores a new record.
        userResponse.setId(UUID.randomUUID().toString());
        userResponse.setCreatedAt(LocalDateTime.now());
        return userResponseRepository.save(userResponse)
                .doOnSuccess(response -> log.info("UserResponse saved: {}", response))
                .then()
                .onErrorResume(error -> {
                    log.error("Error saving UserResponse: {}", error.getMessage());
                    return Mono.empty();
                });
    }

}
