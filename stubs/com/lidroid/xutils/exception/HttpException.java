package com.lidroid.xutils.exception;

/**
 * Stand-in for xUtils 2's HttpException: the network error handed to RequestCallBack.onFailure.
 */
public class HttpException extends Exception {
    public HttpException(Throwable cause) {
        super(cause);
    }
}
