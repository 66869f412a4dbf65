package com.meta.tws2.data;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A text for a WhatsApp user. origin and channel tell who sends it (for instance Hiper on
 * whatsapp).
 */
@Data
@NoArgsConstructor
public class TextMessageRequest {
    private String phoneNumber;
    private String message;
    private String channel;
    private String origin;

    public TextMessageRequest(String phoneNumber, String message) {
        this.phoneNumber = phoneNumber;
        this.message = message;
    }
}
