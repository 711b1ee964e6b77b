/*
 * Receives either a result string or the exception that stopped it.
 */
package com.garlavel;

public interface IFOaidHandler {
    void onResult(String oaid);
    void onError(Exception exception);
}
