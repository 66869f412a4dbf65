package com.meta.tws2.Documents;

import java.time.LocalDateTime;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A campaign message sent to a conversation; send is false when WhatsApp refused it.
 */
@Data
@Document(collection = "campaign_message")
public class CampaignModel {

    @Id
    private String id;
    private String conversationId;
    private String messageTemplate;
    private String categoria;
    private String canal;
    private Boolean send;
    private LocalDateTime createdAt = LocalDateTime.now();
}
