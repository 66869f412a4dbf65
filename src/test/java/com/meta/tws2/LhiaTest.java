/*
 * Checks the LHIA token and question endpoints against the outside recorder, whose default
 * Keycloak token reply carries access-1 and refresh-1. The token endpoint passes that pair
 * through. The question endpoint sends it as a bearer token and then signs out with the refresh
 * token.
 */
package com.meta.tws2;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

/**
 * The LHIA endpoints: a Keycloak token, and a question asked with it.
 */
class LhiaTest extends AppTestBase {

    @Test
    void tokenAsksKeycloakWithThePasswordGrant() {
        client.post().uri("/lhia/token").exchange().expectStatus().isOk()
                .expectBody().jsonPath("$.access_token").isEqualTo("access-1")
                .jsonPath("$.refresh_token").isEqualTo("refresh-1");

        // The token request is form-encoded and asks for the password grant.
        assertThat(OUTSIDE.requests("/keycloak/token").get(0).body()).contains("grant_type=password");
    }

    @Test
    void iaAsksLhiaWithTheTokenSignsOutAndAnswersLhiasResponse() {
        OUTSIDE.reply("/lhia/marcimex/questionV2", 200, "{\"response\":\"Tenemos televisores\",\"listProductVectorial\":[]}");

        postJson("/lhia/ia", "{\"question\":\"tienen televisores?\",\"idPlatform\":\"593990000000\"}")
                .expectStatus().isOk()
                .expectBody().jsonPath("$.response").isEqualTo("Tenemos televisores");

        OutsideRecorder.Request question = OUTSIDE.requests("/lhia/marcimex/questionV2").get(0);
        assertThat(question.headers().get("Authorization")).containsExactly("Bearer access-1");
        assertThat(question.json().path("question").asText()).isEqualTo("tienen televisores?");
        assertThat(OUTSIDE.requests("/keycloak/logout").get(0).body()).contains("refresh_token=refresh-1");
    }

    @Test
    void iaFailsWhenKeycloakRefuses() {
        // A 401 from the token call stops the flow: the endpoint answers 5xx, and the question is
        // never sent.
        OUTSIDE.reply("/keycloak/token", 401, "{\"error\":\"invalid_grant\"}");

        postJson("/lhia/ia", "{\"question\":\"hola\"}").expectStatus().is5xxServerError();
        assertThat(OUTSIDE.requests("/lhia/marcimex/questionV2")).isEmpty();
    }
}
