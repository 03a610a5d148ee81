/*
 * Holds the SDK's privacy state in one process-wide instance, loaded from the "piqPrefs" shared
 * preferences the first time getInstance runs. The state is a global consent code, per-network
 * consent overrides, a CCPA flag, the user country code, a consent hash with its timestamp, a
 * last-activity time and a user identifier. Setters change only memory, so save() must be called
 * to persist them. Per-network lookups fall back to the global consent when a network has no
 * override.
 */
package com.melravo.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.melravo.sdk.common.ServerConfig;
import com.melravo.sdk.mediation.AdNetworkType;
import com.melravo.sdk.mediation.Pam;

import java.util.HashMap;
import java.util.Map;

public class ConsentStorage {
	private Context context;
	private static ConsentStorage instance;

	/**
	 * Raw consent code as stored, converted through Pam.PrivacyConsent.fromCode on read; the
	 * constructor always replaces this initial value.
	 */
	private int globalConsent = -1;
	/**
	 * Contains only networks with an explicit override; a missing key means getConsent falls back
	 * to the global value.
	 */
	private Map<AdNetworkType, Integer> consentByNetwork = new HashMap<>();
	private boolean ccpaApplies;

	private String userCountryCode;
	private String consentHash;
	private long lastActivityTime;
	private long consentTimestamp;
	private String userIdentifier;

	private ConsentStorage(Context context) {
		this.context = context;
		SharedPreferences prefs = context.getSharedPreferences("piqPrefs", Context.MODE_PRIVATE);
		userCountryCode = prefs.getString("usercc", null);
		// Missing timestamps default to the load time, so on a first run both last activity and
		// consent time read as now.
		lastActivityTime = prefs.getLong("lalt", System.currentTimeMillis());
		consentHash = prefs.getString("kpvh", "");
		consentTimestamp = prefs.getLong("kit", System.currentTimeMillis());
		userIdentifier = prefs.getString("kui", null);
		globalConsent = prefs.getInt("kgcs", Pam.PrivacyConsent.UNKNOWN.getCode());
        for (AdNetworkType networkType : AdNetworkType.values()) {
            // 99 marks "nothing saved" for this network; any other stored code becomes an override
            // under the key "kgcs_" plus the network's short id.
            int savedValue = prefs.getInt("kgcs_" + networkType.getShortId(), 99);
            if (savedValue != 99) {
                consentByNetwork.put(networkType, savedValue);
            }
        }
        ccpaApplies = prefs.getBoolean("kiuca", false);
	}

	public static ConsentStorage getInstance(Context context) {
		if (instance == null)
			instance = new ConsentStorage(context.getApplicationContext());
		return instance;
	}

	public static void init(Context context) {
		getInstance(context);
	}

	public Pam.PrivacyConsent getConsent(AdNetworkType networkType) {
        if (consentByNetwork.containsKey(networkType)) {
            return Pam.PrivacyConsent.fromCode(consentByNetwork.get(networkType));
        }
		return getGlobalConsent();
	}

	public String getUserCountryCode() {
		return userCountryCode;
	}

	/**
	 * Adds or replaces the override in memory only; nothing is written until save().
	 */
	public void setConsent(AdNetworkType networkType, Pam.PrivacyConsent privacyConsent) {
		consentByNetwork.put(networkType, privacyConsent.getCode());
	}

	public void setGlobalConsent(Pam.PrivacyConsent consent) {
		globalConsent = consent.getCode();
	}

	public void setUserCountryCode(String userCountryCode) {
		this.userCountryCode = userCountryCode;
	}

	public void setCcpaApplies(boolean ccpaApplies) {
		this.ccpaApplies = ccpaApplies;
	}

	public long getConsentTimestamp() {
		return consentTimestamp;
	}

	public void setConsentHash(String value) {
		consentHash = value;
	}

	/**
	 * In debug mode the URL comes from ServerConfig, which reads the "pam.serverUrl" system
	 * property.
	 */
	public String getServerUrl() {
		if (ServerConfig.hasDebugOverride())
			return ServerConfig.getOctopusUrl();
		return "https://config.sdk.example";
	}

	public void setUserIdentifier(String userIdentifier) {
		this.userIdentifier = userIdentifier;
	}

	public String getConsentHash() {
		return consentHash;
	}

	public Pam.PrivacyConsent getGlobalConsent() {
		return Pam.PrivacyConsent.fromCode(globalConsent);
	}

	@Nullable
	public String getUserIdentifier() {
		return userIdentifier;
	}

	public boolean isCcpaApplies() {
		return ccpaApplies;
	}

	public void save() {
		SharedPreferences preferences = context.getSharedPreferences("piqPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("usercc", userCountryCode);
		editor.putLong("lalt", lastActivityTime);
		editor.putString("kpvh", consentHash);
		editor.putLong("kit", consentTimestamp);
		editor.putString("kui", userIdentifier);
		editor.putInt("kgcs", globalConsent);
		editor.putBoolean("kiuca", ccpaApplies);
		// Only networks present in the map are written, and the map only ever gains entries, so an
		// override stays in the preferences once saved.
		for (AdNetworkType networkType : consentByNetwork.keySet()) {
		    editor.putInt("kgcs_" + networkType.getShortId(), consentByNetwork.get(networkType));
        }
		// apply() commits the edit asynchronously, so a read straight after may still see old
		// values on disk.
		editor.apply();
	}
}
