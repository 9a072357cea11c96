/*
 * Downloads the server list over HTTP when the service is started, parses it into the shared
 * ServerLocations arrays and reports the result through a local broadcast. onStartCommand starts a
 * string GET with retries. A good body is parsed and published, and then a second GET of the same
 * URL decides which result is broadcast. The success, error and parse-failure paths each end in
 * sendFetchSuccess or sendFetchFailed. Both set ServerLocations.fetchFinished before broadcasting
 * "data_fetch_receiver" with a boolean "data_fetched" extra.
 */
package app.norneza.sharp.vpn.Api_Fetch_Service;

import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.norneza.sharp.vpn.ServerLocations;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FetchService extends JobIntentService {
    /**
     * Static so the queue outlives each service instance; it is built from the application context
     * rather than the service.
     */
    private static RequestQueue queue;

    private RequestQueue requestQueue() {
        // One queue serves every fetch, so its dispatcher threads are started only once.
        if (queue == null) {
            queue = Volley.newRequestQueue(getApplicationContext());
        }
        return queue;
    }

    /**
     * The flag is set before the broadcast, so anything that checks it after receiving the
     * broadcast sees it set; the false extra means no list was confirmed.
     */
    private final void sendFetchFailed() {
        ServerLocations.fetchFinished = true;
        Intent fetch_data_intent = new Intent("data_fetch_receiver");
        fetch_data_intent.putExtra("data_fetched", false);
        LocalBroadcastManager.getInstance(this).sendBroadcast(fetch_data_intent);
    }

    private final void requestServerJson() {
        // The parsed body is ignored; only success or error matters.
        JsonObjectRequest serverJsonRequest = new JsonObjectRequest(Request.Method.GET, "https://www.servers.example/api.php?action=get_all_servers", null, response -> {
            onJsonResponse(this, response);
        }, error -> {
            onJsonError(this, error);
        });
        requestQueue().add(serverJsonRequest);
    }

    private static final void onJsonResponse(FetchService service, JSONObject response) {
        service.sendFetchSuccess();
    }

    /**
     * A network, timeout or HTTP error here reports failure, even though the server list was
     * already published by parseServerResponse.
     */
    private static final void onJsonError(FetchService service, VolleyError error) {
        service.sendFetchFailed();
    }

    private final void fetchServerList() {
        requestServerString();
    }

    private final void requestServerString() {
        StringRequest requestServerList = new StringRequest(Request.Method.GET, "https://www.servers.example/api.php?action=get_all_servers", response -> {
            onStringResponse(FetchService.this, response);
        }, error -> {
            onStringError(FetchService.this, error);
        });
        // Volley's policy here allows two retries with the timeout growing by twice its value each
        // time: 5000 ms, then 15000 ms, then 45000 ms, so up to three attempts.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(5000, 2, 2f);
        requestServerList.setRetryPolicy(retryPolicy);
        requestQueue().add(requestServerList);
    }

    private static final void onStringResponse(FetchService service, String response) {
        service.parseServerResponse(response);
    }

    private static final void onStringError(FetchService service, VolleyError error) {
        service.sendFetchFailed();
    }

    /**
     * Expects an object with an integer status and, for status 1, a servers array whose entries
     * hold string hostname, ip and flag fields; a missing key or wrong type throws JSONException
     * and ends in failure.
     */
    private final void parseServerResponse(String input) {
        try {
            JSONObject mainObject = new JSONObject(input);
            int status = mainObject.getInt("status");
            if (status == 1) {
                JSONArray jsonArray = mainObject.getJSONArray("servers");
                // The three arrays share indexes, so entry i of each describes the same server; an
                // empty servers array publishes empty arrays.
                String[] serverNames = new String[jsonArray.length()];
                String[] serverIps = new String[jsonArray.length()];
                int[] countryImageIds = new int[jsonArray.length()];
                int length = jsonArray.length();

                for(int i = 0; i < length; ++i) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    String serverName = object.getString("hostname");
                    String serverIp = object.getString("ip");
                    String flag = object.getString("flag");
                    serverNames[i] = serverName;
                    serverIps[i] = serverIp;
                    // Resolve the flag name to a drawable resource of this package
                    countryImageIds[i] = this.getResources().getIdentifier(flag, "drawable", this.getPackageName());
                }
                // The new arrays are published only once the whole list has parsed, so a
                // JSONException partway through keeps the previous list.
                ServerLocations.serverNames = serverNames;
                ServerLocations.serverIps = serverIps;
                ServerLocations.flagIds = countryImageIds;
                // The list is already published at this point; this second request only chooses
                // which broadcast is sent.
                requestServerJson();
            } else {
                // Any status other than 1 reports failure and leaves the previous arrays
                // untouched.
                sendFetchFailed();
            }

        } catch (JSONException ex) {
            // String.valueOf turns a null message into the text "null" before logging.
            Log.d("json_exception", String.valueOf(ex.getMessage()));
            ex.printStackTrace();
            sendFetchFailed();
        }
    }



    private void startFetch() {
        fetchServerList();
    }

    /**
     * Same steps as sendFetchFailed, with the extra set to true.
     */
    private final void sendFetchSuccess() {
        ServerLocations.fetchFinished = true;
        Intent fetch_data_intent = new Intent("data_fetch_receiver");
        fetch_data_intent.putExtra("data_fetched", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(fetch_data_intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Fetching is started from onStartCommand
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command begins a new fetch, so repeated starts issue separate requests that
        // each broadcast their own result.
        startFetch();
        return super.onStartCommand(intent, flags, startId);
    }

}
