/*
 * Reuses the payload type of the advisor callback, so text and url pass between the two without
 * conversion.
 */
package com.meta.tws2.web.models;

import com.meta.tws2.client.lhiaflow.MarcimexCallbackResponse;

import lombok.Data;

/**
 * A message for the Botpress web channel.
 */
@Data
public class BotpressWebHookModel {
    private String conversationId;
    private String roomId;
    private String type;
    /**
     * Starts non-null so callers can set text or url without a null check.
     */
    private MarcimexCallbackResponse.Payload payload = new MarcimexCallbackResponse.Payload();
}
