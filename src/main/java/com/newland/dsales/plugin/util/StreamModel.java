/*
 * Pairs a download stream with its Content-Length, which stays 0 when that header is absent.
 */
package com.newland.dsales.plugin.util;

import java.io.InputStream;

public class StreamModel {
	public int length;
	public InputStream in;
}
