/*
 * Test listener that records only the latest callback. code starts at -1, so a call that never
 * answered can be told apart from a success, which sets 0.
 */
package com.teltevio.stonepass.libstonepass_sdk;

/**
 * Keeps the last answer of setFidoListener: code 0 for success, else the failure code.
 */
class Answer implements SSUserManager.SSFidoListener {
    int code = -1;
    String message;

    @Override
    public void authenticationFailed(int msgId, String errMsg) {
        code = msgId;
        message = errMsg;
    }

    @Override
    public void authenticationSucceeded(String successMessage) {
        code = 0;
        message = successMessage;
    }
}
