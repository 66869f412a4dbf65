package com.meta.tws2.web.service.impl;

import com.meta.tws2.client.botpress.service.ApiBotpressService;
import com.meta.tws2.client.lhiaflow.MarcimexCallbackResponse;
import com.meta.tws2.service.StateConversationService;
import com.meta.tws2.utils.StatusUtil;
import com.meta.tws2.web.models.BotpressWebHookModel;
import com.meta.tws2.web.service.WebChannelService;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
@RequiredArgsConstructor
public class WebChannelServiceImpl implements WebChannelService {
    private static final Logger log = LoggerFactory.getLogger(WebChannelServiceImpl.class);
    private final ApiBotpressService apiBotpressService;
    private final StateConversationService stateConversationService;
    private final Environment env;

    /**
     * Forwards a callback message to the Botpress web webhook and wraps the reply in HTTP 200.
     * Botpress is notified only after the state step completes, and an error in that step skips
     * the notification.
     */
    @Override
    public Mono<ResponseEntity<?>> sendMessageToBotpressWeb(final MarcimexCallbackResponse response) {
        // Obtiene el canal de callback por defecto desde las configuraciones
        final var canal = env.getProperty("canal.callback.default");

        // Crea el modelo de solicitud para enviar el mensaje a Botpress
        final var request = new BotpressWebHookModel();
        request.setConversationId(response.getConversationId());
        request.setRoomId(response.getRoomId());

        // A null type makes this switch throw a NullPointerException.
        switch (response.getType()) {
            case "text" -> {
                request.setType("text");
                // Null text becomes "" only for the phrase check; the payload still receives the
                // original value, null included.
                final String message = response.getPayload().getText() == null ? "" : response.getPayload().getText();
                request.getPayload().setText(response.getPayload().getText());
                // Upper-casing makes the match case-insensitive, and the phrase stops before the
                // accented letter so its spelling does not affect the match. A text without this
                // phrase continues to the general path below.
                if (message.toUpperCase().contains("POR FAVOR CALIFICA ESTA CONVERSACI")) {
                    // Valida y actualiza el estado de la conversación a "ST_NORMAL"
                    return stateConversationService.validateAndUpdateChat(
                                    request.getConversationId(),
                                    StatusUtil.ST_NORMAL,
                                    canal)
                            // Notifica a Botpress con el mensaje actualizado
                            .then(apiBotpressService.notifyWebHookWEB(request)
                                    // Devuelve una respuesta HTTP 200 con el resultado de la llamada a Botpress
                                    .flatMap(botpressResponse -> Mono.just(ResponseEntity.ok(botpressResponse))));
                }
            }
            case "document" -> {
                request.setType("file");
                request.getPayload().setUrl(response.getPayload().getUrl());
            }
            default -> {
                request.setType(response.getType());
            }
        }

        request.getPayload().setUrl(response.getPayload().getUrl());


        // Valida el estado del asesor antes de enviar el mensaje a Botpress
        return stateConversationService.validateStateAsesor(request.getConversationId())
                .then(apiBotpressService.notifyWebHookWEB(request) // Envía el mensaje a Botpress
                        .flatMap(botpressResponse -> {
                            log.info("response botpress {}", botpressResponse);
                            return Mono.just(ResponseEntity.ok(botpressResponse));
                        }));

    }
}
