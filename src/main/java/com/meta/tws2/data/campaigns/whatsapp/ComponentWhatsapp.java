package com.meta.tws2.data.campaigns.whatsapp;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A component of a template message: its type (header, body) and its parameters.
 */
@Data
@AllArgsConstructor
public class ComponentWhatsapp {
    private String type;
    private List<Map<String, Object>> parameters;
}
