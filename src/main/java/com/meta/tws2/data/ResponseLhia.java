/*
 * Maps LHIA's answer: the reply text and a list of matching products with title, price,
 * description, link and image URL.
 */
package com.meta.tws2.data;

import java.util.List;

import lombok.Data;

@Data
public class ResponseLhia {
    private String response;
    private List<Product> listProductVectorial;

    @Data
    public static class Product {
        private String id;
        private String titulo;
        private String precio;
        private String descripcion;
        private String link;
        private String imagenUrl;
    }
}
