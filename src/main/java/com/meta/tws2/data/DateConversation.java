/*
 * Fields bind by their names as they stand, fecha_inicio and fecha_fin.
 */
package com.meta.tws2.data;

import java.util.Date;

import lombok.Data;

@Data
public class DateConversation {
    private Date fecha_inicio;
    private Date fecha_fin;
}
