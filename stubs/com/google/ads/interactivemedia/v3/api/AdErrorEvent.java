// Stands in for AdErrorEvent of the IMA ads SDK, which is not served. The project only names its
// nested listener type (as a super-interface that nothing implements), so it has no members.
package com.google.ads.interactivemedia.v3.api;

public interface AdErrorEvent {

    interface AdErrorListener {
    }
}
