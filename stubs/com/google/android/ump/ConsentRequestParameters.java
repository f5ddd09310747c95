/* Stand-in for the User Messaging Platform SDK (not served by any registry): only the members the app calls; consent is not required and ads may be requested. */
package com.google.android.ump;

public class ConsentRequestParameters {
    public static class Builder {
        public ConsentRequestParameters build() { return new ConsentRequestParameters(); }
    }
}
