// Stand-in for the Mobile Ads SDK's AdError (play-services-ads 19.0.1, the served version, has none).
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
