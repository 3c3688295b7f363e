package v5;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public interface Reporter {

    /**
     * POSTs body with the given HTTP headers to url and returns the JSON reply.
     */
    JSONObject post(String url, JSONObject body, Map<String, String> headers) throws IOException, JSONException;
}
