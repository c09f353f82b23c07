/*
 * The scan screen with the stand-in AR device: corners aimed at, added, and the outline finished.
 */
package kg.oppa.scan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.ar.core.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * Grants the camera, starts the scan screen with an empty project, and sets the surface size
     * that Session also assumes. It then calls onDrawFrame on the test thread, since no GL thread
     * runs here.
     */
    private ScanActivity walk(float[][] corners) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class,
                new Intent().putExtra("project", "")).setup().get();
        scan.onSurfaceChanged(null, 1080, 1920);
        List<View> views = new ArrayList<>();
        collect(scan.getWindow().getDecorView(), views);
        for (float[] corner : corners) {
            // The camera stands 1.4 m up, 0.5 m off the corner in x and z, looking at it. That is
            // about 1.57 m from the corner by sqrt(0.25 + 1.96 + 0.25).
            Session.look(corner[0] + 0.5f, 1.4f, corner[1] + 0.5f, corner[0], corner[1]);
            // Twenty frames give the guard time to call the aim steady. One frame after the click
            // takes the request.
            for (int frame = 0; frame < 20; frame++) scan.onDrawFrame(null);
            button(views, "Угол").performClick();
            scan.onDrawFrame(null);
        }
        // Ten more frames before Done give the corners time to count as settled.
        for (int frame = 0; frame < 10; frame++) scan.onDrawFrame(null);
        button(views, "Готово").performClick();
        scan.onDrawFrame(null);
        return scan;
    }

    private static void collect(View view, List<View> views) {
        views.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), views);
    }

    /**
     * Throws an AssertionError naming the label when no button carries it.
     */
    private static Button button(List<View> views, String label) {
        for (View view : views) if (view instanceof Button && label.contentEquals(((Button) view).getText())) return (Button) view;
        throw new AssertionError(label);
    }

    @Test public void roomBecomesADraft() throws Exception {
        ScanActivity scan = walk(new float[][]{{0, 0}, {4, 0}, {4, -3}, {0, -3}});
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertTrue(scan.isFinishing());
        int[][] points = ScanDraft.read(scan.getNoBackupFilesDir()).points;
        // Four metres becomes 4000 mm and minus three metres becomes -3000, relative to the first
        // corner.
        assertArrayEquals(new int[][]{{0, 0}, {4000, 0}, {4000, -3000}, {0, -3000}}, points);
    }

    @Test public void tooSmallOutlineIsRefused() throws Exception {
        // A 0.3 m right triangle is refused. The activity stays open, no draft is written and the
        // refusal appears in the status text.
        ScanActivity scan = walk(new float[][]{{0, 0}, {0.3f, 0}, {0.3f, -0.3f}});
        assertFalse(scan.isFinishing());
        assertNull(ScanDraft.read(scan.getNoBackupFilesDir()));
        List<View> views = new ArrayList<>();
        collect(scan.getWindow().getDecorView(), views);
        boolean shown = false;
        for (View view : views)
            if (view instanceof TextView && "Контур слишком мал. Проверьте углы.".contentEquals(((TextView) view).getText())) shown = true;
        assertTrue(shown);
    }
}
