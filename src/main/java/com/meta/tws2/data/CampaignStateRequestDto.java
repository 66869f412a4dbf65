/*
 * Names one campaign message by phone, channel, template and category.
 */
package com.meta.tws2.data;

import lombok.Data;

@Data
public class CampaignStateRequestDto {
    private String phone;
    private String canal;
    private String templateName;
    private String category;
}
