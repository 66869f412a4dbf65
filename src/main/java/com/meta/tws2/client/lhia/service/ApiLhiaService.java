/*
 * Contract of the LHIA client: getToken yields an access and refresh token pair, getSignOut ends a
 * session from its refresh token, and the message and event calls each take a token.
 */
package com.meta.tws2.client.lhia.service;

import com.meta.tws2.data.RequestQuestionLhia;
import com.meta.tws2.data.ResponseLhia;
import com.meta.tws2.data.ResponseLhiaEvent;
import com.meta.tws2.data.TokenKeyCloakModel;

import reactor.core.publisher.Mono;

public interface ApiLhiaService {
    Mono<TokenKeyCloakModel> getToken();

    Mono<String> getSignOut(String refreshToken);

    Mono<ResponseLhia> sendMesssageToLhia(RequestQuestionLhia data, String token);

    Mono<ResponseLhiaEvent> sendEventToLhia(RequestQuestionLhia data, String token);
}
