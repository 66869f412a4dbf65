/*
 * Lombok data holder for a message with an event flag, an event title and a list of events.
 */
package com.meta.tws2.data;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class PayloadEvenLhia {
    private String message;
    /**
     * Boxed, so it is null when not set.
     */
    private Boolean hasEvent;
    private String titleEvent;
    private List<String> events;
}
