/*
 * Contract for the result of one request: the requester reports a status word together with the
 * response or error text.
 */
package com.galsavik.secureid.api;

import java.io.UnsupportedEncodingException;

/**
 * Receives the outcome of one SecureIdRequester call. status is "success" or "error"; result is
 * the raw response text, or the error text when the request failed.
 */
public interface Callback {
    void onResult(String status, String result) throws UnsupportedEncodingException;
}
