package com.obvonia.sdk.code;

/**
 * Plain holder of a type code and raw bytes.
 */
public final class Payload {
    public int type;
    public byte[] payload;

    public Payload() {
    }
}
