package com.meta.tws2.service;

import com.meta.tws2.data.TextMessageRequest;
import com.meta.tws2.data.UserResponse;

import reactor.core.publisher.Mono;

/**
 * The Mono<Void> methods signal only completion or failure. updateStateConversation and
 * validateAndUpdateChatFromMetaTemplate take several strings in a row, so callers must keep
 * their argument order.
 */
public interface StateConversationService {

    Mono<String> getStatusCoonversation(String conversationId);

    Mono<String> getCallbackIdFromConversationId(String conversationId);

    Mono<String> validateAndUpdateChatFromUserResponse(UserResponse userResponse);

    Mono<Void> validateStateAsesor(String conversationId);

    Mono<Void> validateAndUpdateChat(String conversationId, String state, String callback);

    Mono<String> validateAndUpdateChatFromApi(TextMessageRequest textMessageRequest);

    Mono<Void> updateStateCloseConversation(String conversationId);

    Mono<Void> updateStateConversation(String conversationId, String event, String callback, String nick);

    Mono<Void> validateAndUpdateChatFromMetaTemplate(String conversationId, String canalCallback, String campaignMessage,
            String categoria);

    Mono<Void> updateStateByConversationId(String conversationId, String state);
}
