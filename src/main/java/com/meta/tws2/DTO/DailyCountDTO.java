package com.meta.tws2.DTO;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A count for one day, the date as yyyy-MM-dd.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DailyCountDTO {
    private String date;
    private long total;
}
