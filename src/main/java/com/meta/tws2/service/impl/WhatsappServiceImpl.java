/*
 * Turns a phone number and message text into a text message request and hands it to the WhatsApp
 * client service, returning that service's response stream. Lombok generates the constructor, and
 * Spring supplies the client through it.
 */
package com.meta.tws2.service.impl;

import com.meta.tws2.client.whatsapp.service.ApiWhatsAppService;
import com.meta.tws2.data.TextMessageRequest;
import com.meta.tws2.service.WhatsappService;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

/**
 * Implementación del servicio de Whatsapp.
 * Esta clase es un @Service, lo que indica a Spring que es un componente de negocio.
 */
@Data
@Service
@AllArgsConstructor()
public class WhatsappServiceImpl implements WhatsappService {

    private static final Logger log = LoggerFactory.getLogger(WhatsappServiceImpl.class);
    private final ApiWhatsAppService whatsAppService;

    @Override
    public Mono<ResponseEntity<String>> sendTextMessage(String phoneNumber, String message) {
        // A fresh request object is filled on every call, so separate sends share no state, and
        // the client's Mono is returned without any extra mapping.
        TextMessageRequest templateInitMessage=new TextMessageRequest();
        templateInitMessage.setPhoneNumber(phoneNumber);
        templateInitMessage.setMessage(message);
       return whatsAppService.sendTextMessage(templateInitMessage);

    }



}
