/* Stand-in for OkGo 3 (not served by any registry here): result handed to a callback. */
package com.lzy.okgo.model;

public class Response<T> {

    private final T body;
    private final String message;

    public Response(T body, String message) {
        this.body = body;
        this.message = message;
    }

    /** The converted body, null on error. */
    public T body() {
        return body;
    }

    /** The HTTP message on success; the error text on error. */
    public String message() {
        return message;
    }
}
