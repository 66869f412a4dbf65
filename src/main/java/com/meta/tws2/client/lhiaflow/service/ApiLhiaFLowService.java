package com.meta.tws2.client.lhiaflow.service;

import com.meta.tws2.client.lhiaflow.LhiaFlowRequest;

import reactor.core.publisher.Mono;

public interface ApiLhiaFLowService {
    /**
     * Posts the user's message to the advisor platform and yields its raw response text.
     */
    Mono<String> sendMesssageToAsesor(LhiaFlowRequest request);
}
