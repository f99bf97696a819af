/*
 * Thin static wrapper that returns the PackageManager's installed packages for the given flags,
 * such as GET_PERMISSIONS to fill requestedPermissions.
 */
package com.melnovio.netmaster.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.List;

public final class PackageUtils {
    private PackageUtils() {
    }

    public static List<PackageInfo> getInstalledPackages(Context context, int flags) {
        return context.getPackageManager().getInstalledPackages(flags);
    }
}
