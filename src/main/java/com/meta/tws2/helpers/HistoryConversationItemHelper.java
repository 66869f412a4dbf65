package com.meta.tws2.helpers;

import com.meta.tws2.Documents.HistoryConversationItem;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.ReactiveMongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.DateOperators;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Counts over the history items between two dates given as yyyy-MM-dd, both days included. Days
 * are those of this server's time zone, in which createdAt is written.
 */
@Component
@RequiredArgsConstructor
public class HistoryConversationItemHelper {

    private final ReactiveMongoTemplate mongoTemplate;

    /**
     * Documents whose createdAt falls from the start of the first day to the end of the last.
     */
    public static Criteria createdBetween(LocalDate startDate, LocalDate endDate) {
        return Criteria.where("createdAt").gte(startDate.atStartOfDay()).lt(endDate.plusDays(1).atStartOfDay());
    }

    /**
     * The createdAt of each document as its day, yyyy-MM-dd.
     */
    public static DateOperators.DateToString dayOfCreatedAt() {
        return DateOperators.DateToString.dateOf("createdAt").toString("%Y-%m-%d")
                .withTimezone(DateOperators.Timezone.valueOf(ZoneId.systemDefault().getId()));
    }

    /**
     * One {date, total} per day that has documents, oldest first.
     */
    public static Aggregation countByDay(LocalDate startDate, LocalDate endDate) {
        return Aggregation.newAggregation(
                Aggregation.match(createdBetween(startDate, endDate)),
                Aggregation.project().and(dayOfCreatedAt()).as("date"),
                Aggregation.group("date").count().as("total"),
                Aggregation.project("total").and("date").previousOperation(),
                Aggregation.sort(Sort.Direction.ASC, "date"));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public Flux<Map<String, Object>> getMessagesCountByDay(String startDate, String endDate) {
        Flux<Map> days = mongoTemplate.aggregate(countByDay(LocalDate.parse(startDate), LocalDate.parse(endDate)),
                HistoryConversationItem.class, Map.class);
        return days.map(day -> (Map<String, Object>) day);
    }

    /**
     * A user who wrote on two days counts as two sessions.
     */
    public Mono<Integer> getUsersCountByDay(String startDate, String endDate) {
        Aggregation sessions = Aggregation.newAggregation(
                Aggregation.match(createdBetween(LocalDate.parse(startDate), LocalDate.parse(endDate))),
                Aggregation.project("idPlatform").and(dayOfCreatedAt()).as("date"),
                Aggregation.group("idPlatform", "date"),
                Aggregation.group().count().as("total"));
        return mongoTemplate.aggregate(sessions, HistoryConversationItem.class, Map.class)
                .next()
                .map(result -> ((Number) result.get("total")).intValue())
                .defaultIfEmpty(0);
    }

    public Mono<Integer> getMessagesCountByRoleAndDateRange(String startDate, String endDate, List<String> roles) {
        Criteria criteria = createdBetween(LocalDate.parse(startDate), LocalDate.parse(endDate)).and("rol").in(roles);
        return mongoTemplate.count(Query.query(criteria), HistoryConversationItem.class).map(Long::intValue);
    }
}
