package com.ixvorio.epubvoicereader;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
