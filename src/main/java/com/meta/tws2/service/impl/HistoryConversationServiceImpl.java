/*
 * Stores chat conversations and their message items in reactive repositories, and lists
 * conversations one page at a time. `save` upserts a conversation keyed by its idPlatform.
 * `saveListConversation` bulk-stores message items. `saveHistoryMigrate` chains the two: it maps
 * request objects to entities, saves the conversation first, then saves the items.
 * `getHistoryConversations` runs a count query first and uses the total to compute paging metadata
 * before it fetches the page content.
 */
package com.meta.tws2.service.impl;

import com.meta.tws2.Documents.HistoryConversation;
import com.meta.tws2.Documents.HistoryConversationItem;
import com.meta.tws2.Repository.HistoryConversationItemRepository;
import com.meta.tws2.Repository.HistoryConversationRepository;
import com.meta.tws2.client.whatsapp.data.HistoryConversationDTO;
import com.meta.tws2.client.whatsapp.data.HistoryConversationItemReq;
import com.meta.tws2.client.whatsapp.data.HistoryConversationReq;
import com.meta.tws2.service.HistoryConversationService;
import com.meta.tws2.tsa.data.PagedResponse;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Service
public class HistoryConversationServiceImpl implements HistoryConversationService {

    private static final Logger log = LoggerFactory.getLogger(HistoryConversationServiceImpl.class);

    private final HistoryConversationRepository historyConversationRepository;
    private final HistoryConversationItemRepository historyConversationItemRepository;

    @Override
    public Mono<Void> save(HistoryConversation historyConversation) {
        // Upsert by idPlatform: a found record is merged and re-saved, and only an empty lookup
        // saves the incoming object as a new record. Any failure is logged and the returned Mono
        // completes empty, so callers never see an error from this method.
        return historyConversationRepository.findByIdPlatform(historyConversation.getIdPlatform())
                .flatMap(existingConversation -> {
                    // A null nick, or the placeholder "User" in any letter case, keeps the stored
                    // nick, so a generic name does not overwrite a real one.
                    if(historyConversation.getNick() != null && !historyConversation.getNick().equalsIgnoreCase("User")) {
                        existingConversation.setNick(historyConversation.getNick());
                    }
                    // The "whatsapp" default only applies when updating a record; a new record is
                    // saved with whatever platform it carries, including null.
                    if(historyConversation.getPlatform()==null)
                        existingConversation.setPlatform("whatsapp");
                    else
                        existingConversation.setPlatform(historyConversation.getPlatform());

                    existingConversation.setUpdatedAt(LocalDateTime.now());
                    return historyConversationRepository.save(existingConversation);
                })
                .switchIfEmpty(historyConversationRepository.save(historyConversation))
                .doOnSuccess(response -> log.info("HistoryConversation saved or updated: {}", response))
                .then()
                .onErrorResume(error -> {
                    log.error("Error saving or updating HistoryConversation: {}", error.getMessage());
                    return Mono.empty();
                });
    }


    /**
     * A null, empty or literal "undefined" filter lists everything; any other value is matched
     * against idPlatform as a regex. Any sortDirection other than "desc" sorts ascending. With a
     * filter, totalElements and totalPages count the matches.
     */
    @Override
    public Mono<PagedResponse<HistoryConversation>> getHistoryConversations(int page, int size, String sortDirection, String filterValue) {
        // Configurar ordenamiento
        Sort sort = "desc".equalsIgnoreCase(sortDirection)
                ? Sort.by("updatedAt").descending()
                : Sort.by("updatedAt").ascending();

        // Page numbers are zero-based, and PageRequest.of throws IllegalArgumentException for a
        // negative page or a size below 1, before any query runs.
        Pageable pageable = PageRequest.of(page, size, sort);

        // Validar y aplicar el filtro
        boolean unfiltered = filterValue == null || filterValue.isEmpty() || filterValue.equalsIgnoreCase("undefined");
        // Calcular la cantidad total de elementos
        Mono<Long> count = unfiltered ? historyConversationRepository.count()
                : historyConversationRepository.countByIdPlatformRegex(filterValue);
        return count
                .flatMap(totalElements -> {
                    // Rounds up so a partial last page counts: 25 elements with size 10 gives 3
                    // pages, and 0 elements gives 0 pages.
                    int totalPages = (int) Math.ceil((double) totalElements / size);
                    // With 3 pages, page 2 is last because 2 + 1 >= 3; with 0 elements, page 0 is
                    // also reported as last.
                    boolean isLast = (page + 1 >= totalPages);

                    // Content is a second query run after the count, so rows written in between
                    // can make the content disagree with totalElements.
                    Flux<HistoryConversation> matches = unfiltered ? historyConversationRepository.findAllBy(pageable)
                            : historyConversationRepository.findByIdPlatformRegex(filterValue, pageable);
                    return matches
                            .collectList()
                            .map(content -> new PagedResponse<>(
                                    content,
                                    page,
                                    size,
                                    totalElements,
                                    totalPages,
                                    isLast
                            ));
                });
    }

    @Override
    public Mono<Void> saveListConversation(List<HistoryConversationItem> historyConversationItem) {
        // Completes only after every item is saved, and unlike save it lets repository errors
        // reach the caller.
        return historyConversationItemRepository.saveAll(historyConversationItem).then();
    }

    /**
     * The item list is converted while the chain is being built, before anything is subscribed. A
     * malformed createdAt or a null items list therefore throws straight out of this method
     * instead of failing the returned Mono.
     */
    @Override
    public Mono<Void> saveHistoryMigrate(HistoryConversationDTO historyConversation) {
        // Guarda la conversación y asegura que se complete
        return this.save(requestConversationToEntity(historyConversation.getConversation()))
                .then(
                        // Guarda la lista de elementos de conversación
                        this.saveListConversation(requestConversationListToEntity(historyConversation.getItems()))
                )
                .onErrorResume(e -> {
                    // Only item save errors arrive here. They are printed and passed on, so the
                    // migration reports the failure.
                    System.err.println("Error durante la migración: " + e.getMessage());
                    return Mono.error(e);
                });
    }




    /**
     * Keeps the request order; a null list throws NullPointerException.
     */
    private List<HistoryConversationItem> requestConversationListToEntity(final List<HistoryConversationItemReq> listHistoryItemReq){
        return listHistoryItemReq.stream().map(this::requestConversationItemToEntity).collect(Collectors.toList());
    }

    /**
     * Only createdAt is converted; the other fields are copied as they are, with no defaults.
     */
    private HistoryConversationItem requestConversationItemToEntity(final HistoryConversationItemReq historyItemReq){
        return  new HistoryConversationItem(historyItemReq.getIdPlatform(),
                historyItemReq.getPlatform(),
                historyItemReq.getMessage(),
                historyItemReq.getRol(),
                historyItemReq.getMessageTypeMode(),
                historyItemReq.getNick(),
                parseStringToLocalDateTime(historyItemReq.getCreatedAt())
        );
    }

    /**
     * No defaults are applied here; save decides later what happens to a null platform or a "User"
     * nick.
     */
    private HistoryConversation requestConversationToEntity(final HistoryConversationReq historyReq){
        return new HistoryConversation(historyReq.getIdPlatform(),
                historyReq.getNick(),
                historyReq.getPlatform());
    }

    /**
     * Expects day-month-four-digit-year followed by 24-hour time with seconds, separated by a
     * single space. A string in any other layout throws DateTimeParseException, and null throws
     * NullPointerException.
     */
    public static LocalDateTime parseStringToLocalDateTime(String dateTimeString) {
        // Definir el formato de entrada
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
        // Convertir la cadena en LocalDateTime
        return LocalDateTime.parse(dateTimeString, formatter);
    }

    public HistoryConversationServiceImpl(final HistoryConversationRepository historyConversationRepository, final HistoryConversationItemRepository historyConversationItemRepository) {
        this.historyConversationRepository = historyConversationRepository;
        this.historyConversationItemRepository = historyConversationItemRepository;
    }
}
