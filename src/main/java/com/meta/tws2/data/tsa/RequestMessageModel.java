/*
 * Holds a message between a WhatsApp user and an advisor, with its content in a nested payload.
 */
package com.meta.tws2.data.tsa;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A message between a WhatsApp user (id) and a ThinkAgent advisor.
 */
@Data
@NoArgsConstructor
public class RequestMessageModel {
    private String type;
    private String id;
    private String channel;
    private String nick;
    private Payload payload;

    /**
     * The id comes before the type here, unlike the field order. This constructor leaves channel
     * and payload.repliedMessage null, so set them afterwards when needed.
     */
    public RequestMessageModel(String id, String type, String nick, String payloadType, String content) {
        this.id = id;
        this.type = type;
        this.nick = nick;
        this.payload = new Payload();
        this.payload.setType(payloadType);
        this.payload.setContent(content);
    }

    @Data
    public static class Payload {
        private String type;
        private String content;
        private String repliedMessage;
    }
}
