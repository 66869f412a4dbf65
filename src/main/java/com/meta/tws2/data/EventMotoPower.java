/*
 * Declares no fields or methods.
 */
package com.meta.tws2.data;

public class EventMotoPower {
}
