package cn.fenrizo.taxc.utils;

public class Utils {

    /**
     * True only when newVersion is newer than currentVersion, comparing the dotted numeric parts
     * one by one: 1.10 is newer than 1.9, 1.0 equals 1.0.0 (a missing part counts as 0).
     * False when either is null.
     */
    public static boolean compareVersions(String newVersion, String currentVersion) {
        if (newVersion == null || currentVersion == null) {
            return false;
        }
        String[] a = newVersion.trim().split("\\.");
        String[] b = currentVersion.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? part(a[i]) : 0;
            int y = i < b.length ? part(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    /** A version part as a number, 0 if it is not one. */
    private static int part(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
