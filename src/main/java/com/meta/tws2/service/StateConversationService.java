package com.meta.tws2.service;

import com.meta.tws2.data.TextMessageRequest;
import com.meta.tws2.data.UserResponse;

import reactor.core.publisher.Mono;

/**
 * The Mono<Void> methods signal only completion or failure. updateStateConversation and
 * validateAndUpdateChatFromMetaTemplate take unnamed positional strings, so callers must keep
 * their argument order.
 */
public interface StateConversationService {

    Mono<String> getStatusCoonversation(String conversationId);

    Mono<String> getCallbackIdFromConversationId(String conversationId);

    Mono<String> validateAndUpdateChatFromUserResponse(UserResponse user);

    Mono<Void> validateStateAsesor(String conversationId);

    Mono<Void> validateAndUpdateChat(String conversationId, String state, String user);

    Mono<String> validateAndUpdateChatFromApi(TextMessageRequest textMessageRequest);

    Mono<Void> updateStateCloseConversation(String conversationId);

    Mono<Void> updateStateConversation(String conversationId, String atendiendo, String name, String name1);

    Mono<Void> validateAndUpdateChatFromMetaTemplate(String name, String name1, String name2, String name3);

    Mono<Void> updateStateByConversationId(String conversationId, String state);
}
