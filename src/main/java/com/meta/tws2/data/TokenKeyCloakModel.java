/*
 * Binds the access_token and refresh_token keys of a token reply to camelCase fields.
 */
package com.meta.tws2.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class TokenKeyCloakModel {
    @JsonProperty("access_token")
    private String accessToken;
    @JsonProperty("refresh_token")
    private String refreshToken;
}
