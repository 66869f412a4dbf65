/*
 * Receives POST requests at /tsa/message, binds the JSON body to a request message model, logs it
 * and passes it to the agent service, whose reactive response becomes the HTTP reply.
 */
package com.meta.tws2.controller;

import com.meta.tws2.data.tsa.RequestMessageModel;
import com.meta.tws2.service.ThinkAgentService;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.springframework.core.env.Environment;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RestController
@RequestMapping("/tsa")
@AllArgsConstructor
@Data
@Slf4j
public class ThinkAgentController {

    /**
     * Set through the Lombok-generated all-args constructor.
     */
    private final ThinkAgentService agentService;
    private final Environment env;


    @PostMapping(value = "/message")
    public Mono<ResponseEntity<String>> sendMessageToTAS(@RequestBody RequestMessageModel requestMessageModel) {
        // The placeholder is filled from the model's string form.
        log.info("MENSAJE ENTRANTE {}", requestMessageModel);
        // Spring resolves the returned Mono into the HTTP response, so its status and body come
        // entirely from the service.
        return agentService.sendMessageToWhatsappFromTSA(requestMessageModel);
    }

}
