// Stand-in for Google Mobile Ads' AdRequest (play-services-ads, not served here): an empty request.
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {}

    public static final class Builder {
        public Builder setRequestAgent(String agent) { return this; }
        public AdRequest build() { return new AdRequest(); }
    }
}
