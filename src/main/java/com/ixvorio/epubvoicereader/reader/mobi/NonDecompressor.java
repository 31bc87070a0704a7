/*
 * Copies the requested byte range of the mapped file unchanged, moving the buffer's position to
 * that range.
 */
package com.ixvorio.epubvoicereader.reader.mobi;

import java.nio.MappedByteBuffer;

public class NonDecompressor implements Decompressor {
    public byte[] decompress(MappedByteBuffer m_mbBuf,int offset,int length)
    {
	   byte[] sourceBuffer = new byte[length];       
  	   m_mbBuf.position(offset);
       m_mbBuf.get(sourceBuffer);
       return sourceBuffer;   
    }  
}
