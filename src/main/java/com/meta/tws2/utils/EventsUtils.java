/*
 * Holds fixed Spanish texts for chat events and automatic replies as string constants, with no
 * behaviour of its own.
 */
package com.meta.tws2.utils;

public class EventsUtils {
    public static final String MENSAJE_ELIMINADO = "ESTE MENSAJE SE HA ELIMINADO";
    public static final String CHAT_ASIGNADO = "EL CHAT FUE ASIGNADO";
    public static final String CHAT_ACEPTADO = "EL CHAT FUE ACEPTADO";
    public static final String CHAT_TRANSFERIDO = "EL CHAT FUE TRANSFERIDO";
    /**
     * Stops mid-word at CONVERSACI, so an equals comparison with a full sentence would fail; only
     * a prefix or contains check would match.
     */
    public static final String CHAT_CERRADO = "POR FAVOR CALIFICA ESTA CONVERSACI";
    public static final String CHAT_FINALIZADO = "🌟Gracias por confiar en Lhia, fue un placer atenderte, si tienes alguna duda puedes comunicarte nuevamente.\n\nLhia piensa en ti!.";
    public static final String SOLICITUD_ASESOR = "Gracias por usar Lhia.\n\nEn un momento un asesor se pondrá en contacto contigo.";
    public static final String DIRECCION_CLIENTE_ASESOR = "Hola, necesito ayuda de un asesor.";
    public static final String HORARIO_NO_LABORABLE = "Hola! 👋 Aunque estamos fuera del horario de atención, Lhia está aquí para ayudarte. 🤖💬\nPuedes preguntarme lo que necesites sobre nuestros servicios, y con gusto te proporcionaré la información que busques. ✨";
}
