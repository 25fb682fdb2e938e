/*
 * Stand-in for the phone's libcore: under Robolectric android.system.Os.setenv (through
 * libcore.io.Linux) never reaches the process environment, so the native engine stand-in would not
 * see the FF9_ variables GameActivity sets. This shadow hands setenv to the real one (its native
 * side is in stubs/native/ff9.c); Robolectric's own ShadowLinux keeps the rest.
 */
package com.nortevia.phone;

import java.util.Objects;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowLinuxEnv extends ShadowLinux {
    static { System.loadLibrary("ff9"); }

    @Implementation
    protected void setenv(String name, String value, boolean overwrite) {
        // as on the phone, a null name or value throws
        nativeSetenv(Objects.requireNonNull(name), Objects.requireNonNull(value), overwrite);
    }

    private static native void nativeSetenv(String name, String value, boolean overwrite);
}
