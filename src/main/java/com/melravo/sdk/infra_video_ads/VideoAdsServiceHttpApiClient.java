/*
 * Wraps the ad service's REST endpoints under public/v1/ as blocking HttpURLConnection calls.
 * Every endpoint method builds a relative path and goes through sendRequest. sendRequest sends the
 * session token as a header, compares the status with the one the endpoint expects and returns the
 * body text. A status mismatch, an I/O failure or unreadable JSON becomes a VideoAdsException
 * carrying the HTTP status, or -1 when there is none.
 */
package com.melravo.sdk.infra_video_ads;

import com.melravo.sdk.common.DiagnosticsLog;
import com.melravo.sdk.common.FileUtils;
import com.melravo.sdk.common.HandledExceptionKeys;
import com.melravo.sdk.common.Logger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

class VideoAdsServiceHttpApiClient {
    private String baseUrl;
    private String apiPath = "public/v1/";

    private enum Method {
        GET,
        POST
    }

    VideoAdsServiceHttpApiClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Opens a new connection per call and disconnects it in finally. Returns the body text when
     * the status equals expectedCode, otherwise throws.
     */
    private String sendRequest(String token, String pathAfterVersion, Method method, int expectedCode) {
        String separator = "";
        // Adds a slash only when needed, so a baseUrl of host or host/ both yield host/public/v1/
        // before the path.
        if (!baseUrl.endsWith("/")) {
            separator = "/";
        }

        String requestUrlStr = baseUrl + separator + apiPath + pathAfterVersion;
        Logger.logEnter(requestUrlStr);
        HttpURLConnection urlConnection = null;
        String responseString = "";
        int response = -1;
        BufferedInputStream responseStream;

        try {
            URL requestUrl = new URL(requestUrlStr);
            urlConnection = (HttpURLConnection) requestUrl.openConnection();
            urlConnection.setConnectTimeout(60000);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            // The session token travels as a sessionToken header, not in the URL.
            urlConnection.setRequestProperty("sessionToken", token);
            if (method == Method.POST) {
                // setDoOutput(true) alone makes only Android's HttpURLConnection send a POST, so
                // the method is set too. No body is written.
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
            }
            response = urlConnection.getResponseCode();
            Logger.debug("RESPONSE: " + response + " REQUEST: " + requestUrlStr);

            // For any status other than 200 the body is read from the error stream. A 2xx answer
            // such as the expected 204 has none, so nothing is read.
            InputStream bodyStream = (response != 200) ? urlConnection.getErrorStream() : urlConnection.getInputStream();
            responseStream = new BufferedInputStream(bodyStream);
            byte[] readBuffer = new byte[1024];
            responseString = bodyStream == null ? "" : FileUtils.readStreamAsString(responseStream, readBuffer);
            responseStream.close();
            // A mismatch is logged to diagnostics with the path and the raw body. It is then
            // thrown with the server's JSON message field when that parses, or otherwise with the
            // body stripped of double quotes. For example, a 400 whose body has message bad throws
            // status 400 with message bad.
            if (response != expectedCode) {
                String msg = String.format(Locale.ENGLISH, "UNEXPECTED IVAS RESPONSE|%s|%s", pathAfterVersion, responseString);
                DiagnosticsLog.getInstance().logException(HandledExceptionKeys.IVAS_ILLEGAL_STATE, new IllegalStateException(msg));
                String exceptionMessage;
                try {
                    JSONObject responseJson = new JSONObject(responseString);
                    exceptionMessage = responseJson.getString("message");
                } catch (Throwable parseError) {
                    exceptionMessage = "could not parse IVAS response: " + responseString.replaceAll("\"", "");
                }
                throw new VideoAdsException(response, exceptionMessage);
            }
        } catch (IOException err) {
            // Connection and read failures carry status -1 and the exception's class name plus its
            // message.
            String exceptionMessage = err.getClass().getSimpleName() + ": " + err.getMessage();
            throw new VideoAdsException(-1, exceptionMessage);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return responseString;
    }

    /**
     * Returns the named string field; malformed JSON and a missing field both throw with status -1
     * and the whole body.
     */
    private String extractJsonField(String name, String json) {
        String result;
        try {
            JSONObject responseJson = new JSONObject(json);
            result = responseJson.getString(name);

        } catch (JSONException err) {
            throw new VideoAdsException(-1, "Invalid response: " + json);
        }
        return result;
    }

    String getPlacements(String token, String[] types) {
        StringBuilder typesFilters = new StringBuilder();
        for (final String type : types) {
            try {
                // Each type is URL-encoded and appended as a repeated types parameter. Types video
                // and reward give placements?&types=video&types=reward, and an empty array gives
                // placements?.
                typesFilters.append("&types=").append(URLEncoder.encode(type, "UTF-8"));
            } catch (UnsupportedEncodingException err) {
                throw new VideoAdsException(-1, err.getMessage());
            }
        }
        String url = "placements?" + typesFilters;
        return sendRequest(token, url, Method.GET, 200);
    }

    void cancelView(String token, String viewToken) {
        // The three end reports share one shape: a POST to views/<viewToken>/<action> that expects
        // 204 with no body.
        sendRequest(token, "views/" + viewToken + "/cancel", Method.POST, 204);
    }

    void completeView(String token, String viewToken) {
        sendRequest(token, "views/" + viewToken + "/complete", Method.POST, 204);
    }

    void reportViewError(String token, String viewToken) {
        sendRequest(token, "views/" + viewToken + "/error", Method.POST, 204);
    }

    String createView(String token, String placementId) {
        String viewToken;
        try {
            // The placement id is URL-encoded into the path. The reply must be 200 with a JSON
            // viewToken field, which becomes the key for the end reports.
            String path = "placements/" + URLEncoder.encode(placementId, "UTF-8") + "/view";
            String json = sendRequest(token, path, Method.POST, 200);
            viewToken = extractJsonField("viewToken", json);
        } catch (UnsupportedEncodingException err) {
            throw new VideoAdsException(-1, err.getMessage());
        }
        return viewToken;
    }
}
