/*
 * Maps one conversation to a history_conversation document whose id is the user's platform id, so
 * saving a conversation with an id already stored replaces that document instead of adding a
 * second one.
 */
package com.meta.tws2.Documents;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * One conversation of the history, keyed by the user's platform id.
 */
@Data
@NoArgsConstructor
@Document(collection = "history_conversation")
public class HistoryConversation {

    @Id
    private String idPlatform;
    private String nick;
    private String platform;
    /**
     * Taken when the object is built, not when it is saved.
     */
    private LocalDateTime updatedAt = LocalDateTime.now();

    public HistoryConversation(String idPlatform, String nick, String platform) {
        this.idPlatform = idPlatform;
        this.nick = nick;
        this.platform = platform;
    }
}
