/*
 * Holds the id and title of a reply button.
 */
package com.meta.tws2.data;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ButtonReply {
    private String id;
    private String title;
}
