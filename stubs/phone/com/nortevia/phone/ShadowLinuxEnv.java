/*
 * Stand-in for the phone's libcore: under Robolectric android.system.Os.setenv (through
 * libcore.io.Linux) never reaches the process environment, so the native engine stand-in would not
 * see the FF9_ variables GameActivity sets. This shadow hands setenv to the real one (its native
 * side is in stubs/native/ff9.c); Robolectric's own ShadowLinux keeps the rest. When the app's
 * ':game' process ends, PhoneHost puts back the environment the app's process had (restore).
 */
package com.nortevia.phone;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowLinuxEnv extends ShadowLinux {
    static { System.loadLibrary("ff9"); }

    /** The names set since the process started. */
    private static final Set<String> names = ConcurrentHashMap.newKeySet();

    @Implementation
    protected void setenv(String name, String value, boolean overwrite) {
        // as on the phone, a null name or value throws
        nativeSetenv(Objects.requireNonNull(name), Objects.requireNonNull(value), overwrite);
        names.add(name);
    }

    /** Each name set goes back to its value when this JVM started, or away (a null value unsets). */
    static void restore() {
        for (String name : names) nativeSetenv(name, System.getenv(name), true);
        names.clear();
    }

    private static native void nativeSetenv(String name, String value, boolean overwrite);
}
