/*
 * Builds test fixtures: solid-colour PNGs, EPUB zip packages, and MOBI files assembled as Palm
 * database records whose text is stored raw, PalmDOC-compressed or HUFF/CDIC-coded. Numbers are
 * written big-endian through putShort and putInt; mobi gathers the records and pdb lays them out
 * behind an offset table. reset clears static app state before each test, and waitFor lets
 * background work post back to the main looper.
 */
package com.ixvorio.epubvoicereader;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.ixvorio.epubvoicereader.db.DatabaseHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.robolectric.Shadows.shadowOf;

/** Writes the books the tests read, and resets the app's static state between tests. */
public class TestBooks {

	public static void reset() throws Exception {
		// Clears DatabaseHelper's private static singleton by reflection, so the next getInstance
		// builds a helper for the current test's application.
		Field f = DatabaseHelper.class.getDeclaredField("mInstance");
		f.setAccessible(true);
		f.set(null, null);
		GloableParams.GenerationPool = null;
	}

	/** Idles the main looper until the condition holds, as worker threads post their results. */
	public static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
		// Sixty-second deadline, polling every 20 ms.
		long end = System.currentTimeMillis() + 60000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(20);
			// Idling after each sleep runs whatever worker threads posted to the main looper,
			// which may be what makes the condition hold.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	public static byte[] png(int w, int h, int color) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// One colour over the whole bitmap, so callers tell images apart by size and colour.
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	static File write(File f, byte[] data) throws IOException {
		// Creates missing parent directories; an existing file is overwritten.
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return f;
	}

	/** An EPUB whose chapter, in chapterDir, holds the paragraphs, with an inline image after the first. */
	public static File epub(File f, String title, byte[] cover, String chapterDir, String... paragraphs) throws IOException {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < paragraphs.length; i++) {
			body.append("<p>").append(paragraphs[i]).append("</p>\n");
			// The image lives in OEBPS/Images, so a chapter in a subfolder such as "Text/" climbs
			// one level with "../", while a chapter at the package root links to "Images/pic.png"
			// directly.
			if (i == 0) body.append("<p><img src=\"" + (chapterDir.isEmpty() ? "" : "../") + "Images/pic.png\" alt=\"\"/></p>\n");
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		// Written first, the place the EPUB format gives the mimetype entry.
		entry(zip, "mimetype", "application/epub+zip".getBytes());
		// Names OEBPS/content.opf as the package document.
		entry(zip, "META-INF/container.xml", ("<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
				+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>").getBytes());
		// The title goes in unescaped, so it must not contain XML special characters.
		entry(zip, "OEBPS/content.opf", ("<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
				+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + title + "</dc:title><dc:identifier id=\"id\">t1</dc:identifier>"
				+ (cover != null ? "<meta name=\"cover\" content=\"cover\"/>" : "") + "</metadata><manifest>"
				+ "<item id=\"ch1\" href=\"" + chapterDir + "ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
				+ "<item id=\"pic\" href=\"Images/pic.png\" media-type=\"image/png\"/>"
				+ (cover != null ? "<item id=\"cover\" href=\"Images/cover.png\" media-type=\"image/png\"/>" : "")
				+ "</manifest><spine><itemref idref=\"ch1\"/></spine></package>").getBytes());
		// OEBPS/ plus chapterDir matches the manifest href, which is relative to content.opf.
		entry(zip, "OEBPS/" + chapterDir + "ch1.xhtml", ("<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>"
				+ title + "</title><style>p { margin: 0 }</style></head><body>\n" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
		// The 200 x 100 blue image every EPUB carries, referenced from the first paragraph.
		entry(zip, "OEBPS/Images/pic.png", png(200, 100, Color.BLUE));
		if (cover != null) entry(zip, "OEBPS/Images/cover.png", cover);
		zip.close();
		return write(f, bytes.toByteArray());
	}

	private static void entry(ZipOutputStream zip, String name, byte[] data) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
		zip.closeEntry();
	}

	/**
	 * A MOBI file: record 0, one text record in the given compression (1, 2 or 17480), the image
	 * records, for 17480 a HUFF and a CDIC record, and an end record. EXTH (201 cover or 202
	 * thumbnail) names the last image.
	 */
	public static File mobi(File f, String title, int compression, String html, int exthType, byte[]... images) throws IOException {
		byte[] raw = html.getBytes(StandardCharsets.UTF_8);
		byte[][] huff = null;
		byte[] text = raw;
		if (compression == 2) text = palmDoc(raw);
		if (compression == 17480) {
			huff = HuffCdic.build(html);
			text = huff[0];
		}
		byte[] name = title.getBytes(StandardCharsets.UTF_8);
		// A 248-byte area holding the MOBI header from offset 16, a 24-byte EXTH block (a 12-byte
		// header and one 12-byte entry), the title, and four trailing zero bytes; for "Thumb
		// Title" that is 248 + 24 + 11 + 4 = 287.
		byte[] rec0 = new byte[248 + 24 + name.length + 4];
		putShort(rec0, 0, compression);
		// Length of the text before any compression.
		putInt(rec0, 4, raw.length);
		putShort(rec0, 8, 1);
		putShort(rec0, 10, 4096);
		System.arraycopy("MOBI".getBytes(), 0, rec0, 16, 4);
		// 232 bytes of MOBI header from offset 16 end at 248, where the EXTH block starts.
		putInt(rec0, 20, 232);
		putInt(rec0, 24, 2);
		putInt(rec0, 28, 65001);
		// Title offset 248 + 24, directly after the EXTH block.
		putInt(rec0, 84, 272);
		putInt(rec0, 88, name.length);
		// 2 is the index of the first image in the record list built below: record 0, the text,
		// then the images.
		putInt(rec0, 108, 2);
		// HUFF and CDIC follow the images, at 2 + images.length; without them both fields stay 0.
		putInt(rec0, 112, huff != null ? 2 + images.length : 0);
		putInt(rec0, 116, huff != null ? 2 : 0);
		putInt(rec0, 128, 0x40);
		System.arraycopy("EXTH".getBytes(), 0, rec0, 248, 4);
		putInt(rec0, 252, 24);
		putInt(rec0, 256, 1);
		putInt(rec0, 260, exthType);
		putInt(rec0, 264, 12);
		// Counted from the first image: 0 with one image, 1 with two.
		putInt(rec0, 268, images.length - 1);
		System.arraycopy(name, 0, rec0, 272, name.length);
		List<byte[]> records = new java.util.ArrayList<byte[]>(java.util.Arrays.asList(rec0, text));
		records.addAll(java.util.Arrays.asList(images));
		if (huff != null) records.addAll(java.util.Arrays.asList(huff[1], huff[2]));
		records.add(new byte[4]);
		return write(f, pdb(records.toArray(new byte[0][])));
	}

	static byte[] pdb(byte[][] records) {
		// A 78-byte header, 8 bytes per record in the offset table, then 2 bytes; four records
		// start at 78 + 32 + 2 = 112.
		int start = 78 + records.length * 8 + 2;
		int size = start;
		for (byte[] r : records) size += r.length;
		byte[] out = new byte[size];
		// "BOOKMOBI" fills the type and creator fields at 60; 76 holds the record count.
		System.arraycopy("BOOKMOBI".getBytes(), 0, out, 60, 8);
		putShort(out, 76, records.length);
		int at = start;
		for (int i = 0; i < records.length; i++) {
			// Only the 4-byte offset is written; the other four bytes of each entry stay zero.
			putInt(out, 78 + i * 8, at);
			System.arraycopy(records[i], 0, out, at, records[i].length);
			at += records[i].length;
		}
		return out;
	}

	/** PalmDOC: back-references of 3 to 10 bytes where the text repeats, space pairs, literals. */
	public static byte[] palmDoc(byte[] in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int i = 0;
		// Greedy: at each position the longest match wins, then a space pair, then a literal.
		while (i < in.length) {
			int bestLen = 0, bestDist = 0;
			// Distances run from 1 to 2047, the most 11 bits hold; a match may run past i, giving
			// overlapping copies such as "ab" repeated.
			for (int d = 1; d <= Math.min(i, 2047); d++) {
				int len = 0;
				while (len < 10 && i + len < in.length && in[i + len] == in[i - d + len]) len++;
				if (len > bestLen) {
					bestLen = len;
					bestDist = d;
				}
			}
			int c = in[i] & 0xFF;
			if (bestLen >= 3) {
				// For distance 2 and length 8: 0x8000 | 0x10 | 5 = 0x8015, written as 0x80 then
				// 0x15.
				int pair = 0x8000 | (bestDist << 3) | (bestLen - 3);
				out.write(pair >> 8);
				out.write(pair & 0xFF);
				i += bestLen;
			} else if (c == ' ' && i + 1 < in.length && in[i + 1] >= 0x40 && in[i + 1] < 0x80) {
				out.write(in[i + 1] ^ 0x80);
				i += 2;
			} else if (c >= 0x09 && c < 0x80 || c == 0) {
				out.write(c);
				i++;
			} else {
				// Everything else, 0x01 to 0x08 and 0x80 up, goes as a one-byte run: the count 1,
				// then the byte.
				out.write(1);
				out.write(c);
				i++;
			}
		}
		return out.toByteArray();
	}

	static void putShort(byte[] b, int at, int v) {
		// Big-endian; only the low 16 bits of v are kept.
		b[at] = (byte) (v >> 8);
		b[at + 1] = (byte) v;
	}

	static void putInt(byte[] b, int at, int v) {
		// Unsigned shift, so putInt(b, 0, 232) writes 00 00 00 E8.
		putShort(b, at, v >>> 16);
		putShort(b, at + 2, v);
	}

	/**
	 * HUFF/CDIC coding with two code lengths: the entry 0 is the 1-bit code "1"; entries 1 to 256
	 * are 9-bit codes "0" + (256 - index). Words and spaces are entries; the first two words are
	 * also joined in an entry that is itself coded.
	 */
	static class HuffCdic {
		static byte[][] build(String html) {
			List<String> words = new java.util.ArrayList<String>();
			// Entry 0 is the space, which gets the 1-bit code.
			words.add(" ");
			String[] tokens = html.split(" ");
			// Splits on single spaces, and each distinct token takes the next index; html needs at
			// least two tokens, and every index must stay within 0 to 256 to fit a 9-bit code.
			for (String t : tokens) if (!words.contains(t)) words.add(t);
			// The joined entry comes last; the text opens with it in place of the first two tokens
			// and their space.
			words.add(tokens[0] + " " + tokens[1]);
			int joined = words.size() - 1;
			Bits text = new Bits();
			text.code(joined);
			for (int i = 2; i < tokens.length; i++) {
				// A space, code "1", goes before each later token.
				text.code(0);
				text.code(words.indexOf(tokens[i]));
			}
			// A 24-byte header, then a 256-entry table of 4-byte values at 24, then 32 min/max
			// pairs at 24 + 1024; the values at offsets 8 and 12 point at these two parts.
			byte[] huff = new byte[24 + 1024 + 256];
			System.arraycopy("HUFF".getBytes(), 0, huff, 0, 4);
			putInt(huff, 4, 24);
			putInt(huff, 8, 24);
			putInt(huff, 12, 24 + 1024);
			// A byte with its top bit set starts with the 1-bit code "1" and gets its own value;
			// every other byte starts a 9-bit code.
			for (int b = 0; b < 256; b++) putInt(huff, 24 + b * 4, b >= 0x80 ? (1 << 8) | 0x80 | 1 : 1);
			for (int len = 1; len <= 32; len++) {
				// Length 1 allows only 1; lengths 2 to 8 get a minimum above their maximum of 0,
				// so no value fits; length 9 spans 0 to 256; longer lengths get 0 for both.
				int min = len == 1 ? 1 : len < 9 ? 1 << len : 0;
				int max = len == 1 ? 1 : len == 9 ? 256 : 0;
				putInt(huff, 24 + 1024 + (len - 1) * 8, min);
				putInt(huff, 24 + 1024 + (len - 1) * 8 + 4, max);
			}
			ByteArrayOutputStream cdic = new ByteArrayOutputStream();
			ByteArrayOutputStream entries = new ByteArrayOutputStream();
			byte[] offsets = new byte[words.size() * 2];
			for (int i = 0; i < words.size(); i++) {
				// Offsets count from the start of the offset table, which the entries directly
				// follow.
				putShort(offsets, i * 2, offsets.length + entries.size());
				byte[] data;
				// 0x8000 marks literal bytes; the joined entry drops it because its data is itself
				// coded and must be expanded again.
				int flag = 0x8000;
				if (i == joined) {
					Bits coded = new Bits();
					coded.code(words.indexOf(tokens[0]));
					coded.code(0);
					coded.code(words.indexOf(tokens[1]));
					data = coded.bytes();
					flag = 0;
				} else {
					data = words.get(i).getBytes(StandardCharsets.UTF_8);
				}
				// A two-byte header of flag and data length, then the data.
				entries.write((flag | data.length) >> 8);
				entries.write(flag | data.length);
				entries.write(data, 0, data.length);
			}
			byte[] h = new byte[16];
			System.arraycopy("CDIC".getBytes(), 0, h, 0, 4);
			putInt(h, 4, 16);
			putInt(h, 8, words.size());
			// 9 matches the length of the longer codes.
			putInt(h, 12, 9);
			cdic.write(h, 0, 16);
			cdic.write(offsets, 0, offsets.length);
			byte[] e = entries.toByteArray();
			cdic.write(e, 0, e.length);
			// Coded text, HUFF record, CDIC record, in the order mobi() uses them.
			return new byte[][] { text.bytes(), huff, cdic.toByteArray() };
		}
	}

	static class Bits {
		StringBuilder bits = new StringBuilder();

		void code(int index) {
			// Index 0 is the single bit "1"; index 3 gives 256 - 3 = 253, "11111101", padded to
			// "011111101".
			if (index == 0) {
				bits.append('1');
			} else {
				String v = Integer.toBinaryString(256 - index);
				bits.append("000000000".substring(v.length())).append(v);
			}
		}

		byte[] bytes() {
			// Packed most significant bit first, with a partial last byte padded with zero bits,
			// so 10 bits take 2 bytes.
			byte[] out = new byte[(bits.length() + 7) / 8];
			for (int i = 0; i < bits.length(); i++) {
				if (bits.charAt(i) == '1') out[i / 8] |= 0x80 >> (i % 8);
			}
			return out;
		}
	}
}
