/*
 * Records every script that the bridge evaluates in the WebView, so Ponte can read all of its
 * answers in the order they were sent.
 */
package br.com.sr14.appvisita;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/*
 * Test shadow of WebView: Robolectric's keeps only the last script evaluated; this one keeps every
 * script that the bridge sends back to the page.
 */
@Implements(WebView.class)
public class SombraWebView extends ShadowWebView {

    final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // Scripts are added before the inherited behaviour runs, and the list is never cleared. It
        // holds every answer in order for the life of the WebView.
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }
}
