package com.meta.tws2.client.campanas.service;

import com.meta.tws2.data.CampaignContextDto;
import com.meta.tws2.data.ExternalResponseNotificationDto;

import reactor.core.publisher.Mono;

/**
 * Implementations may complete empty instead of signalling an error, so callers should treat an
 * empty result as the normal failure path.
 */
public interface ApiCampaignManagerService {

    /**
     * Consulta el contexto de campaña asociado a un cliente específico.
     *
     * @param clientPhone número telefónico del cliente.
     * @return contexto de campaña o vacío si no existe o falla.
     */
    Mono<CampaignContextDto> getCampaignContext(String clientPhone);

    /**
     * Notifica al Campaign Manager sobre una respuesta recibida del cliente.
     *
     * @param response objeto de respuesta externa.
     * @return completable de confirmación.
     */
    Mono<Void> sendResponseNotification(ExternalResponseNotificationDto response);

    /**
     * Envía cualquier evento genérico al túnel de integración del Campaign Manager.
     *
     * @param payload objeto a enviar (tipo libre).
     * @return completable de confirmación.
     */
    Mono<Void> sendToTunnel(Object payload);
}
