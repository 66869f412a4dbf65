package com.meta.tws2.Repository;

import com.meta.tws2.Documents.ResponseModel;

import org.springframework.data.mongodb.repository.ReactiveMongoRepository;

/**
 * Only the inherited CRUD operations over user_response documents.
 */
public interface UserResponseRepository extends ReactiveMongoRepository<ResponseModel, String> {
}
