/*
 * Talks to an authentication server and to a question-answering API. getToken asks for tokens with
 * the password grant, and getSignOut ends a session with a refresh token; both send form data to
 * paths under the lhia.keycloak property. The two send methods post a request object as JSON with
 * a bearer token to two paths under lhiaMarcimex.api.sendmessages and decode the reply into a
 * response type. The class stores no token: callers pass one to every send, so a token must be
 * fetched first and can be released afterwards with getSignOut.
 */
package com.meta.tws2.client.lhia;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.meta.tws2.client.lhia.service.ApiLhiaService;
import com.meta.tws2.data.RequestQuestionLhia;
import com.meta.tws2.data.ResponseLhia;
import com.meta.tws2.data.ResponseLhiaEvent;
import com.meta.tws2.data.TokenKeyCloakModel;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.env.Environment;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Slf4j
@Service
@Data
@AllArgsConstructor
public class ApiLhia implements ApiLhiaService {

    private final WebClient.Builder webClient;
    private final Environment env;
    private final ObjectMapper objectMapper;

    @Override
    public Mono<TokenKeyCloakModel> getToken() {
        // The path is added by plain concatenation, so a base B becomes B/token; the reply is
        // decoded straight into TokenKeyCloakModel.
        final String urlKeycloak = env.getProperty("lhia.keycloak");
        return webClient.build()
                .post()
                .uri(urlKeycloak + "/token")
                .contentType(MediaType.APPLICATION_FORM_URLENCODED)
                .body(
                        BodyInserters.fromFormData("username", "YOUR_USERNAME")
                                .with("password", "YOUR_PASSWORD")
                                .with("client_id", "YOUR_CLIENT_ID")
                                .with("grant_type", "password"))
                .retrieve()
                .bodyToMono(TokenKeyCloakModel.class);
    }

    @Override
    public Mono<String> getSignOut(String refreshToken) {

        log.warn("CERRANDO LA SESION DEL TOKEN");

        // Sends the refresh token, not the access token, together with the client id. The logout
        // reply body is returned as text, and an empty body completes the Mono without a value.
        final String urlKeycloak = env.getProperty("lhia.keycloak");
        return webClient.build()
                .post()
                .uri(urlKeycloak + "/logout")
                .contentType(MediaType.APPLICATION_FORM_URLENCODED)
                .body(
                        BodyInserters.fromFormData("refresh_token", refreshToken)
                                .with("client_id", "YOUR_CLIENT_ID"))
                .retrieve()
                .bodyToMono(String.class);

    }

    @Override
    public Mono<ResponseLhia> sendMesssageToLhia(RequestQuestionLhia data, String token) {
        // getProperty returns null for a missing key, and calling concat on that null throws
        // NullPointerException here, before any Mono exists.
        final String API_URL = env.getProperty("lhiaMarcimex.api.sendmessages").concat("/marcimex/questionV2");
        log.info(API_URL);
        log.info("REQUEST TO LHIA {}", data);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // Sets the Authorization header to Bearer followed by the given token string.
        headers.setBearerAuth(token);

        Map<String, Object> body = new HashMap<>();
        try {
            // Convertir el objeto recibido a un Map
            body = objectMapper.convertValue(data, Map.class);

            // Imprime el Map para verificar
            System.out.println("map: " + body);
        } catch (IllegalArgumentException e) {
            // Returns before the HTTP call and keeps the IllegalArgumentException as the cause.
            return Mono.error(new RuntimeException("Error converting WebHookModel to Map", e));
        }

        // retrieve turns a non-2xx status into an error signal; a 2xx body is decoded into
        // ResponseLhia and logged without change.
        return webClient.build()
                .post()
                .uri(API_URL)
                .headers(httpHeaders -> {
                    httpHeaders.addAll(headers);
                })
                .bodyValue(body)
                .retrieve()
                .bodyToMono(ResponseLhia.class)
                .flatMap(response -> {
                    log.info("response lhia {}", response);
                    return Mono.just(response);
                });
    }

    @Override
    public Mono<ResponseLhiaEvent> sendEventToLhia(RequestQuestionLhia data, String token) {
        // Uses the same headers and body handling as sendMesssageToLhia, but posts to the activity
        // path and decodes ResponseLhiaEvent.
        final String API_URL = env.getProperty("lhiaMarcimex.api.sendmessages").concat("/purchase/saveActivity");
        log.info(API_URL);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setBearerAuth(token);

        Map<String, Object> body = new HashMap<>();
        try {
            // Convertir el objeto recibido a un Map
            body = objectMapper.convertValue(data, Map.class);

            // Imprime el Map para verificar
            System.out.println("map: " + body);
        } catch (IllegalArgumentException e) {
            return Mono.error(new RuntimeException("Error converting WebHookModel to Map", e));
        }

        return webClient.build()
                .post()
                .uri(API_URL)
                .headers(httpHeaders -> {
                    httpHeaders.addAll(headers);
                })
                .bodyValue(body)
                .retrieve()
                .bodyToMono(ResponseLhiaEvent.class)
                .flatMap(response -> {
                    log.info("response lhia {}", response);
                    return Mono.just(response);
                });
    }

}
