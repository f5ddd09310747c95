/* Stand-in for the Google Mobile Ads SDK (not served by any registry): only the members the app calls; no ad ever loads. */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }

    public ResponseInfo getResponseInfo() { return null; }
}
