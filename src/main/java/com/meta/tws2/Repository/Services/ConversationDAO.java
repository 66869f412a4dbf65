/*
 * Looks up and stores conversation state documents, returning either the whole document or single
 * fields of it. The two field getters map the found document to one attribute, so an unknown
 * conversation id gives an empty Mono rather than an error.
 */
package com.meta.tws2.Repository.Services;

import com.meta.tws2.Documents.StateConversation;
import com.meta.tws2.Repository.StateConversationRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
@RequiredArgsConstructor
public class ConversationDAO {
    
    private final StateConversationRepository stateConversationRepository;

    public Mono<String> getStatusConversationByConversationId(String conversationId) {
        return stateConversationRepository.findStateConversationByConversationId(conversationId)
        .map(StateConversation::getStateConversation);
    }

    /**
     * Uses a different repository query from the status lookup but maps its result the same way,
     * keeping only the callback id.
     */
    public Mono<String> getCallbackByConversationId(String conversationId) {
        return stateConversationRepository.getCallbackByConversationId(conversationId)
        .map(StateConversation::getCallbackId);
    }

    public Mono<Boolean> existsByConversationId(String conversationId) {
        return stateConversationRepository.existsByConversationId(conversationId);
    }
    
    public Mono<StateConversation> findByConversationId(String conversationId) {
        return stateConversationRepository.findByConversationId(conversationId);
    }
    
    public Mono<StateConversation> save(StateConversation stateConversation) {
        return stateConversationRepository.save(stateConversation);
    }

}
