/*
 * Checks CountryJudgmentServer against a local GeoPlugin server that answers from a regions CSV on
 * port 80. Before any lookup, every registered network callback is told that a network is
 * available, so the library sees a connection. The GeoPlugin web API flag is static, so it is set
 * for the test and reset to none in finally. getCountryTypeTest with true adds JP/KR judgment.
 */
package com.dradania.casiolib.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.content.Context;

import com.dradania.casiolib.LibService;
import com.dradania.casiolib.location.CountryJudgmentServer.CountryType;

import localserver.GeoPluginServer;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

/** Country judgment from coordinates: the TzLib stand-in first, then the China box and GeoPlugin (local stand-in). */
@RunWith(RobolectricTestRunner.class)
public class CountryJudgmentTest {

    @Test
    public void coordinatesAreJudgedCnTwKrOth() throws Exception {
        LibService lib = new LibService();
        ConnectivityManager cm = (ConnectivityManager) lib.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any network object will do; only the onAvailable call matters.
        Network network = ShadowNetwork.newInstance(1);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(network);
        }
        GeoPluginServer geoPlugin = new GeoPluginServer(Files.readAllLines(Paths.get("stubs/localserver/geoplugin-regions.csv")), 80);
        try {
            CountryJudgmentServer.setWebAPIFlags(CountryJudgmentServer.WEB_API_GEO_PLUGIN);
            assertEquals(CountryType.CN, CountryJudgmentServer.getCountryType(lib.service, 39.9, 116.4));
            assertEquals(CountryType.TW, CountryJudgmentServer.getCountryType(lib.service, 25.03, 121.56));
            // Without JP/KR judgment, Seoul's coordinates fall outside CN and TW and give OTH.
            assertEquals(CountryType.OTH, CountryJudgmentServer.getCountryType(lib.service, 37.57, 126.98));
            // With JP/KR judgment, TzLib leaves JP/KR open: inside the China box GeoPlugin tells, outside it is OTH.
            assertEquals(CountryType.KR, CountryJudgmentServer.getCountryTypeTest(lib.service, 37.57, 126.98, true));
            assertEquals(CountryType.OTH, CountryJudgmentServer.getCountryTypeTest(lib.service, 35.68, 139.69, true));
            // Closing the server makes the next lookup take the path where GeoPlugin cannot be
            // reached.
            geoPlugin.close();
            // GeoPlugin unreachable: the OS time zone (UTC here) decides.
            assertEquals(CountryType.OTH, CountryJudgmentServer.getCountryTypeTest(lib.service, 37.57, 126.98, true));
        } finally {
            CountryJudgmentServer.setWebAPIFlags(CountryJudgmentServer.WEB_API_NONE);
            geoPlugin.close();
        }
    }
}
