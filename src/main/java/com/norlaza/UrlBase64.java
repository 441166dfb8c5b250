/*
 * Converts text to and from Base64 with '-' and '_' in place of '+' and '/', no line breaks and no
 * '=' padding, so "ab" encodes to "YWI".
 */
package com.norlaza;

import java.nio.charset.StandardCharsets;

import android.util.Base64;

/**
 * URL-safe Base64 of UTF-8 text, as the Name= field of book codes carries a book name.
 */
public class UrlBase64 {
	static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

	public static String encode(String str)
	{
		return Base64.encodeToString(str.getBytes(StandardCharsets.UTF_8), FLAGS);
	}

	public static String decode(String str)
	{
		return new String(Base64.decode(str, FLAGS), StandardCharsets.UTF_8);
	}
}
