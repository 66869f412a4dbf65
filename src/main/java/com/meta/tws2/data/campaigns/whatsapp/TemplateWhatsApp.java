/*
 * Holds the template part of a WhatsApp template message: its name, components and language.
 */
package com.meta.tws2.data.campaigns.whatsapp;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class TemplateWhatsApp {
    private String name;
    private List<ComponentWhatsapp> components;
    private Map<String, String> language;

    public TemplateWhatsApp(String name, List<ComponentWhatsapp> components, String language) {
        this.name = name;
        this.components = components;
        // Wraps the code as a one-entry map, so es becomes {"code":"es"}; the map is immutable, so
        // changing the language means calling setLanguage.
        this.language = Collections.singletonMap("code", language);
    }
}
