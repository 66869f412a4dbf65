/*
 * Maps one history message to a history_conversation_item document. Every constructor fills the
 * message fields and leaves the id empty. One variant also sets the message id given by Meta, and
 * another replaces the build-time createdAt with a time the caller gives.
 */
package com.meta.tws2.Documents;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * One message of a conversation, by who wrote it (rol) and the conversation state it was written
 * in (messageTypeMode).
 */
@Data
@NoArgsConstructor
@Document(collection = "history_conversation_item")
public class HistoryConversationItem {

    /**
     * Despite its name this is the document id, and no constructor sets it, so Spring Data
     * generates one on insert; a user's items are grouped by idPlatform instead, as the
     * repository's queries show.
     */
    @Id
    private String conversationId;
    private String idPlatform;
    private String platform;
    private String message;
    /**
     * Meta's message id, which findByMessageMetaId looks up; it stays null unless the
     * seven-argument constructor with messageMetaId is used.
     */
    private String messageMetaId;
    private String rol;
    private String messageTypeMode;
    private String nick;
    private LocalDateTime createdAt = LocalDateTime.now();

    public HistoryConversationItem(String idPlatform, String platform, String message, String rol,
            String messageTypeMode, String nick) {
        this.idPlatform = idPlatform;
        this.platform = platform;
        this.message = message;
        this.rol = rol;
        this.messageTypeMode = messageTypeMode;
        this.nick = nick;
    }

    public HistoryConversationItem(String idPlatform, String platform, String message, String messageMetaId,
            String rol, String messageTypeMode, String nick) {
        this(idPlatform, platform, message, rol, messageTypeMode, nick);
        this.messageMetaId = messageMetaId;
    }

    public HistoryConversationItem(String idPlatform, String platform, String message, String rol,
            String messageTypeMode, String nick, LocalDateTime createdAt) {
        this(idPlatform, platform, message, rol, messageTypeMode, nick);
        this.createdAt = createdAt;
    }
}
