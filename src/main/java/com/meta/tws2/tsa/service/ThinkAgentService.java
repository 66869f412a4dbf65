package com.meta.tws2.tsa.service;

/**
 * METODO CENTRAL PARA INTERACTUAR CON THINK AGENT.
 *
 */

public interface ThinkAgentService {
}
