package com.ixvorio.epubvoicereader.reader.mobi;

import java.nio.MappedByteBuffer;
import java.util.Arrays;

/**
 * PalmDOC (compression 2): literals, runs of copied bytes, back-references and space pairs.
 */
public class DocDecompressor implements Decompressor {
    public byte[] decompress(MappedByteBuffer m_mbBuf,int offset,int length)
    {
       byte[] src = new byte[length];
       m_mbBuf.position(offset);
       m_mbBuf.get(src);
       // A back-reference of 2 bytes gives at most 10, so the output stays within 5 times the input.
       byte[] out = new byte[length * 5];
       int n = 0;
       int i = 0;
       while (i < length) {
           int c = src[i++] & 0xFF;
           if (c >= 0x01 && c <= 0x08) {
               // the next c bytes are copied as they are
               for (int j = 0; j < c && i < length; j++) {
                   out[n++] = src[i++];
               }
           } else if (c < 0x80) {
               out[n++] = (byte) c;
           } else if (c >= 0xC0) {
               out[n++] = ' ';
               out[n++] = (byte) (c ^ 0x80);
           } else if (i < length) {
               // 0x80-0xBF: 14 bits of distance (bits 3-13) and length - 3 (bits 0-2)
               int pair = ((c << 8) | (src[i++] & 0xFF)) & 0x3FFF;
               int distance = pair >> 3;
               int count = (pair & 0x07) + 3;
               // byte by byte, since the copy may overlap what it writes
               for (int j = 0; j < count; j++) {
                   out[n] = out[n - distance];
                   n++;
               }
           }
       }
       return Arrays.copyOf(out, n);
    }
}
