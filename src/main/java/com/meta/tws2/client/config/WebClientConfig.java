/*
 * Registers one singleton WebClient.Builder that every client injects; the clients only call
 * build(), which leaves the shared builder unchanged.
 */
package com.meta.tws2.client.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.reactive.function.client.WebClient;

@Configuration
public class WebClientConfig {

    @Bean
    public WebClient.Builder webClient() {
        return WebClient.builder();
    }
}
