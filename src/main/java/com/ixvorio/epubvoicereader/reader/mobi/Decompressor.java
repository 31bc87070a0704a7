/*
 * Contract for turning one byte range of a mapped book file into bytes.
 */
package com.ixvorio.epubvoicereader.reader.mobi;

import java.nio.MappedByteBuffer;

public interface Decompressor {
    public byte[] decompress(MappedByteBuffer m_mbBuf,int offset,int length);
}
