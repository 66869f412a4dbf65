/*
 * Binds the campaign.manager properties to these three fields through the Lombok setters;
 * ApiCampaignManager reads them when it is constructed.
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
@ConfigurationProperties(prefix = "campaign.manager")
public class CampaignManagerConfiguration {
    private String baseUrl;
    private String businessPhone;
    private String apiKey;
}
