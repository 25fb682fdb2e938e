package com.nortevia;

import android.content.Context;

/** The app's own version: what is installed, and how two versions compare. */
final class Updater {
    private Updater() {}

    /** The installed versionName, or "0" when the package can't be read. */
    static String installedVersion(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "0";
        }
    }

    /** Compares dotted versions number by number, a leading "v" aside: "1.10" is newer than "1.9". */
    static int compare(String a, String b) {
        String[] x = a.replaceFirst("^[vV]", "").split("\\."), y = b.replaceFirst("^[vV]", "").split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? number(x[i]) : 0, q = i < y.length ? number(y[i]) : 0;
            if (p != q) return Long.compare(p, q);
        }
        return 0;
    }

    private static long number(String part) {
        String digits = part.replaceAll("^([0-9]*).*$", "$1");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
