package com.meta.tws2.data.templatesMeta;

import java.util.List;

import lombok.Data;

/**
 * A template as this service shows it; fileUrl is the stored image URL of its header.
 */
@Data
public class WhatsAppTemplate {
    private String name;
    private String language;
    private String status;
    private String category;
    private String id;
    private List<Component> components;
    private String fileUrl;

    @Data
    public static class Component {
        private String type;
        private String text;
        private String format;
    }
}
