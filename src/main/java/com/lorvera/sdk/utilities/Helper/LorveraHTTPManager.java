package com.lorvera.sdk.utilities.Helper;

import android.app.Activity;

import com.lorvera.sdk.utilities.LorveraConstant;
import com.lorvera.sdk.utilities.LorveraLogController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * This class provides access to HTTP url.
 * 
 */
public class LorveraHTTPManager {

    /**
     * Activity used to run the callbacks on the UI thread.
     */
	private Activity activity;
	
    /**
     * Constructs a new HTTP manager object.
     *
     * @param activity the Activity calling the request
     */

	public LorveraHTTPManager(Activity activity) {
		// Needed so both callbacks can be posted back to the UI thread.
		this.activity = activity;
	}
	
    /**
     * Begins an HTTP request,
     * {@link #connectionSuccess(Object)} will be called with the result if the request
     * succeeds or {@link #connectionFailure()} will be called if the request fails.
     * Both {@link #connectionSuccess(Object)} and {@link #connectionFailure()} are called from the UI thread.
     *
     * @param urlPath String corresponding to the URL requested
     */
	
	public void startRequest(final String urlPath) {
		// Each call starts its own thread, so the network read never blocks the caller. Several
		// requests started together may finish in any order.
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					final String content = readUrlContent(urlPath);
					
					if (content != null) {
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								connectionSuccess(content);
							}

						});
					}
				} catch (Exception e) {
					// Any exception, including a malformed URL or a timeout, ends in
					// connectionFailure instead of connectionSuccess.
					LorveraLogController.error("[LorveraHTTPManager] Error",e);
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							connectionFailure();
						}

					});
				}
			}
		};
		thread.start();
	}
	
    /**
     * Creates and reads URL connection. Lines separated by
     * newline chars as returned for the single "content" string.
     *
     * @param urlPath String corresponding to the URL requested
     * @return String of content, empty if no content was read
     */
	private String readUrlContent(String urlPath) throws Exception {
		// A set server URL takes the place of the request's own scheme and host.
		if (LorveraConstant.serverUrl != null)
			urlPath = LorveraConstant.serverUrl + urlPath.replaceFirst("^[A-Za-z]+://[^/?#]*", "");
		URL url = new URL(urlPath);
		HttpURLConnection urlConnection = (HttpURLConnection) url
				.openConnection();
		// Waits up to 30 s to connect and up to 10 s between reads. Exceeding either limit throws
		// and leads to connectionFailure.
		urlConnection.setReadTimeout(10000);
		urlConnection.setConnectTimeout(30000);
		urlConnection.setRequestMethod("GET");
		BufferedReader reader=null;
		String content="";
		try {
			urlConnection.connect();
		
			reader=new BufferedReader(new InputStreamReader(urlConnection.getInputStream(),"UTF-8"));
			String line="";
			while ((line=reader.readLine())!=null){
				// readLine strips line terminators, so every line gets "\n" back. "\r\n" endings
				// become "\n", any non-empty body ends in a newline, and an empty body gives "".
				content+=line+"\n";
			}
		} finally {
			// Closed and disconnected also when connecting or reading throws.
			if (reader!=null) reader.close();
			urlConnection.disconnect();
		}
		return content;
	}

    /**
     * Begins an HTTP request,
     * {@link #connectionSuccess(Object)} will be called with the result if the request
     * succeeds or {@link #connectionFailure()} will be called if the request fails.
     * Both {@link #connectionSuccess(Object)} and {@link #connectionFailure()} are called from the UI thread.
     *
     * @param urlPath String corresponding to the URL requested
     */
    public void startJSONRequest(final String urlPath) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // The body is parsed as a JSON object below. Text that is not a JSON object
                    // throws and is reported through connectionFailure.
                    String content = readUrlContent(urlPath);

                    if (content != null) {
                    	
                    	// read content
                    	
                    	final JSONObject json = new JSONObject(content);
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                            	connectionSuccess(json);
                            }

                        });
                    }
                } catch (Exception e) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            connectionFailure();
                        }

                    });
                }
            }
        };
        thread.start();
    }
	
    /**
     * Empty hooks meant to be overridden. They run on the UI thread, so they may touch views but
     * must not block.
     */
    public void connectionSuccess(Object returnObj) {};
    public void connectionFailure() {}

}
