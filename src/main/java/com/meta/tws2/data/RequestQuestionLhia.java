package com.meta.tws2.data;

import lombok.Data;

/**
 * A question for LHIA, or with activity an event (a button the user tapped).
 */
@Data
public class RequestQuestionLhia {
    private String question;
    private String descripcion;
    private String usuario;
    private String idPlatform;
    private String platform;
    private String activity;
}
