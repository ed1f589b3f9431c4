/*
 * Fallback check that reports every requested feature as present, whatever the package manager
 * holds.
 */
package com.melvevex.dates;

import android.content.pm.PackageManager;

public class BaseFeatureChecker {
    public boolean hasFeature(PackageManager packageManager, String feature) {
        return true;
    }
}
