/*
 * Jackson binds the webhook JSON onto these nested types, which follow its nesting level by level.
 * A key absent from the JSON leaves its field null, so readers walking entry, changes, value,
 * contacts and messages must check each level before use.
 */
package com.meta.tws2.data;

import java.util.List;

import lombok.Data;

/**
 * The body of a WhatsApp Cloud API webhook: entry[].changes[].value with the contacts, messages
 * and statuses of one notification.
 */
@Data
public class UserResponse {
    private String object;
    private List<Entry> entry;

    @Data
    public static class Entry {
        private List<Change> changes;
    }

    @Data
    public static class Change {
        private Value value;
    }

    @Data
    public static class Value {
        private String messaging_product;
        private List<Contact> contacts;
        private List<Message> messages;
        /**
         * Kept as untyped objects, so status notifications bind without a model of their fields.
         */
        private List<Object> statuses;
    }

    @Data
    public static class Contact {
        private Profile profile;
    }

    @Data
    public static class Profile {
        private String name;
    }

    @Data
    public static class Message {
        private String from;
        private String id;
        /**
         * Names which of the fields below carries the content, for instance text or image; the
         * others stay null.
         */
        private String type;
        /**
         * Set when the message replies to an earlier one, whose id it holds.
         */
        private Context context;
        private Text text;
        private Media image;
        private Media sticker;
        private Media audio;
        private Media video;
        private Media document;
        private Location location;
        private Interactive interactive;
    }

    @Data
    public static class Context {
        private String id;
    }

    @Data
    public static class Text {
        private String body;
    }

    @Data
    public static class Media {
        private String id;
        private String filename;
    }

    @Data
    public static class Location {
        private String latitude;
        private String longitude;
    }

    @Data
    public static class Interactive {
        private String type;
        /**
         * Named button_reply as in the JSON, so Jackson binds it without an annotation; this
         * nested ButtonReply is a different type from data.ButtonReply.
         */
        private ButtonReply button_reply;
    }

    @Data
    public static class ButtonReply {
        private String id;
        private String title;
    }
}
