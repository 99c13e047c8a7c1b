/*
 * Test-scope stand-in: Robolectric's ShadowSigningInfo drops the SigningDetails that a SigningInfo is
 * built from; this one keeps its signatures, as the OS does for a parsed APK.
 */
package com.quasaren.store.shadows;

import android.content.pm.SigningDetails;
import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSigningInfo;

@Implements(value = SigningInfo.class, minSdk = 28)
public class ShadowSigningDetailsInfo extends ShadowSigningInfo {
    @Implementation
    protected void __constructor__(SigningDetails details) {
        setSignatures(details.getSignatures());
    }
}
