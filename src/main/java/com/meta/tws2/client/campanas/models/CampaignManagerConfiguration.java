package com.meta.tws2.client.campanas.models;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Bound from the campaign.manager.* properties, for example campaign.manager.base-url. Any key
 * left unset stays null.
 */
@Component
@ConfigurationProperties(prefix = "campaign.manager")
public class CampaignManagerConfiguration {
    /**
     * The WebClient takes this value once, when ApiCampaignManager is constructed.
     */
    private String baseUrl;
    private String businessPhone;
    private String apiKey;

    public void setBaseUrl(final String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setBusinessPhone(final String businessPhone) {
        this.businessPhone = businessPhone;
    }

    public void setApiKey(final String apiKey) {
        this.apiKey = apiKey;
    }

    public String getBaseUrl() {
        return this.baseUrl;
    }

    public String getBusinessPhone() {
        return this.businessPhone;
    }

    public String getApiKey() {
        return this.apiKey;
    }

    @Override
    public String toString() {
        return "CampaignManagerConfiguration(baseUrl=" + this.getBaseUrl() + ", businessPhone=" + this.getBusinessPhone() + ", apiKey=" + this.getApiKey() + ")";
    }
}
