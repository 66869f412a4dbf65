/*
 * Declares a per-day count list for a date range and the forwarding of message-status events
 * carried in a UserResponse.
 */
package com.meta.tws2.service;

import com.meta.tws2.DTO.DailyCountDTO;
import com.meta.tws2.data.UserResponse;

import java.time.LocalDate;
import java.util.List;

import reactor.core.publisher.Mono;

public interface CampaignService {

    Mono<List<DailyCountDTO>> obtenerListaDeCompanasPorFecha(LocalDate primerDia, LocalDate ultimoDia);

    Mono<Void> notifyMessageStatuses(UserResponse metaEvent);
}
