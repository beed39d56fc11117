package com.torvirex.Camly.service.model;

/**
 * The server's answer to every call: the method's result, or an error message.
 */
public class HttpResponse<T> {
    private T result;
    private String error;

    public T getResult() {
        return result;
    }

    public String getError() {
        return error;
    }
}
