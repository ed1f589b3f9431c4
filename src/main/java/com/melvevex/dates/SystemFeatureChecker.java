/*
 * Asks the package manager whether the device declares the named system feature; FeatureChecker
 * uses this class on Eclair and later.
 */
package com.melvevex.dates;

import android.content.pm.PackageManager;

public class SystemFeatureChecker extends BaseFeatureChecker {
    @Override
    public boolean hasFeature(PackageManager packageManager, String feature) {
        return packageManager.hasSystemFeature(feature);
    }
}
