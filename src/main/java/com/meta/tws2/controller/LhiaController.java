/*
 * Forwards a question to the lhia service within one token session: it fetches a token, sends the
 * question with the access token, and signs out with the refresh token before returning the
 * answer. A second endpoint returns a token as is.
 */
package com.meta.tws2.controller;

import com.meta.tws2.client.lhia.service.ApiLhiaService;
import com.meta.tws2.data.RequestQuestionLhia;
import com.meta.tws2.data.ResponseLhia;
import com.meta.tws2.data.TokenKeyCloakModel;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RestController
@AllArgsConstructor
@Data
@RequestMapping("/lhia")
public class LhiaController {

    private static final Logger log = LoggerFactory.getLogger(LhiaController.class);

    private final ApiLhiaService apiLhiaService;

    @PostMapping("/ia")
    public Mono<ResponseLhia> sendMesssageToLhiaIa(@RequestBody RequestQuestionLhia data){
        log.info("Sending message to lhia {}", data);
        // Sign-out runs only after an answer arrives; if sending fails or emits nothing, the
        // flatMap skips it. thenReturn waits for sign-out to finish before re-emitting the answer,
        // so a sign-out failure fails the whole request.
        return apiLhiaService.getToken()
                .flatMap(tokenModel -> apiLhiaService.sendMesssageToLhia(data, tokenModel.getAccessToken())
                        .flatMap(responseLhia -> apiLhiaService.getSignOut(tokenModel.getRefreshToken())
                                .thenReturn(responseLhia))
                );
    }

    @PostMapping("/token")
    public Mono<TokenKeyCloakModel> getToken(){
        log.info("Getting token from lhia");
        return this.apiLhiaService.getToken();
    }
}
