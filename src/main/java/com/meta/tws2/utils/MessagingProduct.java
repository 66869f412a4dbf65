/*
 * Holds the single messaging product value that ResponseUtil compares against.
 */
package com.meta.tws2.utils;

public class MessagingProduct {

    public static final String WHATSAPP = "whatsapp";
}
