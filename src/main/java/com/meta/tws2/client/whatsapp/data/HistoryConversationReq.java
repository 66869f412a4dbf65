/*
 * Holds a conversation's identifying fields (platform id, nickname and platform name), with
 * Lombok-generated accessors and constructors.
 */
package com.meta.tws2.client.whatsapp.data;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class HistoryConversationReq {
    private String idPlatform;
    private String nick;
    private String platform;

}
