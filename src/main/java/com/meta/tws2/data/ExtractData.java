/*
 * Collects the fields of one incoming message that the flows use. A text, media or button message
 * uses the eleven-argument constructor. A location message uses the seven-argument one, which
 * leaves the text, media and button fields null. The copy constructor duplicates another instance
 * field by field, so the copy can change without touching the original.
 */
package com.meta.tws2.data;

import lombok.Data;

/**
 * The parts of one incoming WhatsApp message that the flows use. file is the media URL.
 */
@Data
public class ExtractData {
    private String idConversation;
    private String canal;
    private String nick;
    private String type;
    private String message;
    private String messageId;
    private String replyMessageId;
    private String file;
    private String fileName;
    private String buttonId;
    private String buttonTitle;
    private String latitude;
    private String longitude;

    public ExtractData(String idConversation, String canal, String nick, String type, String message,
            String messageId, String replyMessageId, String file, String fileName, String buttonId,
            String buttonTitle) {
        this.idConversation = idConversation;
        this.canal = canal;
        this.nick = nick;
        this.type = type;
        this.message = message;
        this.messageId = messageId;
        this.replyMessageId = replyMessageId;
        this.file = file;
        this.fileName = fileName;
        this.buttonId = buttonId;
        this.buttonTitle = buttonTitle;
    }

    public ExtractData(String idConversation, String canal, String nick, String type, String latitude,
            String longitude, String replyMessageId) {
        // Delegates with nulls for message, messageId, file, fileName and the button fields, then
        // sets the coordinates, which the main constructor does not take.
        this(idConversation, canal, nick, type, null, null, replyMessageId, null, null, null, null);
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public ExtractData(ExtractData other) {
        this(other.idConversation, other.canal, other.nick, other.type, other.message, other.messageId,
                other.replyMessageId, other.file, other.fileName, other.buttonId, other.buttonTitle);
        // The delegated constructor skips the coordinates, so they are copied here; without these
        // lines a copy of a location message would lose them.
        this.latitude = other.latitude;
        this.longitude = other.longitude;
    }
}
