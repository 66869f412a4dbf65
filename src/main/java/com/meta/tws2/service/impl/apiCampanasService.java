/*
 * Declares an empty class that carries no fields or methods.
 */
package com.meta.tws2.service.impl;

public class apiCampanasService {
}
