package com.meiqia.core.d;

/**
 * Stand-in for the customer-service chat SDK's init callback (obfuscated name as the app calls
 * it; not served by any registry).
 */
public interface m {
    void onSuccess(String clientId);

    void onFailure(int code, String message);
}
