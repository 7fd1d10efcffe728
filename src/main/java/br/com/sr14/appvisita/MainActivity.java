package br.com.sr14.appvisita;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * The two plugins registered here are exposed to JS as Ditado and Geocodificador.
 */
public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Registra os plugins nativos antes do bridge subir.
    registerPlugin(DitadoPlugin.class);
    registerPlugin(GeocodificadorPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
