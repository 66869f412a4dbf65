/*
 * Groups message type strings as static fields that are not final.
 */
package com.meta.tws2.utils;

public class MessageTypeUtils {

    public static String TYPE_TEXT = "text";

    public static String TYPE_MESSAGE = "message";

    public static String TYPE_INTERACTIVE = "interactive";
    public static String TYPE_FILE = "file";
}
