/*
 * Static helpers that build the map-based JSON body for a WhatsApp interactive reply-button
 * message, along with the small button and image-header pieces that go into it. Callers create
 * ButtonReply objects, optionally build an image header, and pass them to one of the two message
 * builders. Those builders nest everything into plain maps and lists ready for serialisation. No
 * state is kept between calls.
 */
package com.meta.tws2.utils;

import com.meta.tws2.data.ButtonReply;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuildButtonUtils {

    public static ButtonReply generateButton(String id, String title) {
        return new ButtonReply(id, title);
    }

    /**
     * Arrays.asList gives a fixed-size list, so adding a second button to the returned list throws
     * UnsupportedOperationException.
     */
    public static List<ButtonReply> generateOneButton(String id, String title) {
        return Arrays.asList(new ButtonReply(id, title));
    }
    public static ButtonReply generateOneButtonObject(String id, String title) {
        return new ButtonReply(id, title);
    }

    /**
     * Returns {"type":"image","image":{"link":link}}, the shape placed in the interactive header
     * slot by createInteractiveMessageWithHeader.
     */
    public static Map<String, Object> GenerateImageHeader(String link) {
        Map<String, Object> headerMap = new HashMap<>();
        headerMap.put("type", "image");
        Map<String, String> imageMap = new HashMap<>();
        imageMap.put("link", link);
        headerMap.put("image", imageMap);
        return headerMap;
    }

    /**
     * Produces the same payload as createInteractiveMessage, except that the caller's header map
     * is stored unchanged under interactive.header. For example, the map from GenerateImageHeader
     * puts an image above the body text.
     */
    public static Map<String, Object> createInteractiveMessageWithHeader(String phoneNumber,String buttonText, List<ButtonReply> buttons, Map<String,Object> header) {
        Map<String, Object> body = new HashMap<>();
        body.put("messaging_product", "whatsapp");
        body.put("recipient_type", "individual");
        body.put("to", phoneNumber);
        body.put("type", "interactive");

        Map<String, Object> interactiveMap = new HashMap<>();
        interactiveMap.put("type", "button");

        Map<String, String> bodyMap = new HashMap<>();
        bodyMap.put("text", buttonText);

        interactiveMap.put("header",header);
        interactiveMap.put("body", bodyMap);

        Map<String, Object> actionMap = new HashMap<>();
        List<Map<String, Object>> buttonsList = new ArrayList<>();
        // Each ButtonReply becomes {"type":"reply","reply":{"id":..,"title":..}}, kept in list
        // order. An empty list still writes an empty buttons array rather than leaving out the
        // key.
        for (ButtonReply button : buttons) {
            Map<String, Object> buttonMap = new HashMap<>();
            buttonMap.put("type", "reply");
            Map<String, String> replyMap = new HashMap<>();
            replyMap.put("id", button.getId());
            replyMap.put("title", button.getTitle());
            buttonMap.put("reply", replyMap);
            buttonsList.add(buttonMap);
        }
        actionMap.put("buttons", buttonsList);

        interactiveMap.put("action", actionMap);

        body.put("interactive", interactiveMap);

        return body;
    }

    /**
     * Builds a top-level map with messaging_product, recipient_type, to and type, whose
     * interactive entry nests the button type, the body text and action.buttons. For two buttons,
     * the buttons list holds two reply maps in the given order.
     */
    public static Map<String, Object> createInteractiveMessage(String phoneNumber,String buttonText, List<ButtonReply> buttons) {
        Map<String, Object> body = new HashMap<>();
        body.put("messaging_product", "whatsapp");
        body.put("recipient_type", "individual");
        body.put("to", phoneNumber);
        body.put("type", "interactive");

        Map<String, Object> interactiveMap = new HashMap<>();
        interactiveMap.put("type", "button");

        Map<String, String> bodyMap = new HashMap<>();
        bodyMap.put("text", buttonText);

        interactiveMap.put("body", bodyMap);

        Map<String, Object> actionMap = new HashMap<>();
        List<Map<String, Object>> buttonsList = new ArrayList<>();
        for (ButtonReply button : buttons) {
            Map<String, Object> buttonMap = new HashMap<>();
            buttonMap.put("type", "reply");
            Map<String, String> replyMap = new HashMap<>();
            replyMap.put("id", button.getId());
            replyMap.put("title", button.getTitle());
            buttonMap.put("reply", replyMap);
            buttonsList.add(buttonMap);
        }
        actionMap.put("buttons", buttonsList);

        interactiveMap.put("action", actionMap);

        body.put("interactive", interactiveMap);

        return body;
    }
}
