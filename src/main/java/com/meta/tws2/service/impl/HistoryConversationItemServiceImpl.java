/*
 * Persists single conversation messages and serves paged lists and date-range reports over them.
 * Saving an item writes it through the item repository and then saves a HistoryConversation built
 * from the item's platform id, nick and platform, so a header save follows each message save.
 * Errors in either save are logged and swallowed. saveHistoryConversations turns a flow request
 * into an item and reuses that save path. The counts and reports delegate to
 * HistoryConversationItemHelper, and the report method combines four of its counts into one map.
 */
package com.meta.tws2.service.impl;

import com.meta.tws2.Documents.HistoryConversation;
import com.meta.tws2.Documents.HistoryConversationItem;
import com.meta.tws2.Repository.HistoryConversationItemRepository;
import com.meta.tws2.client.lhiaflow.LhiaFlowRequest;
import com.meta.tws2.helpers.HistoryConversationItemHelper;
import com.meta.tws2.service.HistoryConversationItemService;
import com.meta.tws2.service.HistoryConversationService;
import com.meta.tws2.tsa.data.PagedResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Service
@RequiredArgsConstructor
public class HistoryConversationItemServiceImpl implements HistoryConversationItemService {

    private static final Logger log = LoggerFactory.getLogger(HistoryConversationItemServiceImpl.class);
    private final HistoryConversationItemRepository historyConversationItemRepository;

    private final HistoryConversationService historyConversationService;

    private final HistoryConversationItemHelper historyConversationItemHelper;

    @Override
    public Mono<String> getMessageByMetaId(String messageMetaId) {
        // A missing item, or one without text such as a user's file, yields a fixed fallback text
        // instead of an empty Mono.
        return historyConversationItemRepository
                .findByMessageMetaId(messageMetaId)
                .mapNotNull(HistoryConversationItem::getMessage)
                .switchIfEmpty(Mono.just("No se encontr\u00f3 el mensaje respondido"));

    }

    @Override
    public Mono<Void> save(HistoryConversationItem historyConversationItem) {
        log.info("Attempting to save HistoryConversation with createdAt: {}", historyConversationItem.getConversationId());
        // The header service's save is called as soon as this method runs, but the Mono it returns
        // is subscribed only after the item save completes. onErrorResume covers both saves and
        // turns any failure into an empty completion, so callers never receive a save error.
        return historyConversationItemRepository.save(historyConversationItem)
                .doOnSuccess(response -> log.info("UserResponse saved: {}", response))
                .then(historyConversationService.save(
                        new HistoryConversation(historyConversationItem.getIdPlatform(), historyConversationItem.getNick(),
                                historyConversationItem.getPlatform())))
                .onErrorResume(error -> {
                    log.error("Error saving UserResponse: {}", error.getMessage());
                    return Mono.empty();
                });
    }

    @Override
    public Mono<PagedResponse<HistoryConversationItem>> getHistoryConversationItems(int page, int size,
            String sortDirection, String idPlatform) {
        // Any value other than "desc" in any letter case, including null, sorts ascending by
        // createdAt.
        Sort sort = "desc".equalsIgnoreCase(sortDirection)
                ? Sort.by("createdAt").descending()
                : Sort.by("createdAt").ascending();

        // page is zero-based. A negative page or a size below 1 makes PageRequest.of throw before
        // any query runs.
        Pageable pageable = PageRequest.of(page, size, sort);

        return historyConversationItemRepository.countByIdPlatform(idPlatform)
                .flatMap(totalElements -> {
                    // For example, 25 items with size 10 give ceil(2.5) = 3 pages, and page 2 is
                    // last because 2 + 1 >= 3. With zero items totalPages is 0, so every page
                    // counts as last.
                    int totalPages = (int) Math.ceil((double) totalElements / size);
                    boolean isLast = (page + 1) >= totalPages;

                    return historyConversationItemRepository.findAllByIdPlatform(idPlatform, pageable)
                            .collectList()
                            .map(content -> new PagedResponse<>(
                                    content,
                                    page,
                                    size,
                                    totalElements,
                                    totalPages,
                                    isLast));
                });
    }

    @Override
    public Flux<Map<String, Object>> getMessagesCountByDay(String startDateParam, String endDateParam) {
        return historyConversationItemHelper.getMessagesCountByDay(startDateParam, endDateParam);
    }

    @Override
    public Mono<Map<String, Object>> getReportInformationConversations(String startDateParam, String endDateParam) {

        // The four counts are independent Monos combined by zip. If any of them completes empty,
        // zip completes empty and no map is produced.
        Mono<Integer> usersSessionCountMono = historyConversationItemHelper.getUsersCountByDay(startDateParam,
                endDateParam);
        // The bot figure counts the BOT and LHIA roles together as one number.
        Mono<Integer> messagesCountBot = historyConversationItemHelper
                .getMessagesCountByRoleAndDateRange(startDateParam, endDateParam,
                        List.of("BOT", "LHIA"));

        Mono<Integer> messagesCountAssessor = historyConversationItemHelper
                .getMessagesCountByRoleAndDateRange(startDateParam, endDateParam,
                        List.of("ASESOR"));

        Mono<Integer> messagesCountUser = historyConversationItemHelper
                .getMessagesCountByRoleAndDateRange(startDateParam, endDateParam,
                        List.of("USER"));

        return Mono.zip(usersSessionCountMono, messagesCountBot, messagesCountAssessor, messagesCountUser)
                .map(tuple -> {

                    Map<String, Object> result = new HashMap<String, Object>();
                    result.put("userSession", tuple.getT1());
                    result.put("messagesBot", tuple.getT2());
                    result.put("messagesAssessor", tuple.getT3());
                    result.put("messagesUser", tuple.getT4());
                    return result;
                });
    }

    @Override
    public Mono<Void> saveHistoryConversations(LhiaFlowRequest messageModel, String rol) {
        System.out.println(messageModel);
        // A message without text is stored as a placeholder naming its type, so type image gives
        // "Archivo de tipo [image]". rol is upper-cased here, so a null rol throws synchronously
        // before anything is saved. The fifth argument is always the fixed string "CAMPANA".
        HistoryConversationItem userHistoryConversation = new HistoryConversationItem(
                messageModel.getConversationChatId(),
                messageModel.getChannel(), messageModel.getMessage() != null ? messageModel.getMessage()
                        : "Archivo de tipo [" + messageModel.getType() + "]",
                rol.toUpperCase(), "CAMPANA", messageModel.getNick());

        // Going through save means the header save and the error swallowing apply to flow messages
        // as well.
        return this.save(userHistoryConversation).then();

    }

}
