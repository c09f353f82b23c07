/*
 * Stand-in for the ARCore SDK (a device), which no registry here serves: only the members that
 * ScanActivity calls. See Session for the simulated camera over one flat floor.
 */
package com.google.ar.core;

public class HitResult {
    private final Trackable trackable;
    private final Pose pose;
    private final float distance;

    HitResult(Trackable trackable, Pose pose, float distance) {
        this.trackable = trackable; this.pose = pose; this.distance = distance;
    }

    public Trackable getTrackable() { return trackable; }

    public Pose getHitPose() { return pose; }

    public float getDistance() { return distance; }
}
