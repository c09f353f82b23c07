/*
 * Stand-in for the ARCore SDK (a device), which no registry here serves: only the members that
 * ScanActivity calls. See Session for the simulated camera over one flat floor.
 */
package com.google.ar.core;

public class Pose {
    private final float x, y, z;

    private Pose(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }

    public static Pose makeTranslation(float x, float y, float z) { return new Pose(x, y, z); }

    public float tx() { return x; }

    public float ty() { return y; }

    public float tz() { return z; }
}
