/*
 * The scan screen: an ARCore session over the camera, a crosshair at the screen centre and three
 * buttons. Each frame (onDrawFrame, on the GL thread) goes through TrackingWindow, the centre hit
 * on an upward-facing plane through CaptureGuard, and the corners already placed through
 * AnchorSurvey. A button press is taken up by the next frame, so anchors change on that thread
 * alone. A good closed outline becomes a ScanDraft in whole millimetres on the floor, relative to
 * the first corner, and the activity finishes with RESULT_OK; back leaves with RESULT_CANCELED.
 */
package kg.oppa.scan;

import android.Manifest;
import android.content.pm.PackageManager;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.ar.core.Anchor;
import com.google.ar.core.Config;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The activity is also its own GLSurfaceView renderer, so the three renderer callbacks run on the
 * render thread while the lifecycle methods and the click listeners run on the UI thread. Only
 * session, action, width and height are volatile. The anchors list, the x/y/z arrays, tracking,
 * guard and survey are touched from the renderer callbacks alone.
 */
public final class ScanActivity extends ComponentActivity implements GLSurfaceView.Renderer {
    private static final int ADD = 1, UNDO = 2, DONE = 3;
    private final TrackingWindow tracking = new TrackingWindow();
    private final CaptureGuard guard = new CaptureGuard();
    private final AnchorSurvey survey = new AnchorSurvey();
    /**
     * Kept in step with survey: anchors.get(i) is corner i. Undo removes from both, and an add
     * appends to both.
     */
    private final List<Anchor> anchors = new ArrayList<>();
    /**
     * Per-frame scratch for corner positions in metres, sized to the corner limit. Only indices
     * below anchors.size() are refilled each frame. A corner that is not tracking gets NaN in all
     * three.
     */
    private final float[] x = new float[AnchorSurvey.LIMIT], y = new float[AnchorSurvey.LIMIT],
            z = new float[AnchorSurvey.LIMIT];
    /**
     * Registered in a field initializer because the Activity Result API needs registration before
     * the activity starts. On denial the screen shows a toast and finishes. On a grant nothing
     * happens here: the next onResume finds the permission and creates the session.
     */
    private final ActivityResultLauncher<String> camera =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (!granted) fail("Без доступа к камере замер невозможен.");
            });
    /**
     * Written on the UI thread in onResume and read on the render thread, hence volatile.
     */
    private volatile Session session;
    /**
     * width and height start at 1, so until onSurfaceChanged reports the real size the centre hit
     * test aims at (0.5, 0.5) rather than dividing zeros.
     */
    private volatile int action, width = 1, height = 1;
    private GLSurfaceView surface;
    private TextView status;
    private String project;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        project = getIntent().getStringExtra("project");
        // Returning before any view is built leaves surface null, which is what the null checks in
        // onResume and onPause rely on.
        if (!ScanDraft.validProject(project)) { finish(); return; }
        FrameLayout root = new FrameLayout(this);
        MainActivity.insets(root);
        surface = new GLSurfaceView(this);
        // Version 2 matches the GLES20 calls in onSurfaceCreated.
        surface.setEGLContextClientVersion(2);
        surface.setRenderer(this);
        root.addView(surface);
        TextView aim = new TextView(this);
        aim.setText("+");
        aim.setTextSize(40);
        aim.setTextColor(0xFFFFFFFF);
        root.addView(aim, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        status = new TextView(this);
        status.setTextColor(0xFFFFFFFF);
        status.setBackgroundColor(0xAA000000);
        status.setPadding(24, 24, 24, 24);
        status.setText("Медленно осмотрите пол.");
        root.addView(status, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        LinearLayout buttons = new LinearLayout(this);
        String[] labels = {"Угол", "Отменить", "Готово"};
        for (int index = 0; index < labels.length; index++) {
            Button button = new Button(this);
            button.setText(labels[index]);
            // A per-iteration copy, because the lambda needs an effectively final value. Index 0
            // gives ADD, 1 gives UNDO and 2 gives DONE.
            int request = index + 1;
            // Only records the request. A second click before the next frame overwrites the first,
            // so at most one request is acted on per frame.
            button.setOnClickListener(v -> action = request);
            buttons.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(buttons, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
        // While the permission is missing, onResume returns early and the surface is never
        // resumed, so no frames are drawn.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            camera.launch(Manifest.permission.CAMERA);
    }

    @Override protected void onResume() {
        super.onResume();
        // Also covers the case where onCreate finished early for an invalid project.
        if (surface == null || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        try {
            // The session is created once and kept across pause and resume; only onDestroy closes
            // it.
            if (session == null) {
                Session created = new Session(this);
                // Only horizontal planes are searched for, since onDrawFrame accepts nothing but
                // upward-facing planes.
                created.configure(new Config(created).setPlaneFindingMode(Config.PlaneFindingMode.HORIZONTAL));
                // Published to the volatile field only after configure succeeds, so the render
                // thread never sees a half-set-up session.
                session = created;
            }
            session.resume();
        } catch (UnavailableException | CameraNotAvailableException | RuntimeException failed) {
            fail("AR недоступен на этом устройстве.");
            return;
        }
        // The surface resumes after session.resume, so the first onDrawFrame calls update on a
        // resumed session.
        surface.onResume();
    }

    @Override protected void onPause() {
        // The surface is paused first, so the render thread stops calling update before the
        // session is paused.
        if (surface != null) surface.onPause();
        if (session != null) session.pause();
        super.onPause();
    }

    @Override protected void onDestroy() {
        if (session != null) session.close();
        super.onDestroy();
    }

    /**
     * Used from the permission callback and onResume, both on the UI thread.
     */
    private void fail(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        finish();
    }

    private void show(String message) {
        // Posted to the UI thread because onDrawFrame calls this from the render thread, and the
        // TextView may only be changed on the UI thread.
        runOnUiThread(() -> status.setText(message));
    }

    /**
     * Creates an external OES texture on the GL thread for the camera image, and hands its name to
     * the session only if one exists by then.
     */
    @Override public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture[0]);
        if (session != null) session.setCameraTextureName(texture[0]);
    }

    @Override public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Stored for the hit test at the screen centre, where the crosshair is drawn.
        this.width = width;
        this.height = height;
        if (session != null) session.setDisplayGeometry(getWindowManager().getDefaultDisplay().getRotation(), width, height);
    }

    @Override public void onDrawFrame(GL10 gl) {
        // Reads the volatile field once, so the whole frame works with the same session.
        Session current = session;
        if (current == null) return;
        Frame frame;
        // A failed update shows a message and skips the rest of the frame; any pending request
        // stays in action for a later frame.
        try { frame = current.update(); }
        catch (CameraNotAvailableException failed) { show("Камера недоступна."); return; }
        // The frame timestamp is used both for tracking and for the guard's and the survey's
        // timing; SystemClock supplies the device's current elapsed time alongside it.
        long time = frame.getTimestamp();
        TrackingWindow.State state = tracking.observe(
                frame.getCamera().getTrackingState() == TrackingState.TRACKING, time, SystemClock.elapsedRealtimeNanos());
        // The request is taken and cleared at the start, so each click is handled by exactly one
        // frame.
        int request = action;
        action = 0;
        int count = anchors.size();
        // Undo with no corners falls through, and the frame runs as if no button was pressed.
        if (request == UNDO && count > 0) {
            // The removed anchor is detached, then survey drops its last corner too, keeping the
            // two in step. Clearing the guard makes the next corner need a fresh steady aim.
            anchors.remove(count - 1).detach();
            survey.removeLast();
            guard.clear();
            // count is taken before removal, so with 3 corners the message names corner 3.
            show("Угол " + count + " отменён.");
            return;
        }
        for (int index = 0; index < count; index++) {
            Anchor anchor = anchors.get(index);
            Pose pose = anchor.getPose();
            // A corner that is not tracked now counts as unknown, which check reports.
            boolean known = anchor.getTrackingState() == TrackingState.TRACKING;
            x[index] = known ? pose.tx() : Float.NaN;
            y[index] = known ? pose.ty() : Float.NaN;
            z[index] = known ? pose.tz() : Float.NaN;
        }
        // Both are computed before the tracking gates below, so they run on every frame that
        // reaches here, including ones that return at the next checks.
        String problem = survey.check(x, y, z);
        boolean settled = survey.settled(x, z, time);
        if (state == TrackingWindow.State.REPEATED) return;
        // Any state other than FRESH or REPEATED drops the steadiness built so far and asks the
        // user to look around.
        if (state != TrackingWindow.State.FRESH) {
            guard.clear();
            show("Медленно осмотрите пол, пока AR восстанавливает отслеживание.");
            return;
        }
        // A reported problem blocks both finishing and adding.
        if (problem != null) { show(problem); return; }
        // Done is handled before aiming, so finishing does not need floor under the crosshair.
        if (request == DONE) { finishOutline(count, settled); return; }
        HitResult aim = null;
        // The first hit in list order is taken if it is on a tracked, upward-facing plane and
        // inside that plane's polygon. Hits on anything else are skipped.
        for (HitResult hit : frame.hitTest(width / 2f, height / 2f)) {
            if (hit.getTrackable() instanceof Plane && hit.getTrackable().getTrackingState() == TrackingState.TRACKING
                    && ((Plane) hit.getTrackable()).getType() == Plane.Type.HORIZONTAL_UPWARD_FACING
                    && ((Plane) hit.getTrackable()).isPoseInPolygon(hit.getHitPose())) {
                aim = hit;
                break;
            }
        }
        // Losing the floor resets the guard, so steadiness starts over once the crosshair is back
        // on it.
        if (aim == null) { guard.clear(); show("Наведите перекрестие на пол."); return; }
        Pose point = aim.getHitPose();
        // Evaluated before the view checks, whatever they decide.
        boolean steady = guard.stable(aim.getTrackable(), point.tx(), point.ty(), point.tz(), time);
        // The checks go in order and the first failing one sets the message. A corner is added
        // only when the view is good, the point is at floor level, the aim is steady, Add was
        // pressed and the limit is not reached.
        if (!CaptureGuard.goodView(aim.getDistance(), frame.getCamera().getPose().ty() - point.ty()))
            show("Подойдите ближе и смотрите на угол сверху.");
        else if (!survey.sameFloor(point.ty())) show("Точка не на уровне пола. Наведите перекрестие на пол.");
        else if (!steady) show("Держите перекрестие на углу.");
        else if (request != ADD) show("Угол " + (count + 1) + ": нажмите «Угол».");
        else if (count == AnchorSurvey.LIMIT) show("Слишком много углов.");
        else {
            // The anchor uses the guard's x and z with the hit's height, and survey receives the
            // same x and z, so both record the same position.
            anchors.add(aim.getTrackable().createAnchor(Pose.makeTranslation(guard.x(), point.ty(), guard.z())));
            survey.append(x, z, guard.x(), guard.z());
            // Cleared so the next corner needs its own steady aim.
            guard.clear();
            show("Угол " + (count + 1) + " добавлен.");
        }
    }

    /**
     * Runs on the render thread. Corners become whole millimetres on the floor plane (x and z,
     * dropping height) relative to the first corner. For example, x = 4.0 and x[0] = 0 give 4000,
     * and z = -3.0 gives -3000. With count 0 the loop does not run and x[0] is never read.
     */
    private void finishOutline(int count, boolean settled) {
        int[][] points = new int[count][];
        for (int index = 0; index < count; index++)
            points[index] = new int[]{Math.round((x[index] - x[0]) * 1000), Math.round((z[index] - z[0]) * 1000)};
        // Shape problems are reported before the settled check, so they take precedence over the
        // request to hold still.
        String problem = CaptureGuard.problem(points, true);
        if (problem != null) { show(problem); return; }
        if (!settled) { show("Держите телефон неподвижно, пока углы уточняются."); return; }
        try {
            // A save failure leaves the activity open, so the user can press Done again.
            ScanDraft.create(getNoBackupFilesDir(), project, points);
        } catch (IOException failed) {
            show("Не удалось сохранить замер.");
            return;
        }
        // setResult and finish are posted to the UI thread because this method runs on the render
        // thread.
        runOnUiThread(() -> {
            setResult(RESULT_OK);
            finish();
        });
    }
}
