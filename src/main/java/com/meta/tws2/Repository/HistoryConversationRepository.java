/*
 * Reactive queries over history_conversation documents, with paging.
 */
package com.meta.tws2.Repository;

import com.meta.tws2.Documents.HistoryConversation;

import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.repository.ReactiveMongoRepository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface HistoryConversationRepository extends ReactiveMongoRepository<HistoryConversation, String> {

    /**
     * idPlatform is the document id, so this is a lookup by id.
     */
    Mono<HistoryConversation> findByIdPlatform(String idPlatform);

    Flux<HistoryConversation> findAllBy(Pageable pageable);

    /**
     * The argument is a regular expression, so a + or . in a number must be escaped to match
     * literally.
     */
    Flux<HistoryConversation> findByIdPlatformRegex(String regex, Pageable pageable);

    /**
     * Paired with the regex finder to get the total for paging.
     */
    Mono<Long> countByIdPlatformRegex(String regex);
}
