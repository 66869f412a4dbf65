package com.meta.tws2.data.templatesMeta;

import com.meta.tws2.data.campaigns.whatsapp.ComponentWhatsapp;
import com.meta.tws2.utils.Utils;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Data;

/**
 * A template to send to one number. header is the image URL of the header, body the values of the
 * body's placeholders in order; template is the full text kept in the history.
 */
@Data
public class WhatsAppTemplateRequest {
    private String header;
    private List<String> body;
    private String templateName;
    private String language;
    private String number;
    private String canal;
    private String template;
    private String categoria;

    /**
     * Null when there is no image.
     */
    public ComponentWhatsapp generarHeaderComponent(String header) {
        if (header == null || header.isBlank()) {
            return null;
        }
        return new ComponentWhatsapp("header", List.of(Map.of("type", "image", "image", Map.of("link", header))));
    }

    /**
     * Null when there are no values; each value is put on one line, as WhatsApp requires.
     */
    public ComponentWhatsapp generarBodyComponent(List<String> body) {
        if (body == null || body.isEmpty()) {
            return null;
        }
        return new ComponentWhatsapp("body", body.stream()
                .map(value -> Map.<String, Object>of("type", "text", "text", Utils.cleanString(value)))
                .collect(Collectors.toList()));
    }
}
