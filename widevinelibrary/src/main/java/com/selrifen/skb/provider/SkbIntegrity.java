package com.selrifen.skb.provider;

import com.selrifen.skb.Engine;

/**
 * The provider's self-check, run before each service is built.
 */
final class SkbIntegrity {

    private SkbIntegrity() {
    }

    /**
     * Asks the key box whether it is loaded and answering.
     *
     * @throws SecurityException when it is not
     */
    static void selfIntegrityChecking() {
        try {
            if (Engine.getInfo() == null) {
                throw new SecurityException("Secure key box gave no information");
            }
        } catch (Exception | LinkageError e) {
            throw new SecurityException("Secure key box is not available", e);
        }
    }
}
