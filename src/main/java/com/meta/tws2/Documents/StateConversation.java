package com.meta.tws2.Documents;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * The state of one conversation. The conversation id is the document id, so there is one
 * document per conversation.
 */
@Data
@NoArgsConstructor
@Document(collection = "state_conversation")
public class StateConversation {

    @Id
    private String conversationId;
    private String stateConversation;
    private String callbackId;
    private Boolean active = true;
    private LocalDateTime updatedAt = LocalDateTime.now();

    public StateConversation(String conversationId, String stateConversation) {
        this.conversationId = conversationId;
        this.stateConversation = stateConversation;
    }

    public StateConversation(String conversationId, String stateConversation, String callbackId) {
        this(conversationId, stateConversation);
        this.callbackId = callbackId;
    }
}
