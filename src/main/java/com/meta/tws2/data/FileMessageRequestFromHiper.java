/*
 * Holds a phone number, a file URL and the caption for one file message.
 */
package com.meta.tws2.data;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class FileMessageRequestFromHiper {
    private String phoneNumber;
    private String fileUrl;
    private String caption;
}
