package com.syrevan.epubtest;

/**
 * Implemented by callers that act once authentication completes.
 */
public interface IAuthenticationResponse {
    /**
     * Called when the session has just authenticated.
     */
    void success();
}
