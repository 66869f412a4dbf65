package com.meta.tws2.tsa.data;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One page of a listing; page is zero-based.
 */
@Data
@AllArgsConstructor
public class PagedResponse<T> {
    private List<T> content;
    private int page;
    private int size;
    private long totalElements;
    private int totalPages;
    private boolean last;
}
