/*
 * Carries a phone, message id and response text for an external response notification, along with
 * the untyped raw payload.
 */
package com.meta.tws2.data;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ExternalResponseNotificationDto {

    private String phone;
    private String messageId;
    private String responseMessage;
    private Object rawPayload;
}
