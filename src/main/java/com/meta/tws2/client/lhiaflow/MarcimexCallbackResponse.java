package com.meta.tws2.client.lhiaflow;

import lombok.Data;

/**
 * An advisor's message for a user, as the advisor platform sends it back.
 */
@Data
public class MarcimexCallbackResponse {
    private String conversationId;
    private String roomId;
    private String channel;
    private String type;
    private Payload payload;

    @Data
    public static class Payload {
        private String text;
        private String url;
    }
}
