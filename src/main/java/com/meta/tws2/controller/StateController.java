/*
 * Receives conversation state changes over HTTP and passes them to StateConversationService,
 * answering 200 once the service's Mono completes. One endpoint closes a conversation by id. The
 * other takes a JSON map, fills in defaults for callbackId and nick, rejects requests missing
 * conversationId or event, and forwards all four values as strings. A GET endpoint returns fixed
 * text.
 */
package com.meta.tws2.controller;

import com.meta.tws2.service.StateConversationService;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RestController
@AllArgsConstructor
@Data
@RequestMapping("/state")
public class StateController {

    private static final Logger log = LoggerFactory.getLogger(StateController.class);

    private final StateConversationService stateConversationService;
    private final Environment env;

    /**
     * Returns constant text and touches no service or state.
     */
    @GetMapping("/message")
    public Mono<String> getStateConversation() {
        return Mono.just("hola");
    }

    @PostMapping("/updateStateCloseConversation")
    public Mono<ResponseEntity<Void>> updateStateCloseConversation(@RequestParam String conversationId){
        return stateConversationService.updateStateCloseConversation(conversationId)
                .then(Mono.just(ResponseEntity.ok().build()));
    }

    @PostMapping("/updateStateConversation")
    public Mono<ResponseEntity<Void>> updateStateConversation(
            @RequestBody Map<String, Object> body
    ) {
        log.info("update {}", body);

        Object conversationId = body.get("conversationId");
        Object event = body.get("event");
        // A missing callbackId is replaced by the canal.callback.default property and a missing
        // nick by "Desconocido", so only conversationId and event are required.
        Object callbackId = body.get("callbackId") == null ? this.env.getProperty("canal.callback.default") : body.get("callbackId");
        Object nick = body.get("nick") == null ? "Desconocido" : body.get("nick");

        // Checked after the defaults are filled in; a 400 is returned without the service being
        // called.
        if (conversationId == null || event == null) {
            return Mono.just(ResponseEntity.badRequest().build());
        }

        // toString lets non-string JSON values through: for example, a numeric conversationId of
        // 42 reaches the service as "42".
        return stateConversationService.updateStateConversation(conversationId.toString(), event.toString(), callbackId.toString(), nick.toString())
                .then(Mono.just(ResponseEntity.ok().build()));
    }
}
