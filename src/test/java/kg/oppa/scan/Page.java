/*
 * Test helper: reaches MainActivity's WebView and its OPPA object as the page does, and plays the
 * WebView's part of loading a page.
 */
package kg.oppa.scan;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

final class Page {
    static WebView web(MainActivity app) {
        // Searches the window's view tree, because MainActivity keeps no public reference to its
        // WebView.
        return find(app.getWindow().getDecorView());
    }

    /**
     * Depth-first search that returns the first WebView found in child order, or null if there is
     * none.
     */
    private static WebView find(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Builds a minimal main-frame GET request with no headers and passes it straight to the
     * client's shouldInterceptRequest, as the WebView would when loading.
     */
    static WebResourceResponse fetch(WebView web, String url) {
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    static void finish(WebView web, String url) {
        // Idling the main looper runs whatever the client posted while handling the finished page.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /** Calls a method of the OPPA object by name, as the page's script does. */
    static Object call(WebView web, String name, Object... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("OPPA");
        // Takes the first declared method with the matching name and argument count. The order of
        // getDeclaredMethods is unspecified, so two overloads with the same count could resolve
        // either way. setAccessible lets it invoke methods of a non-public class.
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
            method.setAccessible(true);
            return method.invoke(bridge, args);
        }
        throw new NoSuchMethodException(name);
    }
}
