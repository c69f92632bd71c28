package com.obvonia.sdk.code;

/**
 * An HTTP answer: its status code and, for 200, its body.
 */
public final class HttpResponse {
    public int code;
    public byte[] body;

    /**
     * The empty constructor leaves code 0 and body null until a caller sets them.
     */
    public HttpResponse() {
    }
}
