/*
 * Declares storage for conversation headers: saving one conversation, saving a whole item list,
 * saving a migrated history record, and paging conversations by sort direction and filter value.
 * The Mono<Void> results signal only completion or failure.
 */
package com.meta.tws2.service;

import com.meta.tws2.Documents.HistoryConversation;
import com.meta.tws2.Documents.HistoryConversationItem;
import com.meta.tws2.client.whatsapp.data.HistoryConversationDTO;
import com.meta.tws2.tsa.data.PagedResponse;

import java.util.List;

import reactor.core.publisher.Mono;

public interface HistoryConversationService {
    Mono<Void> save(HistoryConversation historyConversation);

    /* Guarda la conversacion completa */
    Mono<Void> saveListConversation(List<HistoryConversationItem> items);

    Mono<Void> saveHistoryMigrate(HistoryConversationDTO historyItem);

    Mono<PagedResponse<HistoryConversation>> getHistoryConversations(int page, int size,
            String sortDirection, String filterValue);
}
