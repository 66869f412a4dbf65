package com.meta.tws2.Documents;

import java.time.LocalDateTime;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A request received from a user or a sending platform, kept as it came.
 */
@Data
@Document(collection = "user_response")
public class ResponseModel {

    @Id
    private String id;
    private LocalDateTime createdAt;
    private Object body;
    private String from;
}
