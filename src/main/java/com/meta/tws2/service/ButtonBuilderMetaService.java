/*
 * Declares builders that turn a fixed button id and title, LHIA event keys, or a product into an
 * interactive-message map addressed to a phone number. The shown implementation returns null when
 * no button applies.
 */
package com.meta.tws2.service;

import com.meta.tws2.data.ResponseLhia;

import java.util.List;
import java.util.Map;

public interface ButtonBuilderMetaService {

    Map<String, Object> generateOneButton(String buttonId, String buttonTitle, String phoneNumber, String buttonText);

    Map<String, Object> generateListButtonFromEvent(List<String> events, String phoneNumber, String titleEvent);

    Map<String, Object> generateButtonFromEvent(String event, String phoneNumber);

    Map<String, Object> generateButtonFromProductWithCaptionAndButton(ResponseLhia.Product product, String phoneNumber);

    Map<String, Object> generateButtonFromEventProduct(ResponseLhia.Product product, String event, String phoneNumber);
}
