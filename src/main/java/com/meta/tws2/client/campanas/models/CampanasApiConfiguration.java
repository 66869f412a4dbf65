/*
 * Holds the campanas.api properties that Spring binds through setters; for example,
 * campanas.api.header-apikey fills headerApikey, which ApiCampanas uses as the header name.
 */
package com.meta.tws2.client.campanas.models;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Getter
@Setter
@ToString
@Component
@ConfigurationProperties(prefix = "campanas.api")
public class CampanasApiConfiguration {

    private String base;
    private String notificacion;
    private String apiKey;
    private String headerApikey;
}
