/*
 * Declares one reactive send taking ExtractData that completes without a value.
 */
package com.meta.tws2.service;

import com.meta.tws2.data.ExtractData;

import reactor.core.publisher.Mono;

public interface LhiaProcessService {
    Mono<Void> sendMessageLhiaSwitch(ExtractData extractData);
}
