/*
 * Reads and writes campaign message documents through one repository and gets per-day counts
 * through a second report repository. Each method returns the repository's reactive result,
 * changed only where needed: the last-template lookup maps a record to its template text, and the
 * incident listing collects a stream into a list.
 */
package com.meta.tws2.Repository.Services;

import com.meta.tws2.DTO.DailyCountDTO;
import com.meta.tws2.Documents.CampaignModel;
import com.meta.tws2.Repository.CampaignMessageReposotory;
import com.meta.tws2.Repository.CampaignReactiveReportRepository;

import java.time.LocalDate;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Service
@RequiredArgsConstructor
public class CampaignMessageDAO {

    private static final Logger log = LoggerFactory.getLogger(CampaignMessageDAO.class);
    private final CampaignMessageReposotory campaignMessageReposotory;
    private final CampaignReactiveReportRepository campaignReactiveReportRepository;

    public Mono<CampaignModel> save(CampaignModel campaignModel) {
        return campaignMessageReposotory.save(campaignModel);
    }

    /**
     * Takes the newest record for the conversation, logs it and maps it to its template. With no
     * record the Mono would complete empty, so defaultIfEmpty turns that into the empty string.
     * Errors are logged and then still reach the caller.
     */
    public Mono<String> findLastMessageTemplateByConversationId(String conversationId) {
        return campaignMessageReposotory.findFirstByConversationIdOrderByCreatedAtDesc(conversationId)
                .doOnNext(campaignModel -> log.info("CampaignModel encontrado: {}", campaignModel))
                .doOnSuccess(result -> log.info("Flujo completado con éxito: {}", result))
                .doOnError(error -> log.error("Error en el flujo: {}", error.getMessage()))
                .map(CampaignModel::getMessageTemplate)
                .defaultIfEmpty("");
    }

    /**
     * Waits for the whole stream and emits a single list; no matches give an empty list rather
     * than an empty Mono.
     */
    public Mono<List<CampaignModel>> getAllConversationIncident() {
        return campaignMessageReposotory.findBySendFalse().collectList();
    }

    public Flux<DailyCountDTO> obtenerReporteDiario(LocalDate inicio, LocalDate fin) {
        return campaignReactiveReportRepository.getDailyCounts(inicio, fin);
    }

}
