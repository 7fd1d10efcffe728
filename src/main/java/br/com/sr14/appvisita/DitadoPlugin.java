/*
 * Exposes voice dictation to the JavaScript side by driving the Android SpeechRecognizer as a loop
 * of listening rounds on the main thread. iniciar checks the microphone permission and asks for it
 * if needed, resuming in aposPermissao; comecar then stores the language and network mode, sets
 * the shared ativo flag and posts ouvir. Each round ends in the Ouvinte listener, which emits
 * events and posts ouvir again while ativo is true. parar clears ativo so the next round ends the
 * session. encerrar destroys the recognizer and emits estado false, and ouvir recreates the
 * recognizer lazily.
 */
package br.com.sr14.appvisita;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;

/*
 * Plugin de ditado por voz Android nativo, usando o SpeechRecognizer do sistema.
 * Com internet usa o reconhecimento online; sem internet pede o pacote
 * offline instalado no celular.
 *
 * Enquanto a sessão estiver ativa, cada frase reconhecida vira um evento
 * "final" e o plugin volta a ouvir automaticamente, até parar ser chamado.
 */
@CapacitorPlugin(
    name = "Ditado",
    permissions = {
        @Permission(alias = "microfone", strings = { Manifest.permission.RECORD_AUDIO })
    }
)
public class DitadoPlugin extends Plugin {

    // Created lazily in ouvir and reused across rounds; encerrar destroys it and sets it back to
    // null, so null means there is no live recognizer.
    private SpeechRecognizer reconhecedor;
    // Every recognizer call is posted through this handler because the platform requires
    // SpeechRecognizer to be used from the main thread.
    private final Handler main = new Handler(Looper.getMainLooper());
    // Session flag that every restart decision reads: only comecar sets it true, and parar and
    // encerrar clear it.
    private boolean ativo = false;
    // When true, ouvir adds EXTRA_PREFER_OFFLINE. comecar recomputes it on each start, and after
    // the first network or server error it stays true for the rest of the session.
    private boolean forcarOffline = false;
    // Sent as EXTRA_LANGUAGE; comecar overwrites it from the call, falling back to "pt-BR" when
    // idioma is omitted.
    private String idioma = "pt-BR";

    @PluginMethod
    public void disponivel(PluginCall call) {
        JSObject r = new JSObject();
        // Only reports whether a recognition service exists; it neither checks the permission nor
        // starts anything.
        r.put("disponivel", SpeechRecognizer.isRecognitionAvailable(getContext()));
        call.resolve(r);
    }

    @PluginMethod
    public void iniciar(PluginCall call) {
        // When the permission is missing, the call is kept and resumed in aposPermissao once the
        // user answers the dialog.
        if (getPermissionState("microfone") != PermissionState.GRANTED) {
            requestPermissionForAlias("microfone", call, "aposPermissao");
            return;
        }
        comecar(call);
    }

    @PermissionCallback
    private void aposPermissao(PluginCall call) {
        // The state is checked again because the user may have refused the dialog.
        if (getPermissionState("microfone") == PermissionState.GRANTED) {
            comecar(call);
        } else {
            call.reject("Permissão do microfone negada.", "SEM_PERMISSAO");
        }
    }

    private void comecar(PluginCall call) {
        if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
            call.reject("Este aparelho não tem reconhecimento de voz. Instale ou atualize o app Google.", "INDISPONIVEL");
            return;
        }
        this.idioma = call.getString("idioma", "pt-BR");
        // Sem internet: já tenta direto só offline (evita tentar online e falhar).
        this.forcarOffline = !temInternet();
        this.ativo = true;
        // The call is resolved right away, so a failure in startListening reaches JavaScript later
        // as an "erro" event rather than as a rejection.
        main.post(this::ouvir);
        call.resolve();
    }

    @PluginMethod
    public void parar(PluginCall call) {
        // Clearing the flag before stopping makes the next onResults or onError end the session
        // instead of starting another round.
        this.ativo = false;
        main.post(() -> {
            // stopListening lets the recognizer finish with the audio it already has, which
            // normally ends in onResults with the last phrase.
            if (reconhecedor != null) reconhecedor.stopListening();
            // Garante encerramento caso o reconhecedor não retorne nada.
            main.postDelayed(() -> { if (!ativo) encerrar(); }, 1500);
        });
        call.resolve();
    }

    // The activity is gone: end the session so the recognizer releases the microphone.
    @Override
    protected void handleOnDestroy() {
        encerrar();
    }

    // ---------- núcleo de escuta ----------

    private void ouvir() {
        // Drops restarts that were posted before parar or encerrar ran.
        if (!ativo) return;
        // The recognizer is only rebuilt after encerrar has destroyed and nulled it, for example
        // at the start of a new session.
        if (reconhecedor == null) {
            reconhecedor = SpeechRecognizer.createSpeechRecognizer(getContext());
            reconhecedor.setRecognitionListener(new Ouvinte());
        }
        Intent it = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        it.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        it.putExtra(RecognizerIntent.EXTRA_LANGUAGE, idioma);
        it.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        // Only one hypothesis is requested, which matches primeiro reading index 0.
        it.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        it.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getContext().getPackageName());
        it.putExtra("android.speech.extra.DICTATION_MODE", true);
        // Tolera pausas de até ~4s de silêncio.
        it.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 4000L);
        it.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 4000L);
        // In online mode the extra is left out entirely rather than set to false.
        if (forcarOffline) it.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        try {
            reconhecedor.startListening(it);
            estado(true);
        } catch (Exception e) {
            // A synchronous failure ends the session: JavaScript gets "erro" with code FALHA,
            // followed by estado false.
            erro("FALHA", e.getMessage());
            encerrar();
        }
    }

    private void encerrar() {
        // Can run twice, for example when onResults ends the session and the delayed fallback in
        // parar fires afterwards; the null check makes the second run only emit estado false
        // again.
        ativo = false;
        if (reconhecedor != null) {
            try { reconhecedor.destroy(); } catch (Exception ignored) {}
            reconhecedor = null;
        }
        estado(false);
    }

    private boolean temInternet() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
            // Counts as online only when the active network has passed validation; no active
            // network, null capabilities or any exception all mean offline.
            return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (Exception e) {
            return false;
        }
    }

    // ---------- eventos para o JS ----------

    private void estado(boolean ouvindo) {
        JSObject o = new JSObject();
        o.put("ouvindo", ouvindo);
        notifyListeners("estado", o);
    }

    private void erro(String codigo, String mensagem) {
        JSObject o = new JSObject();
        o.put("codigo", codigo);
        o.put("mensagem", mensagem);
        notifyListeners("erro", o);
    }

    private static String primeiro(Bundle b) {
        // Yields "" for a null bundle, a missing list or an empty list, so callers test isEmpty
        // and never see null.
        ArrayList<String> lista = b == null ? null : b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        return (lista == null || lista.isEmpty()) ? "" : lista.get(0);
    }

    // Turns recognizer callbacks into "volume", "parcial" and "final" events and decides after
    // each round whether to listen again or end the session.
    private class Ouvinte implements RecognitionListener {
        @Override public void onReadyForSpeech(Bundle p) {}
        @Override public void onBeginningOfSpeech() {}
        @Override public void onBufferReceived(byte[] b) {}
        @Override public void onEndOfSpeech() {}
        @Override public void onEvent(int e, Bundle p) {}

        // Volume do microfone (RMS em dB, faixa de -2 a 10 mapeada para 0–1).
        @Override public void onRmsChanged(float rmsdB) {
            JSObject o = new JSObject();
            // For example, rmsdB -2 gives 0, 4 gives 0.5, 10 gives 1, and 13 is clamped to 1.
            o.put("nivel", Math.max(0f, Math.min(1f, (rmsdB + 2f) / 12f)));
            notifyListeners("volume", o);
        }

        @Override
        public void onPartialResults(Bundle b) {
            String p = primeiro(b);
            if (!p.isEmpty()) {
                JSObject o = new JSObject();
                o.put("texto", p);
                notifyListeners("parcial", o);
            }
        }

        @Override
        public void onResults(Bundle b) {
            String f = primeiro(b);
            // An empty final result emits nothing, but the round still restarts while the session
            // is active.
            if (!f.isEmpty()) {
                JSObject o = new JSObject();
                o.put("texto", f);
                notifyListeners("final", o);
            }
            // Volta a ouvir automaticamente enquanto a sessão estiver ativa.
            if (ativo) main.post(() -> ouvir());
            else encerrar();
        }

        @Override
        public void onError(int erro) {
            switch (erro) {
                // Sem internet → tenta de novo só offline.
                case SpeechRecognizer.ERROR_NETWORK:
                case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                case SpeechRecognizer.ERROR_SERVER:
                    // The first network-type error in an online session retries once with offline
                    // forced. When offline was already forced, or the session was already stopped,
                    // SEM_PACOTE_OFFLINE is reported and the session ends.
                    if (!forcarOffline && ativo) {
                        forcarOffline = true;
                        main.post(() -> ouvir());
                    } else {
                        erro("SEM_PACOTE_OFFLINE", "Sem internet e sem o pacote de voz offline em português. Baixe em Configurações › Google › Reconhecimento de voz offline.");
                        encerrar();
                    }
                    break;
                case SpeechRecognizer.ERROR_NO_MATCH:
                case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                    // Silêncio/sem correspondência: não é falha — reinicia a escuta.
                    if (ativo) main.post(() -> ouvir());
                    else encerrar();
                    break;
                case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                    // The current attempt is cancelled, and the next one waits 300 ms instead of
                    // being posted immediately.
                    if (reconhecedor != null) reconhecedor.cancel();
                    if (ativo) main.postDelayed(() -> ouvir(), 300);
                    else encerrar();
                    break;
                case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                    erro("SEM_PERMISSAO", "Permissão do microfone negada.");
                    encerrar();
                    break;
                case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
                case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE:
                    erro("SEM_IDIOMA", "O reconhecimento de voz em português não está disponível neste aparelho.");
                    encerrar();
                    break;
                default:
                    // After parar, an unlisted error ends the session quietly, with no "erro"
                    // event.
                    if (!ativo) { encerrar(); return; }
                    erro("FALHA", "Falha no reconhecimento de voz (código " + erro + ").");
                    encerrar();
                    break;
            }
        }
    }
}
