/*
 * Jackson-bound model of the media metadata JSON shown below, mapping snake_case keys such as
 * mime_type and file_size to camelCase fields. Lombok generates accessors, equals, hashCode,
 * toString and both constructors.
 */
package com.meta.tws2.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * "url": "https://lookaside.fbsbx.com/whatsapp_business/attachments/?mid=<mid>&amp;ext=<ext>&amp;hash=<hash>",
 * "mime_type": "video/mp4",
 * "sha256": "<sha256>",
 * "file_size": 2012065,
 * "id": "<media-id>",
 * "messaging_product": "whatsapp"
 */

@Data
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class FileModelWhatsapp {

  @JsonProperty("url")
  private String url;

  @JsonProperty("mime_type")
  private String mimeType;

  @JsonProperty("sha256")
  private String sha256;

  /**
   * An int holds up to 2,147,483,647 bytes; the sample value 2012065 fits easily.
   */
  @JsonProperty("file_size")
  private int fileSize;

  @JsonProperty("id")
  private String id;

  @JsonProperty("messaging_product")
  private String messagingProduct;
}
