/*
 * Reactive queries over history_conversation_item documents, selected by the user's platform id or
 * by Meta's message id.
 */
package com.meta.tws2.Repository;

import com.meta.tws2.Documents.HistoryConversationItem;

import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.repository.ReactiveMongoRepository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface HistoryConversationItemRepository extends ReactiveMongoRepository<HistoryConversationItem, String> {

    /**
     * Returns a Mono, so if two items share one Meta id the query ends with an error instead of
     * picking one.
     */
    Mono<HistoryConversationItem> findByMessageMetaId(String messageMetaId);

    Mono<Long> countByIdPlatform(String idPlatform);

    /**
     * One page of a user's items; their order comes only from the Pageable's sort.
     */
    Flux<HistoryConversationItem> findAllByIdPlatform(String idPlatform, Pageable pageable);
}
