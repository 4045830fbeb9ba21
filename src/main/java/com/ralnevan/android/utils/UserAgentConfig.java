package com.ralnevan.android.utils;

public class UserAgentConfig {
    private static final String TARGET = "ralnevan";

    /**
     * The SDK's target name, sent as the SDK type.
     */
    public String getTarget() {
        return TARGET;
    }
}
