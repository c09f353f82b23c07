/*
 * Stand-in for the ARCore SDK (a device), which no registry here serves: only the members that
 * ScanActivity calls. See Session for the simulated camera over one flat floor.
 */
package com.google.ar.core;

import java.util.ArrayList;
import java.util.List;

public class Frame {
    private final Session session;
    private final long time;
    private final float[] eye, target;

    Frame(Session session, long time, float[] eye, float[] target) {
        this.session = session; this.time = time; this.eye = eye; this.target = target;
    }

    public long getTimestamp() { return time; }

    public Camera getCamera() { return new Camera(Pose.makeTranslation(eye[0], eye[1], eye[2])); }

    /** A pinhole camera with a focal length of the screen height, looking from eye at target. */
    public List<HitResult> hitTest(float x, float y) {
        List<HitResult> hits = new ArrayList<>();
        float[] forward = unit(target[0] - eye[0], target[1] - eye[1], target[2] - eye[2]);
        float[] right = unit(-forward[2], 0f, forward[0]);
        float[] up = {right[1] * forward[2] - right[2] * forward[1],
                right[2] * forward[0] - right[0] * forward[2], right[0] * forward[1] - right[1] * forward[0]};
        float across = (x - session.width / 2f) / session.height, down = (y - session.height / 2f) / session.height;
        float[] ray = new float[3];
        for (int i = 0; i < 3; i++) ray[i] = forward[i] + right[i] * across - up[i] * down;
        if (ray[1] >= 0f) return hits;
        float t = -eye[1] / ray[1];
        Pose point = Pose.makeTranslation(eye[0] + ray[0] * t, 0f, eye[2] + ray[2] * t);
        hits.add(new HitResult(session.floor, point, t * (float) Math.sqrt(ray[0] * ray[0] + ray[1] * ray[1] + ray[2] * ray[2])));
        return hits;
    }

    private static float[] unit(float x, float y, float z) {
        float length = (float) Math.sqrt(x * x + y * y + z * z);
        return new float[]{x / length, y / length, z / length};
    }
}
