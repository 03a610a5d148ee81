/*
 * Persists an ETag and an expiry time in epoch milliseconds as one "etag,expiry" text file whose
 * path is the cache key. load() resets to no ETag and expiry 0, which counts as expired, when the
 * file is missing, empty or malformed, and it deletes malformed files. save() writes the current
 * pair.
 */
package com.melravo.sdk.common;

import java.io.IOException;
import java.util.Locale;

public class CacheInfo {
	private String etag;
	private long expirationTime;
	private String cacheKey;

	public CacheInfo(String cacheKey) {
		this.cacheKey = cacheKey;
	}

	public void delete() {
		FileUtils.deleteFile(cacheKey);
	}

	public void setExpirationTime(long expirationTime) {
		this.expirationTime = expirationTime;
	}

	public void setEtag(String etag) {
		this.etag = etag;
	}

	public String getEtag() {
		return etag;
	}

	public long getExpirationTime() {
		return expirationTime;
	}

	public boolean hasEtag() {
		return etag != null;
	}

	/**
	 * After a failed load the expiry is 0, so this always reports true.
	 */
	public boolean isExpired() {
		return expirationTime < System.currentTimeMillis();
	}

	public void load() {
		String content;
		try {
			content = FileUtils.readFile(cacheKey);
		} catch (IOException e) {
			etag = null;
			expirationTime = 0;
			return;
		}
		// An ETag containing a comma splits into more than two fields and is treated as corrupt.
		String[] fields = content.split(",");
		if (fields.length != 2) {
			delete();
			etag = null;
			expirationTime = 0;
			return;
		}
		etag = fields[0];
		// save() formats a null ETag as the text "null", so that text is mapped back to null here.
		if (etag.equals("null"))
			etag = null;
		try {
			expirationTime = Long.valueOf(fields[1]);
		} catch (NumberFormatException ex) {
			Logger.error("Got invalid expiration time: " + fields[1]);
			expirationTime = 0;
			delete();
		}
	}

	public void save() throws IOException {
		String content = String.format(Locale.ENGLISH, "%s,%d", etag, expirationTime);
		FileUtils.writeFile(cacheKey, content);
	}

	@Override
	public String toString() {
		return "CacheInfo{etag='" + etag + '\'' +
			", expirationTs=" + expirationTime +
			'}';
	}
}
