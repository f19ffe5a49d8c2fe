// Stand-in for the ad service SDK, which is not rebuilt here: there is no ad server, so nothing loads and nothing is shown.
package com.facebook.ads;

public class AdError {
    private final String errorMessage;

    public AdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
