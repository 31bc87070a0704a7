/*
 * Shared constants: a request code for importing local books, the three stages of a book's
 * generation flag, and a static list field.
 */
package com.ixvorio.epubvoicereader;

import java.util.List;

public class GloableParams {
	
	public static final int CONST_REQUESTCODE_LOCAL_BOOKIMPORT = 1;
	public static final int CONST_BOOK_GENERATE_FLAG_INIT = 0;
	public static final int CONST_BOOK_GENERATE_FLAG_READING = 1;
	public static final int CONST_BOOK_GENERATE_FLAG_COMPLETED = 2;
	
	public static List<String> GenerationPool;
}
