/*
 * Holds campaign context deserialized from JSON, ignoring unknown fields, and derives display text
 * from the context or the campaign id.
 */
package com.meta.tws2.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class CampaignContextDto {

    private String userEmail;

    private String context;

    private Boolean requiresResponse;

    private Boolean storeResponse;

    private Long campaignId;

    private Long campaignDetailId;

    private String agentUsername;

    private String responseCondition;

    private String canal;

    /**
     * Returns context when it has non-blank text. Otherwise it builds a label from the id:
     * campaignId 42 gives "Campaña ID: 42", and a null id gives "Campaña ID: Sin Contexto".
     */
    public String getFormattedContext() {
        if (this.context != null && !this.context.isBlank()) {
            return this.context;
        }
        return "Campaña ID: " + (this.campaignId != null ? this.campaignId : "Sin Contexto");
    }
}
