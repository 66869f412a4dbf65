package com.meta.tws2.utils;

import com.meta.tws2.DTO.DailyCountDTO;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class Utils {

    /**
     * Counts UTF-16 units, so the cut can split an emoji's surrogate pair. Null passes through
     * unchanged. Example: "abcdef" with limit 4 gives "abcd".
     */
    public static String truncateString(final String input, final int limit) {
        if (input != null && input.length() > limit) {
            return input.substring(0, limit);
        }
        return input;
    }
    /**
     * Null becomes "". Example: "a\t\tb\n  c" becomes "a b c".
     */
    public static String cleanString(String input) {
        if (input == null) return "";

        return input
                .replaceAll("[\\t\\n\\r]", " ") // Reemplaza tabulaciones y saltos de línea por espacio
                .replaceAll("\\s{2,}", " ")     // Reemplaza múltiples espacios por uno solo
                .trim();                        // Elimina espacios al principio y final
    }

    /**
     * Returns one entry per day from inicio to fin inclusive, with total 0 for days missing from
     * resultados. An empty list results if inicio is after fin. Dates must be ISO strings matching
     * LocalDate.toString. Duplicate dates make toMap throw IllegalStateException, and a null total
     * throws NullPointerException.
     */
    public static List<DailyCountDTO> completarDiasFaltantes(List<DailyCountDTO> resultados, LocalDate inicio, LocalDate fin) {
        // 1. Convertir resultados en Map <fecha, total>
        Map<String, Long> map = resultados.stream()
                .collect(Collectors.toMap(DailyCountDTO::getDate, DailyCountDTO::getTotal));

        // 2. Lista final con todos los días
        List<DailyCountDTO> resultadoCompleto = new ArrayList<>();

        for (LocalDate actual = inicio; !actual.isAfter(fin); actual = actual.plusDays(1)) {
            String fechaStr = actual.toString();
            long total = map.getOrDefault(fechaStr, 0L);
            resultadoCompleto.add(new DailyCountDTO(fechaStr, total));
        }
        return resultadoCompleto;
    }

}
