/*
 * Maps Meta's conversation analytics reply: a list of entries whose data points each count the
 * conversations of one category.
 */
package com.meta.tws2.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

/**
 * The conversation_analytics field of the WhatsApp Business Account.
 */
@Data
public class ConversationAnalyticsResponse {

    /**
     * JsonProperty binds the snake_case JSON keys to camelCase fields.
     */
    @JsonProperty("conversation_analytics")
    private ConversationAnalytics conversationAnalytics;

    @Data
    public static class ConversationAnalytics {
        private List<AnalyticsData> data;
    }

    @Data
    public static class AnalyticsData {
        @JsonProperty("data_points")
        private List<DataPoint> dataPoints;
    }

    @Data
    public static class DataPoint {
        /**
         * A primitive int, so a missing count reads as 0.
         */
        private int conversation;
        @JsonProperty("conversation_category")
        private String conversationCategory;
    }
}
