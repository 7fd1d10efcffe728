/*
 * Checks how the Geocodificador plugin turns what Geocoder reports into call answers.
 * SombraGeocoder, as the Geocoder shadow, is set up through its static fields before each call,
 * and endereco returns the last answer to one call. The tests cover the first address mapped to
 * named fields, the empty result, missing coordinates, a missing geocoder and a failing service.
 */
package br.com.sr14.appvisita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Address;

import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GeocodificadorPluginTest {

    private Ponte ponte;

    @Before
    public void abrir() {
        ponte = new Ponte();
        // SombraGeocoder's state is static, so each test starts it from the same known values.
        SombraGeocoder.presente = true;
        SombraGeocoder.enderecos = new ArrayList<>();
        SombraGeocoder.erro = null;
    }

    private JSObject endereco(String opcoes) throws Exception {
        return ponte.resposta(ponte.chamar("Geocodificador", "endereco", opcoes));
    }

    @Test
    public void devolveOPrimeiroEndereco() throws Exception {
        for (String rua : new String[] { "Rua A", "Rua B" }) {
            Address a = new Address(Locale.ROOT);
            a.setThoroughfare(rua);
            a.setSubLocality("Centro");
            a.setLocality("Campinas");
            a.setSubAdminArea("Região de Campinas");
            a.setAdminArea("SP");
            a.setFeatureName("100");
            a.setAddressLine(0, rua + ", 100");
            SombraGeocoder.enderecos.add(a);
        }
        // Of the two addresses, only the first is answered. The expected JSON also fixes the key
        // names and their order: thoroughfare, sub-locality, locality, sub-admin area, admin area,
        // feature name, then the first address line.
        assertEquals("{\"logradouro\":\"Rua A\",\"bairro\":\"Centro\",\"cidade\":\"Campinas\",\"subRegiao\":\"Região de Campinas\","
            + "\"estado\":\"SP\",\"nome\":\"100\",\"linha\":\"Rua A, 100\"}",
            endereco("{\"lat\":-22.9,\"lon\":-47.06}").getJSObject("data").toString());
    }

    @Test
    public void semEnderecoResolveVazio() throws Exception {
        // An empty address list resolves with vazio set to true instead of rejecting.
        assertTrue(endereco("{\"lat\":0,\"lon\":0}").getJSObject("data").getBoolean("vazio"));
    }

    @Test
    public void semLatOuLonRejeitaSemCodigo() throws Exception {
        for (String opcoes : List.of("{\"lon\":-47.06}", "{\"lat\":-22.9}")) {
            JSObject erro = endereco(opcoes).getJSObject("error");
            assertEquals("Coordenadas ausentes.", erro.getString("message"));
            // A missing lat or a missing lon rejects with a message but no code, unlike the other
            // failures.
            assertFalse(erro.has("code"));
        }
    }

    @Test
    public void semGeocoderRejeitaIndisponivel() throws Exception {
        SombraGeocoder.presente = false;
        // When isPresent reports false, the call rejects with INDISPONIVEL before any lookup.
        assertEquals("INDISPONIVEL", endereco("{\"lat\":1,\"lon\":2}").getJSObject("error").getString("code"));
    }

    @Test
    public void falhaDoServicoRejeitaSemRede() throws Exception {
        // A null list makes the shadow call onError with erro. The plugin passes that message on
        // with code SEM_REDE, and with a null message it falls back to its own text.
        SombraGeocoder.enderecos = null;
        SombraGeocoder.erro = "timeout";
        assertEquals("{\"message\":\"timeout\",\"code\":\"SEM_REDE\"}", endereco("{\"lat\":1,\"lon\":2}").getJSObject("error").toString());
        SombraGeocoder.erro = null;
        assertEquals("Sem resposta do serviço.", endereco("{\"lat\":1,\"lon\":2}").getJSObject("error").getString("message"));
    }
}
