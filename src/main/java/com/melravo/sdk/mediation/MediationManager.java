/*
 * Loads the app's mediation instructions and caches the response body in the app's files
 * directory, with a CacheInfo file beside it holding the etag and expiry. getInstructions answers
 * from memory and otherwise calls loadInstructions. loadInstructions serves the disk copy until it
 * expires; after that it fetches from the config server and revalidates with If-None-Match. Each
 * fetch also stores the user's country in ConsentStorage and sets the next expiry from
 * Cache-Control max-age. initialize must run before any load, because the files directory and the
 * server URL come from the stored context.
 */
package com.melravo.sdk.mediation;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.melravo.http.HttpResponse;
import com.melravo.http.HttpService;
import com.melravo.http.HttpServiceBuilder;
import com.melravo.sdk.BuildInfo;
import com.melravo.sdk.ConsentStorage;
import com.melravo.sdk.common.CacheInfo;
import com.melravo.sdk.common.FileUtils;
import com.melravo.sdk.common.Logger;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the app's mediation instructions from the config server and keeps the last good body
 * on disk, beside a CacheInfo with its etag and expiry.
 */
class MediationManager {
    private static final MediationManager instance = new MediationManager();
    /**
     * Captures the seconds of a max-age directive; for example, "public, max-age=300" yields 300.
     */
    private static final Pattern MAX_AGE = Pattern.compile("max-age=(\\d+)");
    private Context context;
    private HttpService httpService;
    private MediationInstructions instructions;

    static MediationManager getInstance() {
        return instance;
    }

    void initialize(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The instructions already loaded, else loads them.
     */
    synchronized MediationInstructions getInstructions() throws IOException, InstructionsSyntaxException {
        // Shares the instance lock with loadInstructions, so a caller that waits behind a first
        // load gets its result instead of loading again.
        return instructions != null ? instructions : loadInstructions();
    }

    /**
     * Answers from the kept copy while it has not expired, unless debug reload is on. Otherwise
     * asks the server, with If-None-Match when an etag is kept, and answers the kept copy on 304.
     */
    synchronized MediationInstructions loadInstructions() throws IOException, InstructionsSyntaxException {
        // Names the files after the app id. pam_mi_<id>.json holds the body and pam_mi_<id>.cache
        // holds its CacheInfo.
        String path = FileUtils.joinPath(context.getFilesDir().getAbsolutePath(), "pam_mi_" + Pam.getAppId());
        String bodyPath = path + ".json";
        CacheInfo cacheInfo = new CacheInfo(path + ".cache");
        cacheInfo.load();
        boolean cached = FileUtils.exists(bodyPath);
        if (cached && !cacheInfo.isExpired() && !Pam.isDebugReloadMediationInstructions()) {
            // An in-memory copy is reused without rereading the file, on the assumption that it
            // still matches the file on disk.
            if (instructions == null) {
                instructions = parse(FileUtils.readFile(bodyPath));
            }
            return instructions;
        }

        String url = ConfigProvider.getInstance().getServerUrl(context) + "/v1/instructions/" + Pam.getAppId();
        // A conditional GET is only sent when there is a body file to fall back on. A kept etag
        // without the file still sends a plain GET.
        boolean conditional = cached && cacheInfo.hasEtag();
        HttpResponse response = getHttpService().getResponse(url, "GET",
                conditional ? new String[]{"If-None-Match"} : new String[0],
                conditional ? new String[]{cacheInfo.getEtag()} : new String[0],
                0, null, null, null);
        try {
            int status = response.getStatusCode();
            Logger.debug("GET " + url + ": " + status);
            // Checking cached again means a 304 is answered only from a file this call saw exist.
            // Any other 304 falls through to the IOException.
            if (status == 304 && cached) {
                instructions = parse(FileUtils.readFile(bodyPath));
            } else if (status == 200) {
                String body = response.readContentAsString();
                // The body is parsed before it is written. A body that fails to parse throws
                // InstructionsSyntaxException and leaves the previous file and CacheInfo
                // untouched.
                instructions = parse(body);
                FileUtils.writeFile(bodyPath, body);
                // getHeader gives null when the 200 has no ETag. On a 304 the stored etag is not
                // touched.
                cacheInfo.setEtag(getHeader(response, "ETag"));
            } else {
                throw new IOException("Unexpected status " + status + " for " + url);
            }
            // The server tells the user's country, which rules may match on.
            String country = getHeader(response, "X-Country");
            if (country != null) {
                ConsentStorage.getInstance(context).setUserCountryCode(country);
                ConsentStorage.getInstance(context).save();
            }
            String cacheControl = getHeader(response, "Cache-Control");
            Matcher maxAge = MAX_AGE.matcher(cacheControl == null ? "" : cacheControl);
            // The expiry is now plus max-age in milliseconds; for example, max-age=600 at time t
            // gives t+600000. With no Cache-Control header or no max-age, it is the current time.
            cacheInfo.setExpirationTime(System.currentTimeMillis() + (maxAge.find() ? Long.parseLong(maxAge.group(1)) * 1000 : 0));
            cacheInfo.save();
            return instructions;
        } finally {
            // Closes the response on every path, including a parse failure and an unexpected
            // status.
            response.close();
        }
    }

    private static MediationInstructions parse(String body) throws InstructionsSyntaxException {
        try {
            MediationInstructions parsed = new Gson().fromJson(body, MediationInstructions.class);
            if (parsed == null) {
                throw new JsonParseException("no instructions");
            }
            return parsed;
        } catch (JsonParseException e) {
            throw new InstructionsSyntaxException(body, e);
        }
    }

    /**
     * Finds the first header with this name, ignoring case. The value is read at the same index as
     * the key, so the key and value arrays must line up.
     */
    private static String getHeader(HttpResponse response, String name) {
        String[] keys = response.getHeaderKeys();
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].equalsIgnoreCase(name)) {
                return response.getHeaderValues()[i];
            }
        }
        return null;
    }

    private HttpService getHttpService() throws IOException {
        if (httpService == null) {
            httpService = createHttpService();
        }
        return httpService;
    }

    /**
     * The SDK's client for its servers, built once per user.
     */
    static HttpService createHttpService() throws IOException {
        try {
            return HttpServiceBuilder.build(false, false, true, "PamSDK/" + BuildInfo.getVersionName(),
                    30000, null, 0, true, true, new String[0], new String[0]);
        } catch (Exception e) {
            // Any builder failure, checked or not, reaches callers as an IOException, the same
            // type as a failed request.
            throw new IOException(e);
        }
    }
}
