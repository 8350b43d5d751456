/*
 * Pairs a device command's hex text with a parser for its reply.
 */
package com.brarovex.speaker.ble.command;

public interface AbstractCommand<T> {
    String getCommand();
    T dataBackTransform(byte[] data);
}
