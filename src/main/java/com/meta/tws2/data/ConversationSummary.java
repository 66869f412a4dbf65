/*
 * Pairs one category with its conversation count and total cost.
 */
package com.meta.tws2.data;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@AllArgsConstructor
@Getter
@Setter
public class ConversationSummary {
    private String category;
    private int totalConversations;
    private double totalCost;
}
