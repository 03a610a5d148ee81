/*
 * Provides file helpers over java.io: path joining, existence checks, wrappers for delete, rename
 * and mkdir, and whole-file or whole-stream reads decoded as UTF-8. readFile sizes its buffer to
 * the file length and throws IOException on an empty file, so callers can treat an empty file like
 * a missing one. writeFile replaces the file's contents and closes the writer even when writing
 * fails.
 */
package com.melravo.sdk.common;

import androidx.annotation.Nullable;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

public class FileUtils {
	/**
	 * Leaves one separator at the join when each side has at most one: "/data" + "/x" and "/data/"
	 * + "x" both give "/data/x". Only one leading separator is stripped from relative.
	 */
	public static String joinPath(String absolute, String relative)  {
		StringBuilder path = new StringBuilder(absolute);
		if (!absolute.endsWith(File.separator)) {
			path.append(File.separator);
		}
		if (relative.startsWith(File.separator)) {
			relative = relative.substring(1);
		}
		path.append(relative);
		return path.toString();
	}

	public static boolean exists(String localPath) {
		return new File(localPath).exists();
	}

	public static String readFile(String localPath) throws IOException {
		return readFileWithBuffer(localPath, null);
	}

	public static void renameFile(File fromFile, File toFile) throws IOException {
		// File.renameTo signals failure by returning false, which is turned into an IOException
		// naming both paths.
		if (!fromFile.renameTo(toFile)) {
			throw new IOException("Rename: " + fromFile.getAbsolutePath()
					+ " to: " + toFile.getAbsolutePath() + " failed.");
		}
	}

	/**
	 * Each path is attempted in turn; deleteFile returns false rather than throwing, so a failed
	 * delete here goes unreported.
	 */
	public static void deleteFiles(String... localPaths) throws IOException {
		for (String filePath : localPaths) {
			deleteFile(filePath);
		}
	}

	public static boolean deleteFile(String filePath) {
		if (filePath == null) {
			return false;
		}

		// Gracefully ignore files that doesn't exist or are directories
		File f = new File(filePath);
		if (!f.exists() || !f.isFile())
			return false;

		return f.delete();
	}

	public static boolean createDirectory(String path, boolean recursive) {
		File f = new File(path);
		// mkdirs also creates missing parents; both calls return false when the directory already
		// exists.
		return recursive ? f.mkdirs() : f.mkdir();
	}

	public static byte[] readStream(InputStream in, byte[] buffer) throws IOException {
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			int count;
			// The buffer must be non-empty, because a zero-length read returns 0 instead of -1 and
			// the loop would not end.
			while ((count = in.read(buffer, 0, buffer.length)) != -1)
				baos.write(buffer, 0, count);
			baos.flush();
			return baos.toByteArray();
		} finally {
			if (baos != null)
				baos.close();
		}
	}

	public static String readStreamAsString(InputStream in, byte[] buffer) throws IOException {
		return new String(readStream(in, buffer), "UTF-8");
	}

	public static void writeFile(String localPath, String content) throws IOException {
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(localPath), "UTF-8"));
		try {
			writer.write(content);
		} finally {
			writer.close();
		}
	}

	public static String readFileWithBuffer(String localPath, @Nullable byte[] buffer) throws IOException {
		File file = new File(localPath);
		FileInputStream is = null;
		try {
			is = new FileInputStream(file);
			if (buffer == null) {
				// The buffer matches the file length so one read normally fills it, and the loop
				// still copes with partial reads.
				int size = (int) is.getChannel().size();
				if (size == 0)
					throw new IOException("Zero size file: " + file.getAbsolutePath());
				buffer = new byte[size];
			}
			return readStreamAsString(is, buffer);
		} finally {
			if (is != null)
				is.close();
		}
	}
}
