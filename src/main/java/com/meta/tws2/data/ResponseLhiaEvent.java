/*
 * Maps an LHIA event reply: a success flag and its payload.
 */
package com.meta.tws2.data;

import lombok.Data;

@Data
public class ResponseLhiaEvent {
    private Boolean success;
    private PayloadEvenLhia payload;
}
