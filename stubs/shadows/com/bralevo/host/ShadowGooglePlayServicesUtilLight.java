/*
 * Stand-in for the Google Play services app on the device: a Robolectric shadow, listed in
 * robolectric.properties, that answers SUCCESS to the availability check.
 */
package com.bralevo.host;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GooglePlayServicesUtilLight.class)
public class ShadowGooglePlayServicesUtilLight
{
    @Implementation
    public static int isGooglePlayServicesAvailable(Context context, int minApkVersion)
    {
        return ConnectionResult.SUCCESS;
    }
}
