/*
 * Hosts the app's single WebView, which loads bundled asset pages from a fixed virtual origin with
 * network loads blocked. It exposes a JavaScript object named OPPA through which the page reads
 * and writes projects, scan drafts and appearance, starts scanning, imports and exports files,
 * opens fixed links and prints. Results sent back to the page go through js(), which evaluates
 * script only after index.html has finished loading. Results that arrive earlier wait in
 * pendingImport or showDraft until deliver() flushes them from onPageFinished. Whenever a banner
 * input changes, reconcileBanner passes ads.update the combination of resumed state, home screen,
 * layout fit and the shop's permission.
 */
package kg.oppa.scan;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends ComponentActivity {
    /**
     * Virtual origin for bundled files: shouldInterceptRequest answers requests under it from
     * getAssets(), so page resources come from the app's assets.
     */
    private static final String HOME = "https://appassets.androidplatform.net/";
    /**
     * A single thread, so project reads run one at a time off the UI thread; onDestroy shuts it
     * down.
     */
    private final ExecutorService files = Executors.newSingleThreadExecutor();
    /**
     * Registered as a field initializer so the launcher exists before the activity starts, which
     * registerForActivityResult requires; the picked Uri, or null on cancel, goes to readProject.
     */
    private final ActivityResultLauncher<String[]> chooseProject =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(), this::readProject);
    /**
     * Allow-list of names the page may pass to Bridge.link; any other name is ignored, so the page
     * can open only these URLs.
     */
    private final Map<String, String> links = Map.of(
            "oppa", "https://vendor.example/",
            "policy", "https://vendor.example/scan/privacy",
            "support", "https://vendor.example/scan/support",
            "google", "https://policies.google.com/privacy",
            "ar", "https://play.google.com/store/apps/details?id=com.google.ar.core",
            "terms", "https://play.google.com/intl/ru_ru/about/play-terms/",
            "manage", "https://play.google.com/store/account/subscriptions");
    private WebView web;
    private Shop shop;
    private ProjectStore projects;

    /**
     * Script from a finished project read, held until the page is ready; deliver() queues it and
     * clears it.
     */
    private String pendingImport;
    /**
     * active spans onResume to onPause, ready is set once index.html finishes, showHome comes from
     * the page, bannerFits comes from layout, showDraft follows a successful scan, and
     * readingProject blocks overlapping imports.
     */
    private boolean active, ready, showHome, bannerFits, showDraft, readingProject;
    private HomeBanner ads;
    /**
     * Skips until both ads and shop exist; otherwise the banner is enabled only when all four
     * conditions hold.
     */
    void reconcileBanner() {
        if (ads != null && shop != null)
            ads.update(active && showHome && bannerFits && shop.allowAds());
    }

    /**
     * Turns off decor fitting and pads v by the union of system bar, cutout and keyboard insets;
     * the cast requires v's context to be an Activity.
     */
    static void insets(View v) {
        WindowCompat.setDecorFitsSystemWindows(((Activity) v.getContext()).getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(v, (view, windowInsets) -> {
            Insets i = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime());
            view.setPadding(i.left, i.top, i.right, i.bottom);
            // Consuming the insets keeps them from reaching child views, so the padding is applied
            // once, at the root.
            return WindowInsetsCompat.CONSUMED;
        });
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        FrameLayout root = new FrameLayout(this);
        insets(root);
        web = new WebView(this);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 lets the WebView fill whatever height the ad slot leaves.
        page.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        FrameLayout adSlot = new FrameLayout(this);
        // Starts hidden and wraps its content height under the WebView.
        adSlot.setVisibility(View.GONE);
        page.addView(adSlot, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // Each layout pass checks whether the page area, in pixels with density for conversion,
        // fits a banner; reconcileBanner runs only when the answer flips, not on every pass.
        page.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            boolean fits = BannerPolicy.fits(right - left, bottom - top,
                    getResources().getDisplayMetrics().density);
            if (fits != bannerFits) {
                bannerFits = fits;
                reconcileBanner();
            }
        });
        root.addView(page);
        ads = new HomeBanner(this, adSlot);
        setContentView(root);
        // Initial background until the page calls theme().
        web.setBackgroundColor(Color.rgb(7, 18, 36));
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // File and content URLs are off and network loads blocked, so the page reaches data only
        // through the interceptor and the OPPA bridge.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setBlockNetworkLoads(true);
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (url.startsWith(HOME)) {
                    String page = url.substring(HOME.length());
                    // Only flat lowercase names with a known extension are served, so anything
                    // with a slash, dot-dot or query is refused; e.g. app.js is served as
                    // application/javascript, while img/a.png gets the empty response.
                    if (page.matches("[a-z]+\\.(html|js|css|svg|png|woff2)")) {
                        // woff2 is tested first and html is the fallback; the binary font is
                        // returned with no charset.
                        String type = page.endsWith("woff2") ? "font/woff2"
                                : page.endsWith("js") ? "application/javascript"
                                : page.endsWith("css") ? "text/css"
                                : page.endsWith("svg") ? "image/svg+xml"
                                : page.endsWith("png") ? "image/png" : "text/html";
                        // A missing asset throws IOException and falls through to the empty
                        // response.
                        try {
                            return new WebResourceResponse(type,
                                    type.equals("font/woff2") ? null : "UTF-8", getAssets().open(page));
                        } catch (IOException ignored) {
                        }
                    }
                }
                // Every other request, including any off the asset origin, gets a text/plain
                // response with no body stream.
                return new WebResourceResponse("text/plain", "UTF-8", null);
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels every navigation the page starts, so the WebView stays on
                // the asset pages; outside links go through Bridge.link instead.
                return true;
            }
            @Override public void onPageFinished(WebView view, String url) {
                // Only the main page sets readiness; shop.publish and deliver then push the state
                // that was waiting for a loaded page.
                if (!url.equals(HOME + "index.html")) return;
                ready = true;
                shop.publish();
                deliver();
            }
        });
        // Projects are kept in the no-backup files directory.
        projects = new ProjectStore(getNoBackupFilesDir());
        // Added before loadUrl so the OPPA object exists when index.html's scripts run.
        web.addJavascriptInterface(new Bridge(), "OPPA");
        // Created before the first load and before onResume, both of which call into shop.
        shop = new Shop(this);
        web.loadUrl(HOME + "index.html");
        // Back goes to the page first; see goBack.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                goBack();
            }
        });
    }

    /**
     * Posts to the UI thread and drops the script while the page isn't ready or after destruction,
     * so results that must not be lost go through deliver() instead.
     */
    void js(String script) {
        runOnUiThread(() -> {
            if (ready && !isDestroyed()) web.evaluateJavascript(script, null);
        });
    }

    void toast(String message) {
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
    }

    @Override protected void onResume() {
        super.onResume();
        active = true;
        shop.resume();
        reconcileBanner();
    }

    /**
     * active is cleared before reconcileBanner so the banner turns off while paused; Bridge
     * methods that check active ignore calls from now on.
     */
    @Override protected void onPause() {
        active = false;
        shop.pause();
        reconcileBanner();
        super.onPause();
    }

    /**
     * ready is cleared first so js() calls already queued skip the WebView; shutdownNow interrupts
     * a running project read, and the isDestroyed check drops its result.
     */
    @Override protected void onDestroy() {
        ready = false;
        files.shutdownNow();
        ads.close();
        shop.close();
        web.destroy();
        super.onDestroy();
    }

    private void goBack() {
        // Calls the page's backScreen if defined; the result comes back as JSON text, so only true
        // means the page handled it, and any other value sends the task to the background without
        // finishing the activity.
        web.evaluateJavascript("window.backScreen && backScreen()", close -> {
            if (!"true".equals(close)) moveTaskToBack(true);
        });
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // 71 is the request code Bridge.scan uses for ScanActivity; on success the page is told to
        // resume the scan, through deliver in case the page isn't ready.
        if (request == 71 && result == RESULT_OK) {
            showDraft = true;
            deliver();
        }
    }

    private void readProject(Uri uri) {
        // A null Uri means the picker was cancelled; readingProject stops a second import while
        // one is still reading.
        if (uri == null || readingProject || isDestroyed()) return;
        // Only content Uris from the document picker are accepted; any other scheme gets a toast.
        if (!"content".equals(uri.getScheme())) {
            toast("Выберите документ в системном окне.");
            return;
        }
        readingProject = true;
        js("importProgress()");
        files.execute(() -> {
            String result;
            try (InputStream input = getContentResolver().openInputStream(uri)) {
                // NO_WRAP Base64 contains no quotes, backslashes or line breaks, so the bytes can
                // sit inside the single-quoted script string unescaped.
                result = "receiveProject('" + Base64.encodeToString(ProjectFile.read(input), Base64.NO_WRAP) + "')";
            } catch (IOException | RuntimeException ignored) {
                result = "importProblem('Не удалось прочитать файл. Выберите доступный JSON до 2 МБ.')";
            }
            // Copied to an effectively final local for the lambda.
            String script = result;
            runOnUiThread(() -> {
                // readingProject is cleared only on the UI thread, where it is also checked.
                if (isDestroyed()) return;
                readingProject = false;
                pendingImport = script;
                deliver();
            });
        });
    }

    /**
     * Flushes each pending result only when ready and clears its flag after queuing, so each runs
     * once; called from onPageFinished and whenever a result arrives.
     */
    private void deliver() {
        if (ready && pendingImport != null) {
            js(pendingImport);
            pendingImport = null;
        }
        if (ready && showDraft) {
            js("resumeScan()");
            showDraft = false;
        }
    }

    /**
     * Its JavascriptInterface methods run on a WebView background thread, so work on views or
     * activity state is posted with runOnUiThread; failures go back to the page as false, null or
     * nothing.
     */
    private final class Bridge {
        @JavascriptInterface public void scan(String project) {
            // An invalid project is dropped before any UI work.
            if (!ScanDraft.validProject(project)) return;
            runOnUiThread(() -> {
                if (!active || isDestroyed()) return;
                // An existing draft takes priority and is resumed; otherwise ScanActivity gets the
                // project under request code 71.
                if (ScanDraft.exists(getNoBackupFilesDir())) js("resumeScan()");
                else startActivityForResult(new Intent(MainActivity.this, ScanActivity.class)
                        .putExtra("project", project), 71);
            });
        }
        @JavascriptInterface public String readScanDraft() {
            try {
                ScanDraft draft = ScanDraft.read(getNoBackupFilesDir());
                // Empty string means no draft, while the null below means reading failed, so the
                // page can tell them apart.
                if (draft == null) return "";
                JSONArray points = new JSONArray();
                // Each point is an int pair written as a two-element array, e.g. {3, 5} becomes
                // [3,5].
                for (int[] m : draft.points) points.put(new JSONArray().put(m[0]).put(m[1]));
                return new JSONObject()
                        .put("id", draft.id)
                        .put("project", draft.project)
                        .put("points", points)
                        .put("fields", draft.fields)
                        .toString();
            } catch (IOException | JSONException | RuntimeException ignored) {
                return null;
            }
        }
        @JavascriptInterface public boolean updateScanDraft(String id, String fields) {
            try { return ScanDraft.update(getNoBackupFilesDir(), id, fields); }
            catch (IOException | RuntimeException ignored) { return false; }
        }
        @JavascriptInterface public boolean clearScanDraft(String id) {
            try { return ScanDraft.remove(getNoBackupFilesDir(), id); }
            catch (IOException | RuntimeException ignored) { return false; }
        }
        @JavascriptInterface public String readProjects() {
            // Returns the stored text, empty when no file exists, or null on failure; a successful
            // read is what lets later saves through.
            try { return projects.read(); }
            catch (IOException | RuntimeException ignored) { return null; }
        }
        @JavascriptInterface public boolean saveProjects(String value) {
            // false also covers a refused save, such as when the file changed since the last read.
            try { return projects.save(value); }
            catch (IOException | RuntimeException ignored) { return false; }
        }
        @JavascriptInterface public void importProject() {
            runOnUiThread(() -> {
                // Ignored while paused or while an import is still reading.
                if (isDestroyed() || !active || readingProject) return;
                try {
                    // The picker offers JSON, plain text and generic binary documents.
                    chooseProject.launch(new String[]{"application/json", "text/plain",
                            "application/octet-stream"});
                } catch (ActivityNotFoundException | SecurityException ignored) {
                    toast("Не удалось открыть выбор файла.");
                }
            });
        }
        @JavascriptInterface public void link(String name) {
            // Unknown names are dropped on the bridge thread before anything is posted.
            if (!links.containsKey(name)) return;
            runOnUiThread(() -> {
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(links.get(name)))); }
                catch (ActivityNotFoundException ignored) { toast("Нет браузера для открытия ссылки"); }
            });
        }
        @JavascriptInterface public void print() {
            runOnUiThread(() -> {
                PrintManager printer = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                // Prints the WebView's current content as a job named OPPA with default
                // attributes.
                if (printer != null) printer.print("OPPA", web.createPrintDocumentAdapter("OPPA"),
                        new PrintAttributes.Builder().build());
            });
        }
        @JavascriptInterface public void home(boolean current) {
            runOnUiThread(() -> {
                // The page reports whether its home screen is showing, one of the banner
                // conditions.
                showHome = current;
                reconcileBanner();
            });
        }
        @JavascriptInterface public void plans(boolean visible) {
            runOnUiThread(() -> shop.paywall(visible));
        }
        @JavascriptInterface public void buy(String productId, int revision) {
            runOnUiThread(() -> shop.buy(productId, revision));
        }
        @JavascriptInterface public void restore() {
            runOnUiThread(() -> shop.refresh(true));
        }
        @JavascriptInterface public void privacy() {
            runOnUiThread(() -> ads.options());
        }
        @JavascriptInterface public String readAppearance() {
            // Empty string when nothing has been saved.
            return getSharedPreferences("appearance", Context.MODE_PRIVATE).getString("palette", "");
        }
        @JavascriptInterface public boolean saveAppearance(String palette) {
            // Only 1 to 24 lowercase letters are stored; commit writes synchronously and its
            // result goes back to the page.
            if (palette == null || !palette.matches("[a-z]{1,24}")) return false;
            return getSharedPreferences("appearance", Context.MODE_PRIVATE).edit()
                    .putString("palette", palette).commit();
        }
        @JavascriptInterface public void theme(int index) {
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                int[] palette = {
                        0xFF09172B, 0xFFF6F2E9, 0xFF131416, 0xFF090E21, 0xFF070709, 0xFF161513,
                        0xFF190D19, 0xFF1B0C11, 0xFF061913, 0xFF1E1109, 0xFFF5F7FD
                };
                // An index out of range falls back to entry 3.
                int color = palette[index >= 0 && index < palette.length ? index : 3];
                web.setBackgroundColor(color);
                ((View) web.getParent()).setBackgroundColor(color);
                ((View) ((View) web.getParent()).getParent()).setBackgroundColor(color);
                WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), web);
                // Only indices 1 and 10 get light system bars, which switches their bar icons to
                // dark.
                boolean light = index == 1 || index == 10;
                controller.setAppearanceLightStatusBars(light);
                controller.setAppearanceLightNavigationBars(light);
            });
        }
        @JavascriptInterface public void share(String format, String content) {
            // Rejects unknown formats, content over five million chars, and csv unless
            // shop.level() is at least 1.
            if (!Set.of("dxf", "csv", "json", "obj").contains(format) || content.length() > 5_000_000
                    || "csv".equals(format) && shop.level() < 1) return;
            try {
                File folder = new File(getCacheDir(), "exports");
                // A folder that is missing and cannot be created leads to the same toast as any
                // other failure.
                if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException();
                // Each export gets a unique temp name, so repeated exports don't overwrite each
                // other.
                File file = File.createTempFile("OPPA-", "." + format, folder);
                try (FileOutputStream output = new FileOutputStream(file)) {
                    output.write(content.getBytes(StandardCharsets.UTF_8));
                }
                // getUriForFile throws if no provider with this authority covers the exports
                // folder; the catch turns that into the toast.
                Uri uri = FileProvider.getUriForFile(MainActivity.this,
                        getPackageName() + ".files", file);
                Intent send = new Intent(Intent.ACTION_SEND)
                        .setType(format.equals("csv") ? "text/csv"
                                : format.equals("json") ? "application/json"
                                : format.equals("obj") ? "model/obj" : "application/dxf")
                        .putExtra(Intent.EXTRA_STREAM, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The file is written on the bridge thread; only the chooser launch is posted.
                runOnUiThread(() -> startActivity(Intent.createChooser(send, "Экспорт OPPA")));
            } catch (Exception ignored) {
                toast("Не удалось сохранить файл.");
            }
        }
    }
}
