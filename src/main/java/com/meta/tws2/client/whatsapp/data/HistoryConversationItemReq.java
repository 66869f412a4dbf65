/*
 * Carries one history message as plain strings, with createdAt as formatted text instead of a
 * date.
 */
package com.meta.tws2.client.whatsapp.data;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * createdAt as dd-MM-yyyy HH:mm:ss.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class HistoryConversationItemReq {
    private String idPlatform;
    private String platform;
    private String message;
    private String rol;
    private String messageTypeMode;
    private String nick;
    private String createdAt;
}
