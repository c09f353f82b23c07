/*
 * Stand-in for the ARCore SDK (a device), which no registry here serves: only the members that
 * ScanActivity calls. See Session for the simulated camera over one flat floor.
 */
package com.google.ar.core;

public class Camera {
    private final Pose pose;

    Camera(Pose pose) { this.pose = pose; }

    public TrackingState getTrackingState() { return TrackingState.TRACKING; }

    public Pose getPose() { return pose; }
}
