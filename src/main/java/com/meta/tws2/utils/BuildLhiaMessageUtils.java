/*
 * Formats a product into a caption: the description in bold, a blank line, the price line, then
 * the link. The detail variant also adds the interest prompt and caps the length.
 */
package com.meta.tws2.utils;

import com.meta.tws2.data.ResponseLhia;

public class BuildLhiaMessageUtils {
    public static String captionListProducts(ResponseLhia.Product product) {
        StringBuilder  template = new StringBuilder ();
        template.append("*").append(product.getDescripcion()).append("*").append("\n\n")
                .append("Oferta de Contado o Tarjeta: ").append(product.getPrecio()).append("\n")
                .append(product.getLink());
        return template.toString();
    }

    public static String  captionListProductsDetail(ResponseLhia.Product product) {

        StringBuilder  template = new StringBuilder ();
        template.append("*").append(product.getDescripcion()).append("*").append("\n\n")
                .append("Oferta de Contado o Tarjeta: ").append(product.getPrecio()).append("\n")
                .append(product.getLink()).append("\n")
                .append("\n")
                .append(EventLhiaEnum.ME_INTERESA.getDescription()
                );
        // Cuts the caption to its first 1024 characters, so a long description can push the link
        // or the prompt out of the result.
        return Utils.truncateString(template.toString(), 1024);
    }
}
