/*
 * Sends a JSON body as an HTTP POST over HttpURLConnection and parses the reply as JSON. Each call
 * opens one connection, sets ten-second connect and read timeouts, writes the UTF-8 body, treats
 * any status outside 200 to 299 as an IOException, and reads the whole reply. The connection is
 * disconnected in finally whether the call returns or throws.
 */
package v5;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The default Reporter, over HttpURLConnection.
 */
public class NetworkClient implements Reporter {

    @Override
    public JSONObject post(String url, JSONObject body, Map<String, String> headers) throws IOException, JSONException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Applied after the default Content-Type, so a caller header with that name replaces
            // it.
            headers.forEach(conn::setRequestProperty);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            int code = conn.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            // The \A delimiter makes next() return the whole stream as one token; an empty reply
            // becomes "", which JSONObject rejects with a JSONException.
            try (Scanner reply = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                return new JSONObject(reply.hasNext() ? reply.next() : "");
            }
        } finally {
            conn.disconnect();
        }
    }
}
