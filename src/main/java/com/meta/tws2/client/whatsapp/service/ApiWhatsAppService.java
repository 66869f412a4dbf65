/*
 * Declares the outbound operations against the WhatsApp API: sending text, media, button and
 * template messages, marking messages as read, downloading media, and reading templates and
 * conversation summaries. Every operation except getMessageMetaId returns a Reactor Mono, so
 * results and failures arrive through that publisher rather than as return values or thrown
 * exceptions.
 */
package com.meta.tws2.client.whatsapp.service;

import com.meta.tws2.data.ConversationSummaryResponse;
import com.meta.tws2.data.EventMotoPower;
import com.meta.tws2.data.FileMessageRequestFromHiper;
import com.meta.tws2.data.FileModelWhatsapp;
import com.meta.tws2.data.TemplateMessageRequest;
import com.meta.tws2.data.TextMessageRequest;
import com.meta.tws2.data.templatesMeta.TemplateData;

import java.util.Date;
import java.util.Map;

import org.springframework.http.ResponseEntity;

import reactor.core.publisher.Mono;

public interface ApiWhatsAppService {
    Mono<ResponseEntity<String>> sendTextMessage(TextMessageRequest request);
    Mono<ResponseEntity<String>> sendVideoMessage(FileMessageRequestFromHiper request);
    Mono<ResponseEntity<String>> sendDocumentMessage(FileMessageRequestFromHiper request);
    Mono<ResponseEntity<String>> sendTextMessageWithButton(Map<String, Object> requestBody);
    /**
     * The two template senders differ only in body type: the first takes a map, while the V2 form
     * accepts any object.
     */
    Mono<String> sendMessageTemplateToWhatsAppAPI(Map<String, Object> body);
    Mono<String> sendMessageTemplateToWhatsAppAPIV2(Object body);
    Mono<ResponseEntity<String>> sendImageMessage(FileMessageRequestFromHiper request);
    Mono<Void> markMessageAsRead(String messageId);
    Mono<FileModelWhatsapp> downloadMediaFile(String mediaId);
    /**
     * Overloaded name: the static argument type picks between a template request and an
     * EventMotoPower payload.
     */
    Mono<String> sendToWhatsAppAPI(TemplateMessageRequest request);

    Mono<String> sendToWhatsAppAPI(EventMotoPower eventMotoPower);

    Mono<String> getTemplates();
    Mono<TemplateData> getTemplatesV2();
    Mono<ConversationSummaryResponse> getConversationSummary(Date startDate, Date endDate);
    Mono<ResponseEntity<String>> sendAudioMessage(FileMessageRequestFromHiper request);

    /**
     * The only synchronous member: it takes a JSON string and returns a plain String, with no Mono
     * wrapper.
     */
    String getMessageMetaId(String jsonString);

}
