package com.meiqia.core;

/**
 * Stand-in for the customer-service chat SDK's core (obfuscated name as the app calls it; not
 * served by any registry): the debug switch is accepted and does nothing.
 */
public class a_2 {

    public static void a(boolean debugMode) {
    }
}
