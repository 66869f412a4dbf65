/*
 * Gathers conversation status names, fixed customer messages and a chat role as static strings
 * that are not final.
 */
package com.meta.tws2.utils;

public class StatusUtil {
    public static String ST_NORMAL = "NORMAL";
    public static String ST_LHIA = "LHIA";
    public static String ST_ASESOR = "ASESOR";
    public static String ST_CAMPANA = "CAMPANA";
    public static String ST_THINKAGENT = "THINKAGENT";
    public static String ST_FINALIZAR = "FINALIZAR";

    public static String MSG_SOLICITUD_ASESOR = "Gracias por tu paciencia. Un asesor te atender\u00e1 en unos momentos.";
    /**
     * The last two sentences repeat NOT_FILES_TO_LIHIA word for word, so a wording change has to
     * be made in both places. Accented letters are written as Unicode escapes.
     */
    public static String MSG_NOTIFICACION_CLIENTE_ARCHIVOS_ASESOR = "Tu producto de inter\u00e9s ha sido enviado a uno de nuestros asesores. Te responderemos lo m\u00e1s pronto posible para brindarte m\u00e1s informaci\u00f3n. Por ahora, Lhia solo puede ayudarte con mensajes de texto, no con archivos. \u00a1Si tienes alguna pregunta u otro producto de inter\u00e9s, escr\u00edbele!";
    //Roles en los chats:
    public static String ROL_USER = "USER";
    public static String NOT_FILES_TO_LIHIA = "Por ahora, Lhia solo puede ayudarte con mensajes de texto, no con archivos. \u00a1Si tienes alguna pregunta u otro producto de inter\u00e9s, escr\u00edbele!";

}
