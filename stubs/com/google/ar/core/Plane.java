/*
 * Stand-in for the ARCore SDK (a device), which no registry here serves: only the members that
 * ScanActivity calls. See Session for the simulated camera over one flat floor.
 */
package com.google.ar.core;

/** The one floor, 10 m each way from the origin. */
public class Plane implements Trackable {
    public enum Type { HORIZONTAL_UPWARD_FACING, HORIZONTAL_DOWNWARD_FACING, VERTICAL }

    Plane() {
    }

    public Type getType() { return Type.HORIZONTAL_UPWARD_FACING; }

    public boolean isPoseInPolygon(Pose pose) { return Math.abs(pose.tx()) <= 10f && Math.abs(pose.tz()) <= 10f; }

    @Override public TrackingState getTrackingState() { return TrackingState.TRACKING; }

    @Override public Anchor createAnchor(Pose pose) { return new Anchor(pose); }
}
