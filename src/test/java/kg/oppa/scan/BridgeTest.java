/*
 * The page's jobs through MainActivity's own OPPA object, called as the page's script calls it.
 */
package kg.oppa.scan;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test builds a fresh MainActivity under Robolectric and calls the bridge's methods by name
 * through Page.call, so return values arrive boxed, such as Boolean true.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private MainActivity app;
    private WebView web;

    /**
     * Before each test, signals the client that the local index page has finished loading, with
     * the main looper idled afterwards.
     */
    @Before public void start() {
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = Page.web(app);
        Page.finish(web, "https://appassets.androidplatform.net/index.html");
    }

    @Test public void projectsSaveAndRefuseAStaleSave() throws Exception {
        // Before any save, readProjects returns an empty string.
        assertEquals("", Page.call(web, "readProjects"));
        assertEquals(true, Page.call(web, "saveProjects", "[{\"id\":\"a\"}]"));
        assertEquals("[{\"id\":\"a\"}]", Page.call(web, "readProjects"));
        // Rewriting the projects file directly, behind the bridge, makes the next save return
        // false.
        Files.writeString(new File(app.getNoBackupFilesDir(), "oppa-projects-v1.json").toPath(), "[]");
        assertEquals(false, Page.call(web, "saveProjects", "[{\"id\":\"b\"}]"));
    }

    @Test public void draftReadUpdateClearAndDamaged() throws Exception {
        File dir = app.getNoBackupFilesDir();
        // The draft is created directly with ScanDraft rather than through a scan.
        ScanDraft draft = ScanDraft.create(dir, "", new int[][]{{0, 0}, {4000, 0}, {4000, 3000}});
        assertTrue(((String) Page.call(web, "readScanDraft")).contains("\"points\":[[0,0],[4000,0],[4000,3000]]"));
        // Fields are updated by the draft's id, and ScanDraft.read returns the stored JSON
        // unchanged.
        assertEquals(true, Page.call(web, "updateScanDraft", draft.id, "{\"name\":\"Кухня\"}"));
        assertEquals("{\"name\":\"Кухня\"}", ScanDraft.read(dir).fields);
        // Clearing with an id that is not the draft's returns false and keeps the draft.
        assertEquals(false, Page.call(web, "clearScanDraft", "other"));
        assertEquals(true, Page.call(web, "clearScanDraft", draft.id));
        assertEquals("", Page.call(web, "readScanDraft"));
        // Twenty zero bytes over the draft file make readScanDraft return null. After that,
        // clearing works only with the id "damaged".
        Files.write(new File(dir, "oppa-scan-v1.bin").toPath(), new byte[20]);
        assertNull(Page.call(web, "readScanDraft"));
        assertEquals(false, Page.call(web, "clearScanDraft", "x"));
        assertEquals(true, Page.call(web, "clearScanDraft", "damaged"));
    }

    /**
     * Starts an import through the bridge, answers the picker activity it started with the given
     * uri, then idles the loopers. The page's answer can come after that, so the method polls up
     * to 100 times at 20 ms, about two seconds, until the last script evaluated starts with
     * receive or importProblem.
     */
    private void pick(Uri uri) throws Exception {
        Page.call(web, "importProject");
        ShadowActivity shadow = shadowOf(app);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        for (int i = 0; i < 100 && !shadowOf(web).getLastEvaluatedJavascript().startsWith("receive")
                && !shadowOf(web).getLastEvaluatedJavascript().startsWith("importProblem"); i++) {
            Thread.sleep(20);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }

    @Test public void importSendsTheFileOrAProblem() throws Exception {
        Uri good = Uri.parse("content://docs/good"), empty = Uri.parse("content://docs/empty");
        shadowOf(app.getContentResolver()).registerInputStream(good, new ByteArrayInputStream("{}".getBytes()));
        shadowOf(app.getContentResolver()).registerInputStream(empty, new ByteArrayInputStream(new byte[0]));
        pick(good);
        // A file holding {} reaches the page as the argument of receiveProject.
        assertEquals("receiveProject('e30=')", shadowOf(web).getLastEvaluatedJavascript());
        pick(empty);
        // An empty file produces importProblem instead.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().startsWith("importProblem("));
    }

    @Test public void shareStartsTheChooserAndCsvStaysLocked() throws Exception {
        // Sharing csv without a paid account starts no activity.
        Page.call(web, "share", "csv", "1;4000");
        assertNull(shadowOf(app).getNextStartedActivity());
        Page.call(web, "share", "dxf", "0\nEOF\n");
        // A dxf share starts a chooser whose wrapped send intent carries a stream uri under the
        // app's file authority, with the dxf type.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("kg.oppa.scan.files", uri.getAuthority());
        assertEquals("application/dxf", send.getType());
    }

    @Test public void appearanceAndLinks() throws Exception {
        assertEquals(true, Page.call(web, "saveAppearance", "ocean"));
        // A name with a capital letter and punctuation is refused, and the earlier name stays
        // stored.
        assertEquals(false, Page.call(web, "saveAppearance", "Ocean!"));
        assertEquals("ocean", Page.call(web, "readAppearance"));
        // An unknown link name starts nothing; "policy" opens the privacy page.
        Page.call(web, "link", "elsewhere");
        assertNull(shadowOf(app).getNextStartedActivity());
        Page.call(web, "link", "policy");
        assertEquals("https://vendor.example/scan/privacy", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test public void plansBuyAndRestorePublishTheUnpaidAccount() throws Exception {
        // Plans, buy and restore run without an account, and the last call sent to the page is
        // setAccount with the unpaid state. csv sharing stays locked afterwards.
        Page.call(web, "plans", true);
        Page.call(web, "buy", "kg.oppa.scan.pro.monthly", 0);
        Page.call(web, "restore");
        assertEquals("setAccount(0,{},'SETUP',0,true)", shadowOf(web).getLastEvaluatedJavascript());
        Page.call(web, "share", "csv", "1;4000");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test public void backStaysWhenThePageWentBackElseMovesTheTaskBack() {
        // Back first asks the page through script. The callback's "true" keeps the task in front,
        // while "false" moves it to the back.
        app.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("window.backScreen && backScreen()", shadowOf(web).getLastEvaluatedJavascript());
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(shadowOf(app).isTaskMovedToBack());
        app.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(shadowOf(app).isTaskMovedToBack());
    }

    @Test public void thePageAndItsFilesAreServedFromTheAssets() throws Exception {
        // The index page references each of the three files by quoted name, and each one is
        // served. The stylesheet also comes with the text/css type.
        String html = new String(Page.fetch(web, "https://appassets.androidplatform.net/index.html").getData().readAllBytes());
        for (String file : new String[]{"style.css", "plan.js", "app.js"}) {
            assertTrue(html.contains("\"" + file + "\""));
            assertNotNull(Page.fetch(web, "https://appassets.androidplatform.net/" + file).getData());
        }
        assertEquals("text/css", Page.fetch(web, "https://appassets.androidplatform.net/style.css").getMimeType());
    }
}
