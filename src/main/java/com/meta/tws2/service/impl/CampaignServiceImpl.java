/*
 * Serves campaign data in two ways. It reads a daily report from the campaign-message DAO over a
 * date range, and it forwards incoming Meta events to the campaigns API only when they carry
 * message statuses. The DAO and the API client are injected through the Lombok-generated
 * constructor.
 */
package com.meta.tws2.service.impl;

import com.meta.tws2.DTO.DailyCountDTO;
import com.meta.tws2.Repository.Services.CampaignMessageDAO;
import com.meta.tws2.client.campanas.service.ApiCampanasService;
import com.meta.tws2.data.UserResponse;
import com.meta.tws2.service.CampaignService;
import com.meta.tws2.utils.Utils;

import java.time.LocalDate;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
@RequiredArgsConstructor
public class CampaignServiceImpl implements CampaignService {

    private static final Logger log = LoggerFactory.getLogger(CampaignServiceImpl.class);
    private final CampaignMessageDAO campaignMessageDAO;
    private final ApiCampanasService apiCampanasService;

    @Override
    public Mono<List<DailyCountDTO>> obtenerListaDeCompanasPorFecha(LocalDate inicio, LocalDate fin) {
        // The DAO rows are collected into one list so that the whole list and both range bounds
        // can be passed together to Utils.completarDiasFaltantes.
        return campaignMessageDAO
                .obtenerReporteDiario(inicio, fin)
                .collectList()
                .map(lista -> Utils.completarDiasFaltantes(lista, inicio, fin));
    }

    // Connect with API Campanas
    @Override
    public Mono<Void> notifyMessageStatuses(UserResponse metaEvent) {

        /* Only notifies when the event carries statuses; otherwise returns an empty Mono */

        try{

            List<UserResponse.Entry> listEntries = metaEvent.getEntry();

            boolean shouldNotify = false;

            // Scanning stops at the first value with a non-empty statuses list. A null event,
            // entry list or changes list throws here, and the catch below turns that into
            // Mono.error.
            for (UserResponse.Entry entry : listEntries) {
                List<UserResponse.Change> changes = entry.getChanges();
                for (UserResponse.Change change : changes) {
                    UserResponse.Value value = change.getValue();
                    if (value != null && value.getStatuses() != null && !value.getStatuses().isEmpty()) {
                        shouldNotify = true;
                        break;
                    }
                }
                // The inner break leaves only the changes loop, so this second break is needed to
                // stop scanning the remaining entries.
                if (shouldNotify) break;

            }
            // The whole event is forwarded, not only the change that holds statuses. An event with
            // no statuses completes empty without calling the API.
            if (shouldNotify) {
                return apiCampanasService.notifyStatusesMessages(metaEvent);
            } else {
                return Mono.empty();
            }

        } catch (Exception e) {
            log.error("Error procesando evento de meta", e);
            return Mono.error(e);
        }

    }
}
