/*
 * Starts the Spring Boot application, which scans this package and those below it for services,
 * repositories and components.
 */
package com.meta.tws2;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class Tws2Application {

    public static void main(String[] args) {
        SpringApplication.run(Tws2Application.class, args);
    }
}
