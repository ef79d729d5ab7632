package com.miletro.amazon;

public final class R {

    private R() {
    }

    /**
     * Declaration of resources of type array.
     */
    public static final class array {

        private array() {
        }

        public static int unityPlayerAmazonActivitySubscribers = 2130903046;
    }
}
