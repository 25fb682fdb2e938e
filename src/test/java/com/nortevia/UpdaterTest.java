package com.nortevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    @Test public void launcherStartsFromThePackagedManifest() throws Exception {
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        PackageManager pm = a.getPackageManager();
        assertEquals(pm.getPackageInfo("com.nortevia", 0).versionName, Updater.installedVersion(a));
        assertEquals("1.0.0", Updater.installedVersion(a));
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.nortevia");
        assertEquals(LauncherActivity.class.getName(), pm.resolveActivity(main, 0).activityInfo.name);
        assertEquals("com.nortevia:game",
                pm.getActivityInfo(new ComponentName(a, GameActivity.class), 0).processName);
        assertNotNull(a.getDrawable(R.drawable.ic_launcher_foreground));
        assertNotNull(a.getDrawable(R.mipmap.ic_launcher));
        a.getAssets().open("runtime.zip").close();
    }

    @Test public void comparesDottedVersionsNumberByNumber() {
        assertTrue(Updater.compare("1.10", "1.9") > 0);
        assertTrue(Updater.compare("v2.0", "1.99.9") > 0);
        assertEquals(0, Updater.compare("v1.2", "1.2.0"));
        assertTrue(Updater.compare("1.2", "1.2.1") < 0);
    }
}
