/*
 * Carries one conversation header together with its message items as a single payload; Lombok
 * supplies accessors, constructors and a builder.
 */
package com.meta.tws2.client.whatsapp.data;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class HistoryConversationDTO {
    HistoryConversationReq conversation;
    List<HistoryConversationItemReq> items;
}
