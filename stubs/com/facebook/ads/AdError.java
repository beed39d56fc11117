// Stand-in for Facebook Audience Network (com.facebook.ads): a plain stand-in, no network. See README.
package com.facebook.ads;

public class AdError {

    private final String errorMessage;

    public AdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return errorMessage;
    }
}
