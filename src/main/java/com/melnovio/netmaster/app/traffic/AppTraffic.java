/*
 * Mutable holder for one package's traffic. Only the package name is fixed at construction; the
 * label, icon and both byte counts are set afterwards by whoever fills it. Unset counts stay 0 and
 * an unset label or icon stays null, which is how TrafficDatabase.queryAppTraffic returns it, with
 * only name, total and cost filled.
 */
package com.melnovio.netmaster.app.traffic;

import android.graphics.drawable.Drawable;

/**
 * One app's uid counters (totalBytes) and the mobile bytes counted for it on a day (costBytes).
 */
public class AppTraffic {
    private final String packageName;
    private String label;
    private Drawable icon;
    private long totalBytes;
    private long costBytes;

    public AppTraffic(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public long getCostBytes() {
        return costBytes;
    }

    public void setCostBytes(long costBytes) {
        this.costBytes = costBytes;
    }
}
