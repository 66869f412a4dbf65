package com.meta.tws2.data;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@AllArgsConstructor
@Getter
@Setter
public class ConversationSummaryResponse {
    private List<ConversationSummary> categorySummaries; // Lista de resúmenes de categorías
    private double totalCost; // Costo total
}
