/*
 * Supplies command code "F8"; replies are never decoded, because dataBackTransform always returns
 * null.
 */
package com.brarovex.speaker.ble.command;

public enum SetLanguageSKUCommand implements AbstractCommand<String> {
    INSTANCE;

    private static final String SET_LANGUAGE_SKU_COMMAND = "F8";

    @Override
    public String getCommand() {
        return SET_LANGUAGE_SKU_COMMAND;
    }

    @Override
    public String dataBackTransform(byte[] data) {
        return null;
    }
}
