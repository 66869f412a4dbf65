/*
 * Reactive access to stored template image URLs.
 */
package com.meta.tws2.Repository;

import com.meta.tws2.Documents.ImagenModel;

import org.springframework.data.mongodb.repository.ReactiveMongoRepository;

import reactor.core.publisher.Mono;

public interface ImagenMessageRepository extends ReactiveMongoRepository<ImagenModel, String> {

    /**
     * idImagen is the document id, so this matches findById.
     */
    Mono<ImagenModel> findByIdImagen(String idImagen);
}
