/*
 * Each instance owns one launched MainActivity and talks to it only through the bridge. chamar
 * numbers each call, posts it and waits with esperar. Every answer the bridge evaluates in the
 * WebView is recorded by SombraWebView, and respostas and resposta parse those records back,
 * filtered by callbackId. The static helpers act on app-wide Robolectric state, so they apply to
 * whichever plugin instance runs next.
 */
package br.com.sr14.appvisita;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/*
 * Plays the app's web page for the tests and Exemplo: launches MainActivity as Android does, posts
 * Capacitor's messages to the bridge's JavaScript interface as native-bridge.js does and reads the
 * answers sent back to the WebView. It also plays the user at the microphone dialog and the
 * device's speech recognition service.
 */
public class Ponte {

    /**
     * setup drives the activity through creation to a resumed, visible state, so the bridge and
     * its WebView already exist for the fields below.
     */
    final ActivityController<MainActivity> controle = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity atividade = controle.get();
    final Bridge bridge = atividade.getBridge();
    /**
     * The extracted shadow must be SombraWebView, because only that shadow keeps every script.
     */
    private final SombraWebView webView = Shadow.extract(bridge.getWebView());
    /**
     * Ids start at 1 and grow for each call or listener of this Ponte, so respostas can match
     * answers to calls without ambiguity.
     */
    private int ultimoId = 0;

    /** Posts a call and returns its callbackId once the plugin has handled it. */
    String chamar(String plugin, String metodo, String opcoes) throws Exception {
        String id = String.valueOf(++ultimoId);
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage("{\"callbackId\":\"" + id
            + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + metodo + "\",\"options\":" + opcoes + "}");
        esperar();
        return id;
    }

    /** Listens to a plugin's event; returns the callbackId that its events carry. */
    String ouvir(String plugin, String evento) throws Exception {
        return chamar(plugin, "addListener", "{\"eventName\":\"" + evento + "\"}");
    }

    /** Waits for the plugins' thread, then runs what is due on the main looper. */
    void esperar() throws Exception {
        CountDownLatch feito = new CountDownLatch(1);
        // Waits up to 5 s for a task handed to the bridge's executor, then runs the main looper
        // tasks that are due now. Delayed tasks still need the clock moved forward.
        bridge.execute(feito::countDown);
        feito.await(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The answers sent to the page for one callbackId (all of them for null), oldest first. */
    List<JSObject> respostas(String id) throws Exception {
        List<JSObject> r = new ArrayList<>();
        for (String s : webView.scripts) {
            // Each script has the form window.Capacitor.fromNative(json). The regex strips the
            // wrapper so the JSON can be parsed.
            JSObject o = new JSObject(s.replaceAll("^window\\.Capacitor\\.fromNative\\((.*)\\)$", "$1"));
            if (id == null || id.equals(o.getString("callbackId"))) r.add(o);
        }
        return r;
    }

    /** The last answer to one call. */
    JSObject resposta(String id) throws Exception {
        List<JSObject> r = respostas(id);
        // Returns null when the call has no answer yet.
        return r.isEmpty() ? null : r.get(r.size() - 1);
    }

    /** Answers the microphone request as the user would. */
    void responderMicrofone(boolean concede) throws Exception {
        ShadowActivity.PermissionsRequest pedido = shadowOf(atividade).getLastRequestedPermission();
        // The grant is recorded before the callback, so a permission check made from the callback
        // already sees it.
        if (concede) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Replies to the last request with its own code, and with one result for one permission.
        atividade.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, 
            new int[] { concede ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
        esperar();
    }

    /** Registers a speech recognition service, as on a device that has one. */
    static void instalarReconhecedor() {
        ComponentName servico = new ComponentName("com.exemplo.voz", "com.exemplo.voz.Servico");
        var pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // addServiceIfNotPresent keeps repeated calls from adding the service twice. The
        // RecognitionService intent filter is what makes it count as a speech recognizer.
        pm.addServiceIfNotPresent(servico);
        pm.addIntentFilterForService(servico, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    /** The shadow of the recognizer that the plugin made last, to play the recognition service. */
    static ShadowSpeechRecognizer reconhecedor() {
        // The plugin may create a new recognizer for each session, so this always points to the
        // newest one.
        return Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    /** What the recognizer hands its listener for the texts heard. */
    static Bundle frase(String... textos) {
        Bundle b = new Bundle();
        // The texts are copied into an ArrayList because putStringArrayList takes one. Calling
        // with no texts gives an empty result list.
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(textos)));
        return b;
    }
}
