package com.lidroid.xutils.http.client;

/**
 * Stand-in for xUtils 2's HttpRequest: only the method enum the callers name.
 */
public class HttpRequest {
    public enum HttpMethod {
        POST
    }
}
