/*
 * Pairs a file name with its path; both fields are public and start as null.
 */
package com.mivetor.lead21.api.impl.read;

/**
 * A file of a book: its name and path.
 */
public class GFile {
	public String name;
	public String path;
}
