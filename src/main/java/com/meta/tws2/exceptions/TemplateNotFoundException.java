/*
 * Thrown when a template id has no match; @ResponseStatus makes Spring answer 404 when it escapes
 * a request handler.
 */
package com.meta.tws2.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.NOT_FOUND)
public class TemplateNotFoundException extends RuntimeException {

    public TemplateNotFoundException(String id) {
        super("Template not found: " + id);
    }
}
