package com.meta.tws2.data.templatesMeta;

import java.util.List;

import lombok.Data;

/**
 * The message templates of the WhatsApp Business Account, as the API lists them.
 */
@Data
public class TemplateData {
    private List<Template> data;

    @Data
    public static class Template {
        private String name;
        private String language;
        private String status;
        private String category;
        private String id;
        private List<Component> components;
    }

    @Data
    public static class Component {
        private String type;
        private String text;
        private String format;
    }
}
