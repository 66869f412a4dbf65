/*
 * Exposes conversation history over HTTP: paged lists of conversations and of one conversation's
 * items, a bulk migration intake, and daily-count and report queries over a date range. Most
 * endpoints read form-encoded fields from the exchange, apply defaults, and hand plain values to
 * the two history services, wrapping their results in a response. The migration endpoint instead
 * takes a JSON body.
 */
package com.meta.tws2.controller;

import com.meta.tws2.Documents.HistoryConversation;
import com.meta.tws2.Documents.HistoryConversationItem;
import com.meta.tws2.client.whatsapp.data.HistoryConversationDTO;
import com.meta.tws2.service.HistoryConversationItemService;
import com.meta.tws2.service.HistoryConversationService;
import com.meta.tws2.tsa.data.PagedResponse;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@RestController
@AllArgsConstructor
@Data
@RequestMapping("/history-conversation")
public class HistoryConversationController {

    private static final Logger log = LoggerFactory.getLogger(HistoryConversationController.class);
    private final HistoryConversationService historyConversationService;
    private final HistoryConversationItemService historyConversationItemService;

    /**
     * Paging defaults are page 0, size 10 and direction "desc"; filterValue is passed through and
     * may be null. An empty result becomes 204 No Content rather than a 200 with no body.
     */
    @PostMapping("/conversation")
    public Mono<ResponseEntity<PagedResponse<HistoryConversation>>> getHistoryConversations(ServerWebExchange exchange) {
        return exchange.getFormData()
                .flatMap(formData -> {
                    String filterParam = formData.getFirst("filterValue");
                    String pageParam = formData.getFirst("page");
                    String sizeParam = formData.getFirst("size");
                    String sortDirectionParam = formData.getFirst("sortDirection");

                    // Integer.parseInt throws on non-numeric text such as size=ten, and that
                    // exception surfaces as an error on the returned Mono. A request carrying only
                    // size=25 resolves to page 0, size 25, "desc".
                    int page = pageParam != null ? Integer.parseInt(pageParam) : 0;
                    int size = sizeParam != null ? Integer.parseInt(sizeParam) : 10;
                    String sortDirection = sortDirectionParam != null ? sortDirectionParam : "desc";

                    return historyConversationService.getHistoryConversations(page, size, sortDirection, filterParam)
                            .map(pagedResponse -> new ResponseEntity<>(pagedResponse, HttpStatus.OK))
                            .defaultIfEmpty(new ResponseEntity<>(HttpStatus.NO_CONTENT));
                });
    }

    /**
     * Uses the same paging defaults as the conversation list, plus idPlatform, which falls back to
     * the empty string instead of null before reaching the item service.
     */
    @PostMapping("/conversation-item")
    public Mono<ResponseEntity<PagedResponse<HistoryConversationItem>>> getHistoryConversationItems(ServerWebExchange exchange) {
        return exchange.getFormData()
                .flatMap(formData -> {
                    String pageParam = formData.getFirst("page");
                    String sizeParam = formData.getFirst("size");
                    String sortDirectionParam = formData.getFirst("sortDirection");
                    String idPlatformParam = formData.getFirst("idPlatform");

                    int page = pageParam != null ? Integer.parseInt(pageParam) : 0;
                    int size = sizeParam != null ? Integer.parseInt(sizeParam) : 10;
                    String sortDirection = sortDirectionParam != null ? sortDirectionParam : "desc";
                    String idPlatform = idPlatformParam!= null ? idPlatformParam : "";

                    return historyConversationItemService.getHistoryConversationItems(page, size, sortDirection, idPlatform)
                            .map(pagedResponse -> new ResponseEntity<>(pagedResponse, HttpStatus.OK))
                            .defaultIfEmpty(new ResponseEntity<>(HttpStatus.NO_CONTENT));
                });
    }

    /**
     * then discards whatever saveHistoryMigrate emits and answers 200 once it completes. Any error
     * is logged with its stack trace and answered as a bare 500, so the caller never sees the
     * cause.
     */
    @PostMapping("/migrate-conversation")
    public Mono<ResponseEntity<Void>> saveMigrateConversation(@RequestBody HistoryConversationDTO dataResponse) {
        return historyConversationService.saveHistoryMigrate(dataResponse)
                .then(Mono.just(new ResponseEntity<Void>(HttpStatus.OK)))
                .onErrorResume(e -> {
                    log.error("Error durante la migración", e);
                    return Mono.just(new ResponseEntity<Void>(HttpStatus.INTERNAL_SERVER_ERROR));
                });
    }

    /**
     * startDate and endDate are forwarded as raw strings, null when absent, so parsing and
     * checking them is left to the item service; the result streams back as a Flux of maps.
     */
    @PostMapping("/messages-for-day")
    public Flux<Map<String, Object>> getMessagesCountByDay(ServerWebExchange exchange) {
        return exchange.getFormData()
                .flatMapMany(formData -> {
                    String startDateParam = formData.getFirst("startDate");
                    String endDateParam = formData.getFirst("endDate");
                    return historyConversationItemService.getMessagesCountByDay(startDateParam, endDateParam);
                });
    }

    /**
     * Takes the same raw date strings as the daily-count endpoint but yields a single map. Unlike
     * the paging endpoints, it has no defaultIfEmpty, so an empty service result is not turned
     * into 204.
     */
    @PostMapping("/report-information")
    public Mono<Map<String, Object>> getReportInformationConversations(ServerWebExchange exchange) {
        return exchange.getFormData()
                .flatMap(formData -> {
                    String startDateParam = formData.getFirst("startDate");
                    String endDateParam = formData.getFirst("endDate");
                    return historyConversationItemService.getReportInformationConversations(startDateParam, endDateParam);
                });
    }
}
