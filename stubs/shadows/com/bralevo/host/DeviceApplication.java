/*
 * Stand-in for what the device has in place before the app starts: the Application that Robolectric creates for
 * every run, named by application= in robolectric.properties, whose onCreate installs the device's Android keystore
 * (AndroidKeyStoreProvider), empty and ahead of the other providers, as on a device where the app is new.
 */
package com.bralevo.host;

import android.app.Application;

import java.security.Security;

public class DeviceApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        Security.removeProvider("AndroidKeyStore");
        Security.insertProviderAt(new AndroidKeyStoreProvider(), 1);
    }
}
