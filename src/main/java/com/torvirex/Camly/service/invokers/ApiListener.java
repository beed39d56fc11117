package com.torvirex.Camly.service.invokers;

/**
 * Told once per server call: the parsed data, or the error that stopped it.
 */
public interface ApiListener<T> {
    void onDataLoad(T data, Throwable error);
}
