/*
 * Network and text helpers: an HTTP GET that returns the body as a string, or null on any failure,
 * a check of the connection type against the user's Wi-Fi setting, and a partial HTML entity
 * decoder.
 */
package de.bellerio.dsbreminder.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Utils {
    public static String generateString(InputStream stream) {
        BufferedReader reader;
        try {
            // The body is read as ISO-8859-1, with the platform default charset as the fallback.
            reader = new BufferedReader(new InputStreamReader(stream, "ISO-8859-1"));
        } catch (UnsupportedEncodingException e) {
            reader = new BufferedReader(new InputStreamReader(stream));
        }
        StringBuilder builder = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                // Every line, including the last, ends with "\n", whatever line endings the source
                // used.
                builder.append(line).append("\n");
            }
            stream.close();
        } catch (Exception e1) {
            return null;
        }
        return builder.toString();
    }

    public static String getUrlData(String url) {
        String str;
        try {
            HttpGet httpGet = new HttpGet(new URI(url));
            HttpParams httpParameters = new BasicHttpParams();
            // 10 s to connect and 15 s to wait for data.
            HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
            HttpConnectionParams.setSoTimeout(httpParameters, 15000);
            HttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpResponse response = httpClient.execute(httpGet);
            // Any status other than 200 goes to the catch, so callers get null just as they do for
            // a network failure.
            if(response.getStatusLine().getStatusCode() != 200)
                throw new Exception();
            InputStream stream = response.getEntity().getContent();
            str = Utils.generateString(stream);
        } catch (Exception e) {
            e.printStackTrace();
            str = null;
        }
        return str;
    }

    public static boolean loadingAllowed(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // With no connected network the method returns true; the request itself then fails in
        // getUrlData.
        if(networkInfo == null || !networkInfo.isConnected())
            return true;
        boolean usingWifi = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Equivalent to usingWifi || !onlyWLAN. Because "onlyWLAN" defaults to true, mobile data
        // is blocked until the user turns that setting off.
        return !(!usingWifi && sp.getBoolean("onlyWLAN", true));
    }

    /**
     * Small method, that rectifies some HTML escape sequences
     *
     * @param str The current string
     * @return Modified string
     */
    static String decodeHTMLSpecialCharacters(String str) {
        // Only these seven entities are replaced. Others, such as "&amp;", stay encoded.
        str = str.replace("&Auml;", "Ä");
        str = str.replace("&Ouml;", "Ö");
        str = str.replace("&Uuml;", "Ü");
        str = str.replace("&auml;", "ä");
        str = str.replace("&ouml;", "ö");
        str = str.replace("&uuml;", "ü");
        str = str.replace("&szlig;", "ß");
        return str;
    }
}
