package com.meta.tws2.Documents;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * The image URL of a template, keyed by the template id.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Document(collection = "imagen_template")
public class ImagenModel {

    @Id
    private String idImagen;
    private String urlImagen;
}
