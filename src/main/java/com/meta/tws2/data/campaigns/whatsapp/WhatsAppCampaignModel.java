/*
 * Wraps a template for sending to one number.
 */
package com.meta.tws2.data.campaigns.whatsapp;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * A template message for the WhatsApp Cloud API.
 */
@Data
public class WhatsAppCampaignModel {
    /**
     * messaging_product and type start at whatsapp and template, so callers set only the recipient
     * and the template.
     */
    @JsonProperty("messaging_product")
    private String messagingProduct = "whatsapp";
    private String to;
    private String type = "template";
    private TemplateWhatsApp template;

    public WhatsAppCampaignModel(String to, TemplateWhatsApp template) {
        this.to = to;
        this.template = template;
    }
}
