/*
 * Declares storage and reporting for single conversation messages. It covers saving an item or a
 * flow request under a role, paging the items of one platform id, per-day counts and a report map
 * for a date range, and looking up message text by Meta id.
 */
package com.meta.tws2.service;

import com.meta.tws2.Documents.HistoryConversationItem;
import com.meta.tws2.client.lhiaflow.LhiaFlowRequest;
import com.meta.tws2.tsa.data.PagedResponse;

import java.util.Map;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface HistoryConversationItemService {
    Mono<Void> save(HistoryConversationItem historyConversationItem);

    Mono<PagedResponse<HistoryConversationItem>> getHistoryConversationItems(int page, int size,
            String sortDirection, String idPlatform);

    Flux<Map<String, Object>> getMessagesCountByDay(String startDate, String endDate);

    Mono<Map<String, Object>> getReportInformationConversations(String startDate, String endDate);

    Mono<Void> saveHistoryConversations(LhiaFlowRequest messageModel, String rol);

    Mono<String> getMessageByMetaId(String metaId);
}
