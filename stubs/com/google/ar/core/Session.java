/*
 * Stand-in for the ARCore SDK (a device), which no registry here serves: only the members that
 * ScanActivity calls. The device is a camera standing over one flat floor plane at y = 0, whose
 * pose is set by look(); each update() is a new frame 33 ms later, and hit tests cast a ray from
 * the camera through the screen point onto that floor.
 */
package com.google.ar.core;

import android.content.Context;

import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableException;

public class Session {
    static final float[] eye = {0f, 1.4f, 0f}, target = {0f, 0f, -1f};
    final Plane floor = new Plane();
    int width = 1080, height = 1920;
    private long time;
    private boolean resumed;

    public Session(Context context) throws UnavailableException {
    }

    /** Puts the camera at (x, y, z), looking at the floor point (atX, 0, atZ). */
    public static void look(float x, float y, float z, float atX, float atZ) {
        synchronized (eye) {
            eye[0] = x; eye[1] = y; eye[2] = z;
            target[0] = atX; target[1] = 0f; target[2] = atZ;
        }
    }

    public void configure(Config config) {
    }

    public void setCameraTextureName(int texture) {
    }

    public void setDisplayGeometry(int rotation, int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void resume() throws CameraNotAvailableException { resumed = true; }

    public void pause() { resumed = false; }

    public void close() { resumed = false; }

    public Frame update() throws CameraNotAvailableException {
        if (!resumed) throw new CameraNotAvailableException();
        time += 33_333_333L;
        synchronized (eye) {
            return new Frame(this, time, eye.clone(), target.clone());
        }
    }
}
