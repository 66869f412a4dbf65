/*
 * Enumerates chat events, each carrying a key, a title and a description text.
 */
package com.meta.tws2.utils;

public enum EventLhiaEnum {
    /**
     * Slot order is not uniform. AGREGAR_PRODUCTO and COMPRAR keep the prompt in title and the
     * button label in description, while ME_INTERESA and ADD_CART_CODE do the reverse, so pick the
     * getter per constant.
     */
    VER_CARRITO("VER_CARRITO","VER CARRITO","VER CARRITO"),
    AGREGAR_PRODUCTO("ADD_PRODUCT","*Toca en el botón si deseas agregar al carrito👇*","AGREGAR AL CARRITO"),
    COMPRAR("COMPRAR","*Toca en el botón si deseas comprar👇*","IR A PAGAR"),
    FINALIZAR("FINALIZAR","FINALIZAR","FINALIZAR"),
    ME_INTERESA("ME_INTERESA","ME INTERESA","*Toca el botón si te interesa este producto👇*"),
    ADD_CART_CODE("ADD_CART_{CODE}","AGREGAR AL CARRITO","*Toca en el botón si deseas agregar al carrito👇*")
    ;
    private final String key;
    private final String title;
    private final String description;

    EventLhiaEnum(String key, String title,String description) {
        this.key = key;
        this.title = title;
        this.description=description;
    }

    public String getKey() {
        return key;
    }
    public String getDescription() { return description; }
    public String getTitle() { return title; }

}
