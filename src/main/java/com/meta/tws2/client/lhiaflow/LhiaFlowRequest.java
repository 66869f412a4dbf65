package com.meta.tws2.client.lhiaflow;

import lombok.Data;

/**
 * A user's message for the LhiaFlow advisor platform.
 */
@Data
public class LhiaFlowRequest {
    private String conversationChatId;
    private String channel;
    private String message;
    private String type;
    private String nick;
    private String callbackId;
}
