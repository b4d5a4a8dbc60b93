/*
 * Callback that receives the outcome of a request as one of the CODE_ constants below, plus a
 * Variant result.
 */
package com.belrito.rest;

public interface IResultCallback {

    int CODE_SUCESS = 0;
    int CODE_TIMEOUT = 1;
    int CODE_NETWORK_ERROR = 2;
    int CODE_AUTHENTICATION_ERROR = 3;
    int CODE_SERVER_ERROR = 4;

    void onRequestFinished(int code, Variant result);
}
