/*
 * Drives the Ditado plugin through Ponte the way the page would and checks the sequence of events
 * and call answers it sends back. Every test gets a fresh Ponte whose setup subscribes to the five
 * events first, so each event lands under a known callbackId. The shadow recognizer that the
 * plugin made last then plays the speech service by triggering volume, partial, final and error
 * callbacks. After each trigger, esperar lets the plugin thread and the main looper run, and dados
 * gathers one field from each answer so whole event sequences can be compared.
 */
package br.com.sr14.appvisita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DitadoPluginTest {

    private Ponte ponte;
    /**
     * Callback ids of the five listeners. Every event carries the id of its listener, and that is
     * how dados tells the events apart.
     */
    private String estado, volume, parcial, fim, erro;

    @Before
    public void abrir() throws Exception {
        // The listeners are registered before any test call, so every event of the test is
        // recorded under these ids.
        ponte = new Ponte();
        estado = ponte.ouvir("Ditado", "estado");
        volume = ponte.ouvir("Ditado", "volume");
        parcial = ponte.ouvir("Ditado", "parcial");
        fim = ponte.ouvir("Ditado", "final");
        erro = ponte.ouvir("Ditado", "erro");
    }

    /**
     * Installs a recognition service and grants RECORD_AUDIO before the call, so iniciar can start
     * listening without the permission dialog. Returns the call's callbackId.
     */
    private String iniciar(String opcoes) throws Exception {
        Ponte.instalarReconhecedor();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return ponte.chamar("Ditado", "iniciar", opcoes);
    }

    /**
     * Makes the service report an error code, then lets the plugin react, including any restart
     * that is not delayed.
     */
    private void falhar(int codigo) throws Exception {
        Ponte.reconhecedor().triggerOnError(codigo);
        ponte.esperar();
    }

    /**
     * Moves the main looper clock forward, so delayed tasks such as the 300 ms retry or the 1500
     * ms stop timeout run exactly when due.
     */
    private void avancar(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Tells whether the intent the plugin started last asked for offline recognition. This is
     * false when the extra is absent.
     */
    private boolean offline() {
        return Ponte.reconhecedor().getLastRecognizerIntent().getBooleanExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false);
    }

    /** One field of every answer to a call or listener that carries data. */
    private List<Object> dados(String id, String campo) throws Exception {
        List<Object> r = new ArrayList<>();
        // Answers without a data object, such as rejections, are skipped, so the list holds only
        // payload values in the order they were sent.
        for (JSObject o : ponte.respostas(id)) if (o.has("data")) r.add(o.getJSObject("data").get(campo));
        return r;
    }

    /**
     * Sets the capabilities of the active network. Without VALIDATED, the plugin chooses offline
     * recognition from the start, as the offline test shows.
     */
    private void rede(boolean validada) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (validada) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    @Test
    public void semReconhecedorNaoHaDitado() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With no recognition service, disponivel answers false and iniciar rejects with
        // INDISPONIVEL even though the microphone is granted. Installing the service flips
        // disponivel to true.
        assertEquals(List.of(false), dados(ponte.chamar("Ditado", "disponivel", "{}"), "disponivel"));
        assertEquals("INDISPONIVEL", ponte.resposta(ponte.chamar("Ditado", "iniciar", "{}")).getJSObject("error").getString("code"));
        Ponte.instalarReconhecedor();
        assertEquals(List.of(true), dados(ponte.chamar("Ditado", "disponivel", "{}"), "disponivel"));
    }

    @Test
    public void soIniciarPedeOMicrofoneENegadoRejeitaSemPermissao() throws Exception {
        Ponte.instalarReconhecedor();
        ponte.chamar("Ditado", "disponivel", "{}");
        // disponivel must not trigger the microphone request; only iniciar does.
        assertNull(shadowOf(ponte.atividade).getLastRequestedPermission());
        String id = ponte.chamar("Ditado", "iniciar", "{}");
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO),
            List.of(shadowOf(ponte.atividade).getLastRequestedPermission().requestedPermissions));
        // A denied request rejects the pending iniciar call with SEM_PERMISSAO.
        ponte.responderMicrofone(false);
        assertEquals("SEM_PERMISSAO", ponte.resposta(id).getJSObject("error").getString("code"));
    }

    @Test
    public void microfoneConcedidoOuveNoIdiomaDado() throws Exception {
        Ponte.instalarReconhecedor();
        String id = ponte.chamar("Ditado", "iniciar", "{\"idioma\":\"en-US\"}");
        // The grant resolves the pending iniciar call and starts listening in the language given
        // in idioma.
        ponte.responderMicrofone(true);
        assertTrue(ponte.resposta(id).getBoolean("success"));
        assertEquals("en-US", Ponte.reconhecedor().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    }

    @Test
    public void sessaoEnviaVolumeParcialEFinalEVoltaAOuvir() throws Exception {
        iniciar("{}");
        // With no idioma option, the language is pt-BR.
        assertEquals("pt-BR", Ponte.reconhecedor().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        Ponte.reconhecedor().triggerOnRmsChanged(4f);
        Ponte.reconhecedor().triggerOnRmsChanged(15f);
        Ponte.reconhecedor().triggerOnPartialResults(Ponte.frase("bom"));
        Ponte.reconhecedor().triggerOnResults(Ponte.frase("bom dia"));
        ponte.esperar();
        // An empty result list sends no final event, but listening still restarts, which gives the
        // third "ouvindo" true.
        Ponte.reconhecedor().triggerOnResults(Ponte.frase());
        ponte.esperar();
        // The RMS value 4 becomes level 0.5 and 15 becomes level 1.
        assertEquals(List.of(0.5, 1), dados(volume, "nivel"));
        assertEquals(List.of("bom"), dados(parcial, "texto"));
        assertEquals(List.of("bom dia"), dados(fim, "texto"));
        assertEquals(List.of(true, true, true), dados(estado, "ouvindo"));
    }

    @Test
    public void offlineDesdeOInicioSemRedeValidadaOuUmaVezAposErroDeRede() throws Exception {
        // Trace of the expected sequence. With no validated network, the first session starts
        // offline. A network error while already offline ends that session with SEM_PACOTE_OFFLINE
        // (true, false). With a validated network, the next session starts online (true). Its
        // first network error retries once offline with no error event (true). The second network
        // error ends it with SEM_PACOTE_OFFLINE (false).
        rede(false);
        iniciar("{}");
        assertTrue(offline());
        falhar(SpeechRecognizer.ERROR_NETWORK);
        rede(true);
        iniciar("{}");
        assertFalse(offline());
        falhar(SpeechRecognizer.ERROR_NETWORK);
        assertTrue(offline());
        falhar(SpeechRecognizer.ERROR_NETWORK);
        assertEquals(List.of("SEM_PACOTE_OFFLINE", "SEM_PACOTE_OFFLINE"), dados(erro, "codigo"));
        assertEquals(List.of(true, false, true, true, false), dados(estado, "ouvindo"));
    }

    @Test
    public void silencioSemCorrespondenciaEOcupadoVoltamAOuvir() throws Exception {
        iniciar("{}");
        falhar(SpeechRecognizer.ERROR_NO_MATCH);
        falhar(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        falhar(SpeechRecognizer.ERROR_RECOGNIZER_BUSY);
        // NO_MATCH and SPEECH_TIMEOUT restart at once, giving three true events. BUSY restarts
        // only after 300 ms, so the fourth event appears at 300 ms and not at 299 ms. None of
        // these errors sends an erro event.
        avancar(299);
        assertEquals(List.of(true, true, true), dados(estado, "ouvindo"));
        avancar(1);
        assertEquals(List.of(true, true, true, true), dados(estado, "ouvindo"));
        assertEquals(List.of(), dados(erro, "codigo"));
    }

    @Test
    public void outrosErrosEncerramComSeuCodigoMenosDepoisDeParar() throws Exception {
        // Each of these errors ends the session and destroys the recognizer.
        // INSUFFICIENT_PERMISSIONS maps to SEM_PERMISSAO, LANGUAGE_UNAVAILABLE to SEM_IDIOMA, and
        // any other code to FALHA, whose message carries the number (ERROR_CLIENT is 5).
        for (int codigo : new int[] { SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS,
                SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE, SpeechRecognizer.ERROR_CLIENT }) {
            iniciar("{}");
            falhar(codigo);
            assertTrue(Ponte.reconhecedor().isDestroyed());
        }
        iniciar("{}");
        // After parar, a later error sends neither an erro event nor a second estado, so the four
        // sessions give exactly four true/false pairs.
        ponte.chamar("Ditado", "parar", "{}");
        falhar(SpeechRecognizer.ERROR_CLIENT);
        assertEquals(List.of("SEM_PERMISSAO", "SEM_IDIOMA", "FALHA"), dados(erro, "codigo"));
        assertEquals("Falha no reconhecimento de voz (código 5).", dados(erro, "mensagem").get(2));
        assertEquals(List.of(true, false, true, false, true, false, true, false), dados(estado, "ouvindo"));
    }

    @Test
    public void pararEncerraComOUltimoResultado() throws Exception {
        iniciar("{}");
        ponte.chamar("Ditado", "parar", "{}");
        // A result that arrives after parar is still sent as final, and the session ends once,
        // without restarting.
        Ponte.reconhecedor().triggerOnResults(Ponte.frase("até logo"));
        ponte.esperar();
        assertEquals(List.of("até logo"), dados(fim, "texto"));
        assertEquals(List.of(true, false), dados(estado, "ouvindo"));
    }

    @Test
    public void pararEncerraEm1500msSemResposta() throws Exception {
        iniciar("{}");
        ponte.chamar("Ditado", "parar", "{}");
        // When the service never answers parar, the plugin destroys the recognizer at 1500 ms
        // itself, and not one millisecond earlier.
        avancar(1499);
        assertFalse(Ponte.reconhecedor().isDestroyed());
        avancar(1);
        assertTrue(Ponte.reconhecedor().isDestroyed());
        assertEquals(List.of(true, false), dados(estado, "ouvindo"));
    }

    @Test
    public void fecharOAppDuranteASessaoLiberaOReconhecedor() throws Exception {
        iniciar("{}");
        // Destroying the activity must also destroy a recognizer that is still listening.
        ponte.controle.destroy();
        assertTrue(Ponte.reconhecedor().isDestroyed());
    }
}
