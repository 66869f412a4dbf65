/*
 * Reactive queries over campaign_message documents.
 */
package com.meta.tws2.Repository;

import com.meta.tws2.Documents.CampaignModel;

import org.springframework.data.mongodb.repository.ReactiveMongoRepository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface CampaignMessageReposotory extends ReactiveMongoRepository<CampaignModel, String> {

    /**
     * The newest campaign message of a conversation by createdAt, or empty when it has none.
     */
    Mono<CampaignModel> findFirstByConversationIdOrderByCreatedAtDesc(String conversationId);

    /**
     * Matches only send equal to false; a document whose send is null is not returned.
     */
    Flux<CampaignModel> findBySendFalse();
}
