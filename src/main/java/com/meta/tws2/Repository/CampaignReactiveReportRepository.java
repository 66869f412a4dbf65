/*
 * Counts campaign messages per day by running the shared day-grouping aggregation of
 * HistoryConversationItemHelper against the campaign_message collection instead of the history
 * items.
 */
package com.meta.tws2.Repository;

import com.meta.tws2.DTO.DailyCountDTO;
import com.meta.tws2.Documents.CampaignModel;
import com.meta.tws2.helpers.HistoryConversationItemHelper;

import java.time.LocalDate;

import lombok.RequiredArgsConstructor;

import org.springframework.data.mongodb.core.ReactiveMongoTemplate;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;

/**
 * Campaign messages counted per day of createdAt, from the first day to the last, both included.
 */
@Repository
@RequiredArgsConstructor
public class CampaignReactiveReportRepository {

    private final ReactiveMongoTemplate mongoTemplate;

    /**
     * A day with no messages yields no element, so callers see gaps rather than zeros; each
     * group's date and total fill one DailyCountDTO, oldest day first.
     */
    public Flux<DailyCountDTO> getDailyCounts(LocalDate startDate, LocalDate endDate) {
        return mongoTemplate.aggregate(HistoryConversationItemHelper.countByDay(startDate, endDate),
                CampaignModel.class, DailyCountDTO.class);
    }
}
