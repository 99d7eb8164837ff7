/*
 * Helpers that copy and test byte arrays and accept null.
 */
package com.brivono.fs.trframework;

import androidx.annotation.Nullable;

class ByteArrayUtils {
	@Nullable
	public static byte[] copyOfRange(@Nullable byte[] source, int start, int length) {
		// Bad input returns null instead of throwing: for a 4-byte source, start 2 and length 3
		// give 5 > 4, so the result is null.
		if (source == null || start < 0 || length < 0 || (start + length) > source.length) {
			return null;
		}
		byte[] newArray = new byte[length];
		System.arraycopy(source, start, newArray, 0, length);
		return newArray;
	}

	public static boolean isEmpty(@Nullable byte[] value) {
		return (value == null || value.length == 0);
	}

	public static boolean isNotEmpty(@Nullable byte[] value) {
		return (!isEmpty(value));
	}

	/**
	 * An empty array copies to a new empty array.
	 */
	@Nullable
	public static byte[] copy(@Nullable byte[] value) {
		byte[] newArray = null;
		if (value != null) {
			newArray = copyOfRange(value, 0, value.length);
		}
		return newArray;
	}
}
