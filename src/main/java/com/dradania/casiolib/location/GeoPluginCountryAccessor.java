/*
 * Looks up the device's country through the geoPlugin web service and turns the returned country
 * code into a CountryJudgmentServer.CountryType. The two public entry points differ only in the
 * URL they build: the plain endpoint with no parameters, or the location endpoint with latitude,
 * longitude and JSON format as query parameters. Both then share one private GET helper that reads
 * the body and hands it to the parser. A connection error, a non-200 status or a parse error all
 * end in UNKNOWN. Calls block on the network up to the connect and read timeouts.
 */
package com.dradania.casiolib.location;

import android.net.Uri;

import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.ServerUtil;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoPluginCountryAccessor {

    /**
     * Five seconds in milliseconds (5000), applied separately to connect and read, so one request
     * can wait about ten seconds in total before failing.
     */
    private static final int TIMEOUT = (int) TimeUnit.SECONDS.toMillis(5);

    private static final String GEO_PLUGIN_URL = "http://www.geoplugin.net/json.gp";
    private static final String GEO_PLUGIN_URL_WITH_LOCATION = "http://www.geoplugin.net/extras/location.gp";
    private static final String GEO_PLUGIN_URL_PARAM_LATITUDE = "lat";
    private static final String GEO_PLUGIN_URL_PARAM_LONGITUDE = "long";
    private static final String GEO_PLUGIN_URL_PARAM_FORMAT = "format";
    private static final String GEO_PLUGIN_URL_PARAM_FORMAT_JSON = "json";

    private static final String KEY_GEO_PLUGIN_COUNTRY_CODE = "geoplugin_countryCode";

    private static final String ENCODE_CHARSET = "UTF-8";

    private GeoPluginCountryAccessor() {
    }

    public static CountryJudgmentServer.CountryType requestCountry() {
        try {
            return requestCountry(new URL(GEO_PLUGIN_URL));
        } catch (Exception e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
            return CountryJudgmentServer.CountryType.UNKNOWN;
        }
    }

    public static CountryJudgmentServer.CountryType requestCountry(final double latitude,
                                                                   final double longitude) {
        // The builder has no scheme or host, so toString yields only the query, such as
        // "?lat=35.0&long=139.0&format=json", which is appended directly to the location endpoint.
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.appendQueryParameter(GEO_PLUGIN_URL_PARAM_LATITUDE, String.valueOf(latitude));
        uriBuilder.appendQueryParameter(GEO_PLUGIN_URL_PARAM_LONGITUDE, String.valueOf(longitude));
        uriBuilder.appendQueryParameter(GEO_PLUGIN_URL_PARAM_FORMAT, GEO_PLUGIN_URL_PARAM_FORMAT_JSON);

        try {
            // This catch only covers building the URL; the helper catches its own network and
            // parse errors.
            return requestCountry(new URL(GEO_PLUGIN_URL_WITH_LOCATION + uriBuilder.toString()));
        } catch (Exception e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
            return CountryJudgmentServer.CountryType.UNKNOWN;
        }
    }

    private static CountryJudgmentServer.CountryType requestCountry(final URL url) {
        Log.d(Log.Tag.OTHER, "GeoPluginCountryAccessor requestCountry url: " + url);
        CountryJudgmentServer.CountryType countryType = CountryJudgmentServer.CountryType.UNKNOWN;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.connect();

            int responseCode = connection.getResponseCode();
            // getInputStream throws for error statuses such as 404, which skips the status check
            // and leaves UNKNOWN.
            String responseData = ServerUtil.convertToString(connection.getInputStream());
            Log.d(Log.Tag.OTHER, "GeoPluginCountryAccessor requestCountry HttpStatusCode: " + responseCode);
            Log.d(Log.Tag.OTHER, "GeoPluginCountryAccessor requestCountry ResponseData: " + responseData);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                countryType = parseResponse(responseData);
            }
        } catch (Exception e) {
            Log.d(Log.Tag.OTHER, "catch:" + e.getMessage());
        } finally {
            if (connection != null) {
                // Disconnecting in finally releases the connection whether the request succeeded
                // or threw.
                connection.disconnect();
            }
        }

        return countryType;
    }

    private static CountryJudgmentServer.CountryType parseResponse(String response)
            throws UnsupportedEncodingException, JSONException {
        JSONObject jsonObject = new JSONObject(response);
        // getString throws JSONException when the key is absent, which the caller's catch turns
        // into UNKNOWN; the value is URL-decoded as UTF-8 before matching.
        String countryCode = URLDecoder.decode(jsonObject.getString(KEY_GEO_PLUGIN_COUNTRY_CODE), ENCODE_CHARSET);
        // OTH is passed as the fallback argument, separate from the UNKNOWN that failed requests
        // return.
        CountryJudgmentServer.CountryType countryType = CountryJudgmentServer.CountryType.getCountryTypeFromCountryCode(countryCode, CountryJudgmentServer.CountryType.OTH);
        Log.d(Log.Tag.OTHER, "GeoPluginCountryAccessor parseResponse countryCode=" + countryCode + ", ret=" + countryType);
        return countryType;
    }

}
