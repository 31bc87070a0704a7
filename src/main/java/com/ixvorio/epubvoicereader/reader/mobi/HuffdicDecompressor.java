/*
 * Decodes HUFF/CDIC-compressed MOBI text records. The first decompress call reads the file's
 * record table and builds the code tables and dictionary, and later calls reuse them. unpack reads
 * a record as a bit stream, maps each code to a dictionary index and appends that entry's bytes.
 * Entries that are themselves coded are unpacked recursively on first use, and the result is
 * stored back with its flag set, so each entry is decoded once.
 */
package com.ixvorio.epubvoicereader.reader.mobi;

import java.io.ByteArrayOutputStream;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * HUFF/CDIC (compression 17480): each code of a text record names a dictionary entry. The tables
 * come from the HUFF record and the entries from the CDIC records that follow it; both are read
 * from the file on first use.
 */
public class HuffdicDecompressor implements Decompressor {
    private int[] dict1; // indexed by a code's top byte: length, terminal flag, max code
    /**
     * Indexed by code length from 1 to 32, with index 0 unused; both bounds are left-aligned in 32
     * bits so they compare directly with a 32-bit slice of input.
     */
    private long[] mincode = new long[33];
    private long[] maxcode = new long[33];
    /**
     * Filled in CDIC order, so a code's index is its position across all CDIC records together.
     */
    private List<byte[]> dictionary;
    private List<Boolean> unpacked;

    public byte[] decompress(MappedByteBuffer m_mbBuf,int offset,int length)
    {
        // A null dictionary means the tables are not loaded yet; the buffer given on the first
        // call must map the whole file.
        if (dictionary == null) {
            loadTables(m_mbBuf);
        }
        byte[] data = new byte[length];
        m_mbBuf.position(offset);
        m_mbBuf.get(data);
        return unpack(data);
    }

    private void loadTables(MappedByteBuffer buf) {
        // The record count sits at 0x4c of the file header, and each 8-byte entry from 0x4e begins
        // with that record's offset.
        int numRecords = buf.getShort(0x4c) & 0xFFFF;
        int[] offsets = new int[numRecords];
        for (int i = 0; i < numRecords; i++) {
            offsets[i] = buf.getInt(0x4e + i * 8);
        }
        // record 0's MOBI header: the first HUFF/CDIC record and their count
        int huffIndex = buf.getInt(offsets[0] + 112);
        int huffCount = buf.getInt(offsets[0] + 116);

        int huff = offsets[huffIndex];
        int table1 = huff + buf.getInt(huff + 8);
        int table2 = huff + buf.getInt(huff + 12);
        dict1 = new int[256];
        for (int i = 0; i < 256; i++) {
            dict1[i] = buf.getInt(table1 + i * 4);
        }
        for (int len = 1; len <= 32; len++) {
            long min = buf.getInt(table2 + (len - 1) * 8) & 0xFFFFFFFFL;
            long max = buf.getInt(table2 + (len - 1) * 8 + 4) & 0xFFFFFFFFL;
            // For length 3, min 5 becomes 5 << 29, and max 6 becomes (7 << 29) - 1, the largest
            // 32-bit value whose top three bits are 110.
            mincode[len] = min << (32 - len);
            maxcode[len] = ((max + 1) << (32 - len)) - 1;
        }

        dictionary = new ArrayList<byte[]>();
        unpacked = new ArrayList<Boolean>();
        for (int r = huffIndex + 1; r < huffIndex + huffCount; r++) {
            int cdic = offsets[r];
            int headerLength = buf.getInt(cdic + 4);
            int total = buf.getInt(cdic + 8);
            int bits = buf.getInt(cdic + 12);
            // A CDIC record holds at most 2^bits entries, and the last one holds only what remains
            // of total.
            int count = Math.min(1 << bits, total - dictionary.size());
            int base = cdic + headerLength;
            for (int i = 0; i < count; i++) {
                // A table of 16-bit offsets relative to the end of the header locates each entry;
                // each entry starts with a 16-bit word whose low 15 bits give its length.
                int entry = base + (buf.getShort(base + i * 2) & 0xFFFF);
                int word = buf.getShort(entry) & 0xFFFF;
                byte[] bytes = new byte[word & 0x7FFF];
                buf.position(entry + 2);
                buf.get(bytes);
                dictionary.add(bytes);
                // 0x8000: plain text; otherwise the bytes are themselves coded
                unpacked.add((word & 0x8000) != 0);
            }
        }
    }

    private byte[] unpack(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // bitsLeft counts only real input bits; the 8 zero bytes of padding let window read 8
        // bytes near the end.
        long bitsLeft = data.length * 8L;
        byte[] padded = Arrays.copyOf(data, data.length + 8);
        int pos = 0;
        long x = window(padded, pos);
        // n counts the window's bits below the current code; at zero or less the window moves 4
        // bytes on and n gains 32.
        int n = 32;
        while (true) {
            if (n <= 0) {
                pos += 4;
                x = window(padded, pos);
                n += 32;
            }
            // The next 32 input bits, aligned so the code starts at the top bit.
            long code = (x >>> n) & 0xFFFFFFFFL;
            int entry = dict1[(int) (code >>> 24)];
            int codelen = entry & 0x1F;
            long max = ((((entry >>> 8) & 0xFFFFFFL) + 1) << (32 - codelen)) - 1;
            // Without the 0x80 flag the top byte does not settle the length, so the length grows
            // until the code reaches that length's mincode.
            if ((entry & 0x80) == 0) {
                while (code < mincode[codelen]) {
                    codelen++;
                }
                max = maxcode[codelen];
            }
            n -= codelen;
            bitsLeft -= codelen;
            // The loop ends once a code would need more bits than the record holds, so padding
            // bits are never decoded.
            if (bitsLeft < 0) {
                break;
            }
            // Indices count down from max: the code equal to max is entry 0, the code one below it
            // is entry 1.
            int r = (int) ((max - code) >>> (32 - codelen));
            if (!unpacked.get(r)) {
                dictionary.set(r, unpack(dictionary.get(r)));
                unpacked.set(r, true);
            }
            out.write(dictionary.get(r), 0, dictionary.get(r).length);
        }
        return out.toByteArray();
    }

    // the 64 bits from byte pos on, big-endian
    private long window(byte[] b, int pos) {
        long x = 0;
        for (int i = 0; i < 8; i++) {
            x = (x << 8) | (b[pos + i] & 0xFF);
        }
        return x;
    }
}
