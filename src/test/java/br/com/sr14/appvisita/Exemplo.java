/*
 * Runs one scripted session from start to end and prints the answers instead of asserting them. It
 * first queries disponivel, then subscribes to the events and starts dictation with the microphone
 * granted. For each phrase in the frases property, split at "|", it plays a volume level, a
 * partial made of the first word, and the final text. It then stops and asks the geocoder for the
 * given or default coordinates. mostrar prints only the answers that are new since the previous
 * step.
 */
package br.com.sr14.appvisita;

import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.os.Looper;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

/*
 * Starts the app as Android does and plays its web page, printing every answer that the bridge
 * sends back to it: mvn -q test -Dtest=Exemplo [-Dfrases="bom dia|até logo"] [-Dlat=… -Dlon=…]
 */
@RunWith(RobolectricTestRunner.class)
public class Exemplo {

    private Ponte ponte;
    /**
     * Index of the first answer not yet printed. respostas(null) always returns every answer so
     * far, oldest first, so this counter makes sure each one is printed once.
     */
    private int mostradas = 0;

    @Test
    public void iniciar() throws Exception {
        ponte = new Ponte();
        Ponte.instalarReconhecedor();
        ponte.chamar("Ditado", "disponivel", "{}");
        mostrar("Ditado.disponivel");
        for (String evento : new String[] { "estado", "volume", "parcial", "final", "erro" }) ponte.ouvir("Ditado", evento);
        ponte.chamar("Ditado", "iniciar", "{}");
        ponte.responderMicrofone(true);
        mostrar("Ditado.iniciar, microfone permitido");
        for (String frase : System.getProperty("frases", "bom dia|visita concluída").split("\\|")) {
            ShadowSpeechRecognizer reconhecedor = Ponte.reconhecedor();
            reconhecedor.triggerOnRmsChanged(6f);
            reconhecedor.triggerOnPartialResults(Ponte.frase(frase.split(" ")[0]));
            reconhecedor.triggerOnResults(Ponte.frase(frase));
            ponte.esperar();
            mostrar("ouviu \"" + frase + "\"");
        }
        ponte.chamar("Ditado", "parar", "{}");
        // No result follows parar here, so the looper is advanced the full 1500 ms. That lets the
        // plugin's timeout close the session and send its last estado.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        mostrar("Ditado.parar");

        Address a = new Address(new Locale("pt", "BR"));
        a.setThoroughfare("Avenida Paulista");
        a.setFeatureName("1578");
        a.setSubLocality("Bela Vista");
        a.setLocality("São Paulo");
        a.setSubAdminArea("São Paulo");
        a.setAdminArea("SP");
        a.setAddressLine(0, "Avenida Paulista, 1578 - Bela Vista, São Paulo - SP");
        // enderecos is static and shared with GeocodificadorPluginTest, which resets it in its own
        // setup.
        SombraGeocoder.enderecos = List.of(a);
        ponte.chamar("Geocodificador", "endereco", "{\"lat\":" + System.getProperty("lat", "-23.5614")
            + ",\"lon\":" + System.getProperty("lon", "-46.6559") + "}");
        mostrar("Geocodificador.endereco");
    }

    private void mostrar(String passo) throws Exception {
        System.out.println("== " + passo);
        List<JSObject> r = ponte.respostas(null);
        for (; mostradas < r.size(); mostradas++) System.out.println(r.get(mostradas));
    }
}
