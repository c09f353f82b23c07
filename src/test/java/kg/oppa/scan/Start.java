/*
 * The start: launches MainActivity as the launcher does, under Robolectric, answers the WebView's
 * load of index.html through MainActivity's own shouldInterceptRequest, tells the client the page
 * finished, and prints what it saw. Run by the README's start command, not by the test run.
 */
package kg.oppa.scan;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        WebView web = Page.web(app.get());
        String url = shadowOf(web).getLastLoadedUrl();
        System.out.println("loaded: " + url);
        WebResourceResponse page = Page.fetch(web, url);
        if (page.getData() == null) {
            System.out.println("index.html is missing from src/main/assets");
        } else {
            String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("title: " + html.replaceAll("(?s).*<title>(.*?)</title>.*", "$1"));
        }
        System.out.println("OPPA attached: " + (shadowOf(web).getJavascriptInterface("OPPA") != null));
        Page.finish(web, url);
        System.out.println("page was sent: " + shadowOf(web).getLastEvaluatedJavascript());
    }
}
