/*
 * Builds interactive reply-button message maps, with BuildButtonUtils supplying the buttons and
 * message structure and BuildLhiaMessageUtils supplying product captions. Each method first turns
 * its input (a fixed id and title, LHIA event keys, or a product) into a list of ButtonReply. It
 * then wraps that list with the phone number and a body text, and the product variants also add an
 * image header built from the product image URL. The event-based methods recognise only some
 * EventLhiaEnum keys and return null for any other, so callers must handle a null map. The class
 * holds no state besides its logger.
 */
package com.meta.tws2.service.impl;

import com.meta.tws2.data.ButtonReply;
import com.meta.tws2.data.ResponseLhia;
import com.meta.tws2.service.ButtonBuilderMetaService;
import com.meta.tws2.utils.BuildButtonUtils;
import com.meta.tws2.utils.BuildLhiaMessageUtils;
import com.meta.tws2.utils.EventLhiaEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ButtonBuilderMetaServiceImpl implements ButtonBuilderMetaService {
    private static final Logger log = LoggerFactory.getLogger(ButtonBuilderMetaServiceImpl.class);

    @Override
    public Map<String, Object> generateOneButton(final String buttonId, final String buttonTitle, String phoneNumber,
            String buttonText) {
        List<ButtonReply> listButtons = BuildButtonUtils.generateOneButton(buttonId, buttonTitle);
        return BuildButtonUtils.createInteractiveMessage(phoneNumber, buttonText, listButtons);
    }

    @Override
    public Map<String, Object> generateListButtonFromEvent(List<String> events, String phoneNumber, String titleEvent) {

        // A null list returns null rather than an empty message. An empty list also ends in null
        // below, because no button is added.
        if (events == null) {
            return null;
        }
        log.info("evento: {}", events);

        ArrayList<ButtonReply> listButtons = new ArrayList<ButtonReply>();
        String description;

        // Each event is compared with the four keys independently: unknown strings are skipped,
        // and a key that repeats in the input adds a repeated button. A null element throws a
        // NullPointerException from equals. For example, a list holding the cart key and one
        // unknown string yields a message with one button.
        for (String evt : events) {

            // The button id is the event key itself and the button title is the enum description,
            // so a reply carries back the same key.
            if (evt.equals(EventLhiaEnum.VER_CARRITO.getKey())) {
                description = EventLhiaEnum.VER_CARRITO.getDescription();
                ButtonReply btn = BuildButtonUtils.generateButton(evt, description);
                listButtons.add(btn);
            }
            if (evt.equals(EventLhiaEnum.COMPRAR.getKey())) {
                description = EventLhiaEnum.COMPRAR.getDescription();
                ButtonReply btn = BuildButtonUtils.generateButton(evt, description);
                listButtons.add(btn);
            }
            if (evt.equals(EventLhiaEnum.AGREGAR_PRODUCTO.getKey())) {
                description = EventLhiaEnum.AGREGAR_PRODUCTO.getDescription();
                ButtonReply btn = BuildButtonUtils.generateButton(evt, description);
                listButtons.add(btn);
            }
            if (evt.equals(EventLhiaEnum.FINALIZAR.getKey())) {
                description = EventLhiaEnum.FINALIZAR.getDescription();
                ButtonReply btn = BuildButtonUtils.generateButton(evt, description);
                listButtons.add(btn);
            }

        }

        // A message is built only when at least one event matched, and titleEvent becomes its body
        // text.
        if (!listButtons.isEmpty()) {
            return BuildButtonUtils.createInteractiveMessage(phoneNumber, titleEvent, listButtons);
        }

        return null;
    }

    @Override
    public Map<String, Object> generateButtonFromEvent(String event, String phoneNumber) {
        log.info("evento: {}", event);
        String eventButton;

        // event must be non-null because equals is called on it. The cart button uses the raw key
        // as both id and title, while the add-product case uses the enum description as title;
        // both use the enum title as body text.
        if (event.equals(EventLhiaEnum.VER_CARRITO.getKey())) {
            List<ButtonReply> listButtons = BuildButtonUtils.generateOneButton(event, event);
            return BuildButtonUtils.createInteractiveMessage(phoneNumber, EventLhiaEnum.VER_CARRITO.getTitle(),
                    listButtons);
        }

        if (event.equals(EventLhiaEnum.AGREGAR_PRODUCTO.getKey())) {
            eventButton = EventLhiaEnum.AGREGAR_PRODUCTO.getDescription();
            List<ButtonReply> listButtons = BuildButtonUtils.generateOneButton(event, eventButton);
            return BuildButtonUtils.createInteractiveMessage(phoneNumber, EventLhiaEnum.AGREGAR_PRODUCTO.getTitle(),
                    listButtons);
        }
        // Any other key, including COMPRAR and FINALIZAR, yields null here.
        return null;

    }

    @Override
    public Map<String, Object> generateButtonFromEventProduct(ResponseLhia.Product product, String event,
            String phoneNumber) {
        log.info("evento: {}", event);
        String eventButton;
        // The header and caption are built before the event check, so product must be non-null
        // even when the event matches nothing and null is returned.
        Map<String, Object> header = BuildButtonUtils.GenerateImageHeader(product.getImagenUrl());
        String productBody = BuildLhiaMessageUtils.captionListProductsDetail(product);

        // Unlike generateButtonFromEvent, the body text here is the product caption rather than
        // the enum title.
        if (event.equals(EventLhiaEnum.VER_CARRITO.getKey())) {
            List<ButtonReply> listButtons = BuildButtonUtils.generateOneButton(event, event);
            return BuildButtonUtils.createInteractiveMessageWithHeader(phoneNumber, productBody, listButtons, header);
        }
        if (event.equals(EventLhiaEnum.AGREGAR_PRODUCTO.getKey())) {
            eventButton = EventLhiaEnum.AGREGAR_PRODUCTO.getDescription();
            List<ButtonReply> listButtons = BuildButtonUtils.generateOneButton(event, eventButton);
            return BuildButtonUtils.createInteractiveMessageWithHeader(phoneNumber, productBody, listButtons, header);
        }

        return null;

    }

    /*
     * Para crear el mensaje bajo un Header Image usando un textCaption
     */
    @Override
    public Map<String, Object> generateButtonFromProductWithCaptionAndButton(ResponseLhia.Product product,
            String phoneNumber) {
        log.info("lista de productos: {}, {}", phoneNumber, product);

        /* Creo el botón de agregar al carrito con el ID del producto */
        String codeEventProduct = EventLhiaEnum.ADD_CART_CODE.getKey().replace("{CODE}",
                String.valueOf(product.getId()));
        // The button id is the ADD_CART_CODE key with its {CODE} placeholder replaced by the
        // product id, so each product gets its own id. For example, id 42 puts 42 where {CODE}
        // stood.
        List<ButtonReply> listButtons = BuildButtonUtils.generateOneButton(codeEventProduct,
                EventLhiaEnum.ADD_CART_CODE.getTitle());
        // There is no event check, so this method itself never returns null.
        Map<String, Object> header = BuildButtonUtils.GenerateImageHeader(product.getImagenUrl());
        return BuildButtonUtils.createInteractiveMessageWithHeader(phoneNumber,
                BuildLhiaMessageUtils.captionListProductsDetail(product), listButtons, header);
    }

}
