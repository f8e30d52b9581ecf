package ru.velsadex.utils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public final class IOUtil {

	private IOUtil() {
		// Helper class
	}

	/**
	 * A null argument is allowed, and an IOException on close is swallowed.
	 */
	public static void closeSilently(Closeable closeable) {
		if (closeable == null)
			return;
		try {
			closeable.close();
		} catch (IOException ex) {
			// nothing to do
		}
	}

	/**
	 * Deletes the given files; a null array deletes nothing.
	 */
	public static void cleanup(File[] files) {
		if (files == null)
			return;
		for (File file : files) {
			if (file != null)
				file.delete();
		}
	}
}
