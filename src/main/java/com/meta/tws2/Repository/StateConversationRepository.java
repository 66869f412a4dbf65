/*
 * Reactive access to the single state document of each conversation.
 */
package com.meta.tws2.Repository;

import com.meta.tws2.Documents.StateConversation;

import org.springframework.data.mongodb.repository.ReactiveMongoRepository;

import reactor.core.publisher.Mono;

public interface StateConversationRepository extends ReactiveMongoRepository<StateConversation, String> {

    Mono<StateConversation> findStateConversationByConversationId(String conversationId);

    /**
     * Returns the whole state document, not just callbackId, found by the same id as the other
     * finders.
     */
    Mono<StateConversation> getCallbackByConversationId(String conversationId);

    Mono<Boolean> existsByConversationId(String conversationId);

    Mono<StateConversation> findByConversationId(String conversationId);
}
