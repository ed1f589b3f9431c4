/*
 * Answers whether the device has a named feature. A checker is chosen once per process in the
 * static block by SDK level, and is then called with the package manager given at construction.
 */
package com.melvevex.dates;

import android.content.pm.PackageManager;
import android.os.Build;

public class FeatureChecker {
    private final PackageManager packageManager;
    private static BaseFeatureChecker checker;

    static {
        // From Eclair on, the system is asked; on older platforms every feature counts as present.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            checker = new SystemFeatureChecker();
        } else {
            checker = new BaseFeatureChecker();
        }

    }

    public FeatureChecker(PackageManager packageManager) {
        this.packageManager = packageManager;
    }

    public boolean hasFeature(String feature) {
        return checker.hasFeature(packageManager, feature);
    }
}
