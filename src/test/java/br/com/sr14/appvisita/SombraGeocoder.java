/*
 * Replaces Geocoder for the tests. isPresent and the asynchronous getFromLocation answer from
 * static fields that each test sets, so the plugin's lookup completes on the calling thread with
 * either addresses or an error.
 */
package br.com.sr14.appvisita;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/*
 * Plain stand-in for the geocoding service (a server): a test shadow of Geocoder that answers the
 * addresses it is given or, when given none (null), fails with the message it is given.
 */
@Implements(Geocoder.class)
public class SombraGeocoder {

    /**
     * These values are static, so they hold for every Geocoder and last until reset.
     */
    static boolean presente = true;
    static List<Address> enderecos = new ArrayList<>();
    static String erro;

    @Implementation
    protected static boolean isPresent() {
        return presente;
    }

    @Implementation
    protected void getFromLocation(double lat, double lon, int max, Geocoder.GeocodeListener ouvinte) {
        // A null list calls onError with erro, which may itself be null. Otherwise the listener
        // gets at most max addresses; for example, with 2 stored and max 1 it gets only the first,
        // and an empty list gives an empty result.
        if (enderecos == null) ouvinte.onError(erro);
        else ouvinte.onGeocode(enderecos.subList(0, Math.min(max, enderecos.size())));
    }
}
