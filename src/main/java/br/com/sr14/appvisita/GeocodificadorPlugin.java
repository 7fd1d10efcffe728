/*
 * Reverse-geocodes the latitude and longitude from the JavaScript call into a single address
 * object. endereco validates the input and checks that a Geocoder is present. On API 33 and above
 * it uses the asynchronous listener form, and below that it runs the blocking form on a new
 * thread. Both paths pass the result list through converter and resolve, or reject with SEM_REDE.
 * converter flattens the first Address into named fields, or returns only vazio true when nothing
 * was found.
 */
package br.com.sr14.appvisita;

import android.location.Address;
import android.location.Geocoder;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;
import java.util.Locale;

/*
 * Geocodificação reversa nativa do Android (android.location.Geocoder):
 * converte coordenadas em endereço.
 */
@CapacitorPlugin(name = "Geocodificador")
public class GeocodificadorPlugin extends Plugin {

    @PluginMethod
    public void endereco(final PluginCall call) {
        Double lat = call.getDouble("lat");
        Double lon = call.getDouble("lon");
        // A missing lat or lon rejects without an error code, unlike the other failures.
        if (lat == null || lon == null) {
            call.reject("Coordenadas ausentes.");
            return;
        }
        if (!Geocoder.isPresent()) {
            call.reject("Geocodificação indisponível neste aparelho.", "INDISPONIVEL");
            return;
        }

        // The Portuguese-Brazil locale is fixed regardless of the device setting, so names come
        // back in that locale where the service supports it.
        final Geocoder geocoder = new Geocoder(getContext(), new Locale("pt", "BR"));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // API 33+: assíncrona com listener (não bloqueia).
            geocoder.getFromLocation(lat, lon, 1, new Geocoder.GeocodeListener() {
                @Override public void onGeocode(List<Address> results) {
                    call.resolve(converter(results));
                }
                @Override public void onError(String errorMessage) {
                    // A null message from the service is replaced so the rejection always carries
                    // text.
                    call.reject(errorMessage != null ? errorMessage : "Sem resposta do serviço.", "SEM_REDE");
                }
            });
            return;
        }

        // API < 33: chamada síncrona em thread separada.
        // The blocking getFromLocation runs off the calling thread, and each request starts its
        // own thread. Any exception rejects with SEM_REDE.
        new Thread(() -> {
            try {
                List<Address> results = geocoder.getFromLocation(lat, lon, 1);
                call.resolve(converter(results));
            } catch (Exception e) {
                call.reject(e.getMessage() != null ? e.getMessage() : "Sem resposta do serviço.", "SEM_REDE");
            }
        }).start();
    }

    private static JSObject converter(List<Address> results) {
        JSObject out = new JSObject();
        // A null or empty list resolves successfully with vazio true and no address keys, so
        // JavaScript must check vazio rather than expect a rejection.
        if (results == null || results.isEmpty()) {
            out.put("vazio", true);
            return out;
        }
        Address a = results.get(0);
        out.put("logradouro", a.getThoroughfare()); // rua
        out.put("bairro", a.getSubLocality());
        out.put("cidade", a.getLocality());
        out.put("subRegiao", a.getSubAdminArea());
        out.put("estado", a.getAdminArea());
        out.put("nome", a.getFeatureName());
        // Linha de endereço completa do sistema.
        int max = a.getMaxAddressLineIndex();
        out.put("linha", max >= 0 ? a.getAddressLine(0) : null);
        return out;
    }
}
