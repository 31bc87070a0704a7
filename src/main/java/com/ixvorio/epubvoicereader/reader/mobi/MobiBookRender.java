/*
 * Splits a book file into screen-sized pages and stores them, with its images, in the database.
 * generateBook maps the file read-only and checks a fixed value at offset 0x40. ReadHeader then
 * fills the record offset table, compression type, charset, title and image indexes that later
 * steps depend on, so it must run first. ReadContent decompresses the text records into one HTML
 * string, which is cleaned and passed to ReadChapter. ReadText and ReadImage fill m_lines while
 * yposition tracks the used height, and SaveText writes a page each time one fills. getCoverImage
 * reuses the header to copy out the cover record.
 */
package com.ixvorio.epubvoicereader.reader.mobi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixvorio.epubvoicereader.bean.Book;
import com.ixvorio.epubvoicereader.bean.ImageContent;
import com.ixvorio.epubvoicereader.bean.Page;
import com.ixvorio.epubvoicereader.reader.BookRender;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Vector;

public class MobiBookRender extends BookRender {
	
	/**
	 * Start offset of each record in the file, filled by ReadHeader; record i's size is
	 * Offsets[i+1] minus Offsets[i], so only records with a successor have a known size.
	 */
	private int[] Offsets;//record pos in pdb file 
	private int MaxRecordIndex;
	private int compresstype;
	private String FullName;//book title
	private int ImageStartIndex;//saving image index  
	private int coverIndex = -1;//saving image cover  
	private int CurrentImageId;//saving image id
	private MappedByteBuffer m_mbBuf = null; //file byte
	/**
	 * Current read position in the mapped file; ReadHeader and the image readers set it before
	 * each read.
	 */
	private int m_mbBufEnd = 0;
	/**
	 * Charset for decoding text; ReadHeader replaces it with UTF-8 or CP1252.
	 */
	private String m_strCharsetName = "GBK";
	/**
	 * Height already used on the page being built; ReadText and ReadImage add to it and SaveText
	 * resets it.
	 */
	private int yposition=0; 
	public MobiBookRender(Context context, Book b)
	{
		super(context,b);
	}

	@Override
	public void generateBook() throws IOException {
		// Line breaking and image scaling need the visible size, so nothing is generated until it
		// is known.
		if (mVisibleWidth == 0 || mVisibleHeight == 0)
			return;	
		f = new File(book.getBookPath());
			if (f != null) {
				long lLen = f.length();
				try (RandomAccessFile rafi = new RandomAccessFile(f, "r")) {
					m_mbBuf = rafi.getChannel().map(
							FileChannel.MapMode.READ_ONLY, 0, lLen);	
					
					// Earlier pages of this book are deleted first so a rerun does not mix old and
					// new pages.
					dbhelper.ClearBookPage(book.getId());
					
					
					m_mbBufEnd = 0x40;
					// The file is accepted only if the 4-byte big-endian value at 0x40 matches
					// this constant; otherwise a message is printed and no page is written.
					if (readInt(m_mbBufEnd)!= 1297039945)
						{
							System.out.println("unsupportedFileFormat");
						}
					else
						{
						    ReadHeader();
							String html;
							html = ReadContent();		  			         
				            
				            // Text starts at the same height where ShowPage begins drawing.
				            yposition=(int) titleBarHeight-10;
							// Comments, scripts and styles are removed before ReadChapter strips
							// tags, so their inner text never becomes page text.
							html = html.replaceAll("(?is)<!DOCTYPE.*?>", "");
							html = html.replaceAll("(?is)<!--.*?-->", ""); // remove
							html = html.replaceAll("(?is)<title.*?>.*?</title>",""); // remove
							html = html.replaceAll("(?is)<script.*?>.*?</script>","");// remove
				            html = html.replaceAll("(?is)<style.*?>.*?</style>", "");// remove
				            html =html.replaceAll("(?is)style=\".*?\"", "");
				            // Any & followed by 2 to 5 characters and a ; becomes one space, so
				            // "&amp;" turns into " ".
				            html = html.replaceAll("&.{2,5};|&#.{2,5};"," " ); // for &lt 
							// Image ids run from 1 per book and become the <image> markers
							// ShowPage looks up.
							CurrentImageId=1;
				            ReadChapter(html);
							// Lines left after the last full page are stored as a final, shorter
							// page.
							if (m_lines.size() > 0) {
								SaveText();
								}
							// SaveText increments the counter after each stored page, so once a
							// page is saved, stepping back gives the last saved id, recorded as
							// both last page and total.
							CurrentPageId--;
							dbhelper.updateLastPage(book.getId(), String.valueOf(CurrentPageId));
							book.setBookTotalPages(String.valueOf(CurrentPageId));
					}
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				throw e1;
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
					}
				}		
	}
	/**
	 * Returns the cover record's raw bytes, or null when the format check fails or an IOException
	 * is caught and printed, including the ones ReadHeader throws on malformed data.
	 */
	public byte[] getCoverImage()
	{
		byte[] data = null;
		
		f = new File(book.getBookPath());
		if (f == null) {
			data = null;
		} else {
			long lLen = f.length();
			try (RandomAccessFile rafi = new RandomAccessFile(f, "r")) {
				m_mbBuf = rafi.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, lLen);				
				m_mbBufEnd = 0x40;
				if (readInt(m_mbBufEnd)!= 1297039945)
				{
					System.out.println("unsupportedFileFormat");
					data = null;
				}
				else
				{
					ReadHeader();	
					// The cover index is relative to the first image record, with no minus one
					// unlike ReadImage; e.g. ImageStartIndex 20 and coverIndex 0 give record 20.
					// The long sum cannot overflow before hasRecord checks the range.
					long coverpos = (long) ImageStartIndex + coverIndex;
					if (!hasRecord(coverpos))
						throw new IOException("Invalid cover record");
					int imgpos = (int) coverpos;
					m_mbBufEnd = Offsets[imgpos];
					int imagesize = Offsets[imgpos+1]-m_mbBufEnd;
					if (imagesize < 0)
						throw new IOException("Invalid cover record");
					data = new byte[imagesize];
					m_mbBuf.position(m_mbBufEnd);
					m_mbBuf.get(data);
				}
			}
			catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return data;
	}
	public String getFullName(){
		return FullName;
	}
	
	/**
	 * Every read below is bounds-checked, so a truncated or malformed header throws IOException
	 * instead of reading past the file.
	 */
	private void ReadHeader() throws IOException {
		//read num recs
		m_mbBufEnd = 0x4c;
		int numRecords = readShort(m_mbBufEnd);
		if (numRecords == 0)
			throw new IOException("No records");
		
		//read offset of each rec
		Offsets = new int[numRecords];
		m_mbBufEnd = 0x4e;
		// Each table entry is 8 bytes, and its first 4 hold a record's start offset, which must
		// lie inside the file.
		for (int i = 0; i < numRecords; i++){
			Offsets[i] = readInt(m_mbBufEnd);
			if (Offsets[i] < 0 || Offsets[i] > m_mbBuf.limit())
				throw new IOException("Invalid record offset");
			m_mbBufEnd += 8;
		}
		
        //read compression type
		m_mbBufEnd = Offsets[0];
		compresstype = readShort(m_mbBufEnd);
		//read max record index
		m_mbBufEnd = Offsets[0] + 8;
		MaxRecordIndex = readShort(m_mbBufEnd);
		if  (MaxRecordIndex > numRecords) 
			MaxRecordIndex = numRecords;
		
		//read encoding type 
		m_mbBufEnd = Offsets[0] + 28;		
		// 65001 selects UTF-8; any other value falls back to CP1252.
		if  (readInt(m_mbBufEnd) == 65001) {
			m_strCharsetName = "UTF-8";
		}
		else
		{
			m_strCharsetName = "CP1252";
		}
		//read book name
		m_mbBufEnd = Offsets[0] + 84; 
		int fullnameoffset = readInt(m_mbBufEnd);
		m_mbBufEnd = Offsets[0] + 88; 
		int fullnamelens = readInt(m_mbBufEnd);		
		// The title offset is relative to the start of record 0.
		FullName=readString(Offsets[0]+fullnameoffset,fullnamelens);
			
		//read First Image index
		m_mbBufEnd = Offsets[0] + 108; 
		ImageStartIndex=readInt(m_mbBufEnd);

		//read EXTH records to search cover
		int thumbIndex = 0;
		int type = 0;
		int size = 0;
		int offset = 0;
		m_mbBufEnd = Offsets[0] + 256; 
		int numExthRecords = readInt(m_mbBufEnd);
		offset = Offsets[0] + 260; 
		// Each entry holds a type, a total size and a value at +8. offset moves by the previous
		// entry's size before each read, so the first pass reads at Offsets[0]+260.
		for (int i = 0; i < numExthRecords; i++){
			offset += size;
			type = readInt(offset);
			size = readInt(offset + 4);
			// A zero or negative size would keep offset from moving forward, so the walk ends
			// there.
			if (size <= 0)
				break;
			// Only entries longer than their 8-byte type and size carry a value to read.
			if (size > 8){
				if (type == 201) {
					coverIndex = readInt(offset + 8);
				}
				if (type == 202){
					thumbIndex = readInt(offset + 8);
				}
			}
		}	
		// No cover entry: the thumbnail stands in for it.
		if (coverIndex == -1) coverIndex = thumbIndex;
	}
	
	/**
	 * Decompresses text records 1 to MaxRecordIndex in order and decodes the joined bytes with the
	 * header charset; unknown compression types are copied as they are.
	 */
	private String ReadContent() throws UnsupportedEncodingException {
		ArrayList<Byte> albyte = new ArrayList<Byte>();
		Decompressor decomp;	
		switch (compresstype)
		{
		    case 17480:
		    	decomp = new HuffdicDecompressor();
		    	break;
		    case 2:
		    	decomp = new DocDecompressor();
		    	break;
		    default:
		    	decomp = new NonDecompressor();
	        }
				       
        // A record needs a following offset to know its size, so the loop also stops before the
        // last table entry.
        for (int offsetpage = 1; offsetpage <= MaxRecordIndex && offsetpage + 1 < Offsets.length; offsetpage++) {     

            int currentOffset = Offsets[offsetpage];           
            int nextOffset = Offsets[offsetpage + 1];
            // Offsets that go backwards end the text early rather than giving a negative size.
            if  (nextOffset < currentOffset) 
            	break;
            
            // Each record is read as at most 4096 bytes; e.g. offsets 1000 and 5200 give 4200, cut
            // to 4096.
            short recordSize = (short) Math.min(nextOffset - currentOffset,4096);
            byte[] tmp = decomp.decompress(m_mbBuf, currentOffset,recordSize);
	        	for (int i = 0;i<tmp.length;i++){
	        		albyte.add(tmp[i]);
	        	}		      
		}
		byte[] temp = new byte[albyte.size()];
		for (int i = 0; i < albyte.size(); i++){
			temp[i] = albyte.get(i);
		}
		return new String(temp,m_strCharsetName);
	}
	
	//read short bytes  
	private int readShort(int fromPos) throws IOException {
		int num;
    	byte[] tmp = new byte[2];
    	if (fromPos < 0 || fromPos > m_mbBuf.limit() - 2)
    		throw new IOException("Read beyond end of file");
    	 
    	m_mbBuf.position(fromPos);
        m_mbBuf.get(tmp);
    	// Big-endian, result 0 to 65535: bytes 0x01 0x02 give 258.
    	num = ((tmp[0] & 0xFF) << 8) + (tmp[1] & 0xFF); 
		return num;
    }
	//read int bytes  
	private int readInt(int fromPos) throws IOException {
		int num;
   	    byte[] tmp = new byte[4];
   	    if (fromPos < 0 || fromPos > m_mbBuf.limit() - 4)
   	    	throw new IOException("Read beyond end of file");
   	        
   	    m_mbBuf.position(fromPos);
        m_mbBuf.get(tmp);
   	    // Big-endian: bytes 00 00 01 02 give 258; a first byte of 0x80 or more gives a negative
   	    // int.
   	    num = ((tmp[0] & 0xFF) << 24) + ((tmp[1] & 0xFF) << 16) + ((tmp[2] & 0xFF) << 8) + (tmp[3] & 0xFF);
	    
		return num;
    }
	//read nLen bytes from fromPos of mobi file and convert to String 
		public String readString(int fromPos, int nLen) throws IOException {
		    if (nLen < 0 || fromPos < 0 || fromPos > m_mbBuf.limit() - nLen)
		    	throw new IOException("Read beyond end of file");
		    byte[] tmp = new byte[nLen];
	        m_mbBuf.position(fromPos);
	        m_mbBuf.get(tmp);
			return new String(tmp,m_strCharsetName);
	    }
		 
		//read chapter 
        private void ReadChapter(String content) {
	        int start;
	        start = content.toLowerCase().indexOf("<img ");
	        if (start >= 0) {
	        	String strline;
	            // Closing </p>, </blockquote> and page-break tags get a marker before all tags are
	            // stripped. Runs of blank lines collapse to one and a leading break is dropped,
	            // then the markers become line breaks; e.g. "<p>Hi</p><p>Yo</p>" splits into "Hi"
	            // and "Yo".
	            String[] ss=content.substring(0,start).replaceAll("</p>", "</p>tttbrttt").replaceAll("<mbp:pagebreak/>", "<mbp:pagebreak/>tttbrttt").replaceAll("</blockquote>", "</blockquote>tttbrttt").replaceAll("(?is)<.*?>", "").replaceAll("((\r\n)|\n)[\\s\t ]*(\\1)+", "$1").replaceAll("^((\r\n)|\n)", "").replaceAll("tttbrttt", "\n").split("\n");
	            for (String s : ss) {
	            	strline = s;
	            	if (strline.trim().length()>0)
	                ReadText(strline);
	            }
	            
	            // 5 is the length of "<img ".
	            content = content.substring(start+5);
	            // The id lies between recindex=" (10 characters) and the next quote; a missing
	            // attribute skips the image.
	            start = content.toLowerCase().indexOf("recindex=\"");
	            int end = content.toLowerCase().indexOf("\"", start+10);
	            if (start >= 0 && end >= 0) {
	            	String imagesrc = content.substring(start+10, end);
	            	ReadImage(imagesrc);
	            }
	        	// If no > remains, indexOf gives -1 and the whole remaining string is kept.
	        	content = content.substring(content.toLowerCase().indexOf(">")+1);
	        	ReadChapter(content);
	        } else {
	            String[] ss=content.replaceAll("</p>", "</p>tttbrttt").replaceAll("</blockquote>", "</blockquote>tttbrttt").replaceAll("<mbp:pagebreak/>", "<mbp:pagebreak/>tttbrttt").replaceAll("(?is)<.*?>", "").replaceAll("((\r\n)|\n)[\\s\t ]*(\\1)+", "$1").replaceAll("^((\r\n)|\n)", "").replaceAll("tttbrttt", "\n").split("\n");
	            for (String s : ss) {
	            	if (s.trim().length()>0)
	                ReadText(s);
	            }
	        }
	    }
	    /**
	     * Breaks a paragraph into lines that fit mVisibleWidth using the paint's text measuring;
	     * wrapped pieces end with <br/> and the last piece with <p/>. When the page height is
	     * reached, the page is saved and the remaining text continues on the next page through
	     * recursion.
	     */
	    private void ReadText(String content) {
	        int nSize;
	        String strLine;
	        if (content.length()==0)
	        	return;
	        while (content.length() > 0 && yposition < this.mVisibleHeight) {
			    nSize = mPaint.breakText(content, true, this.mVisibleWidth, null);
			    if (nSize < content.length()){
			    	strLine = content.substring(0, nSize);
	            m_lines.add(strLine+"<br/>");
	            content = content.substring(nSize);
			    }
			    else
			    {
			    	m_lines.add(content+"<p/>");
			    	content="";
	            }
	            yposition += m_fontSize+m_RowSize;
	         }
	        if (yposition >= this.mVisibleHeight)
	        	SaveText();
	        if (content.length()>0)
	        ReadText(content);
	     }
		
		/**
		 * Joins m_lines into one page record under CurrentPageId; only page 1 is flagged first and
		 * every page is flagged not last. The buffer and lines are then emptied, yposition
		 * restarts at 65 and the page id moves on.
		 */
		private void SaveText()
		{ 
			Page p = new Page();
			p.setBookId(book.getId());
			p.setisFirstPage(CurrentPageId == 1 ? "1" : "0");
			p.setisLastPage("0");
            for (String strLine : m_lines) {
            	word.append(strLine);
            }
            p.setPageContent(word.toString());            
            p.setPageId(String.valueOf(CurrentPageId));
            p.setPageLength(String.valueOf(word.length()));
			dbhelper.AddBookPage(p);
			word.delete(0, word.length());
			yposition = 65;
			m_lines=new Vector<String>();
			CurrentPageId++;
		}
		
		/**
		 * Record = ImageStartIndex + recindex - 1, e.g. start 10 and recindex "3" give record 12,
		 * sized Offsets[13] - Offsets[12]. An unparsable id, out-of-range record, negative size or
		 * undecodable bitmap adds nothing.
		 */
		private void ReadImage(String imageSrc )
		{
			long recpos;
			try {
				recpos = (long) ImageStartIndex + Integer.parseInt(imageSrc)-1;
			} catch (NumberFormatException e) {
				return;
			}
			if (!hasRecord(recpos))
				return;
			int imgpos = (int) recpos;
			m_mbBufEnd = Offsets[imgpos];
			int imagesize = Offsets[imgpos+1]-m_mbBufEnd;
			if (imagesize < 0)
				return;
			byte[] data = new byte[imagesize];
			m_mbBuf.position(m_mbBufEnd);
			m_mbBuf.get(data);
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bitmap == null)
				return;
            Bitmap newbitmap = this.resizeBitmap(bitmap,this.mVisibleWidth, this.mVisibleHeight);
            // An image that doesn't fit below the current text starts a new page, so the page id
            // stored with it is the page it appears on.
            if (yposition+newbitmap.getHeight() > this.mVisibleHeight)
            	SaveText();
            ImageContent imagc = new ImageContent();
            imagc.setBookId(book.getId());
            imagc.setImageId(String.valueOf(CurrentImageId));
            // The original bytes are stored; ShowPage rescales them to the stored width and
            // height.
            imagc.setImageRes(data);
            imagc.setimgHeight(String.valueOf(newbitmap.getHeight()));
            imagc.setimgWidth(String.valueOf(newbitmap.getWidth()));
            imagc.setPageId(String.valueOf(CurrentPageId));
			dbhelper.AddBookImage(imagc);
			m_lines.add("<image>"+String.valueOf(CurrentImageId)+"<p/>");
			yposition += newbitmap.getHeight();
			CurrentImageId++;
		}

		/**
		 * True only when the record and the one after it exist, since a size needs the next
		 * offset.
		 */
		private boolean hasRecord(long index)
		{
			return index >= 0 && index + 1 < Offsets.length;
		}
}
