/*
 * Checks that MainActivity registers both plugins on its bridge. Ditado answers disponivel
 * successfully, and Geocodificador answers with its own missing-coordinates rejection, which it
 * can only give if the call reached it.
 */
package br.com.sr14.appvisita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void aPaginaAlcancaOsDoisPlugins() throws Exception {
        Ponte ponte = new Ponte();
        assertTrue(ponte.resposta(ponte.chamar("Ditado", "disponivel", "{}")).getBoolean("success"));
        assertEquals("Coordenadas ausentes.",
            ponte.resposta(ponte.chamar("Geocodificador", "endereco", "{}")).getJSObject("error").getString("message"));
    }
}
