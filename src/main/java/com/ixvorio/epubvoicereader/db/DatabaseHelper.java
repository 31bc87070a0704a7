/*
 * Stores books, their page text, their images and a screen-size record in a local SQLite database,
 * all through one shared helper returned by getInstance. Every public data method opens the shared
 * handle, runs its SQL and calls closeDatabase before returning. mOpenCounter counts outstanding
 * opens, so the handle is fetched only on the first open and closed only when the last holder
 * closes. getInstance must be called before any open, because the open methods go through
 * mInstance. Page and image rows point to a book through BookId, and RemoveBook deletes all three
 * kinds of row for one book id.
 */
package com.ixvorio.epubvoicereader.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixvorio.epubvoicereader.bean.Book;
import com.ixvorio.epubvoicereader.bean.ImageContent;
import com.ixvorio.epubvoicereader.bean.Page;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseHelper extends SQLiteOpenHelper
{
	     static final String DATABASE_NAME = "EpubVoiceReaderDB";
	     /**
	      * Raising this number makes SQLiteOpenHelper call onUpgrade, which drops every table, so
	      * all stored books, pages and images are lost.
	      */
	     static final int DATABASE_VERSION = 5;
	     private static DatabaseHelper mInstance = null;
	     /**
	      * This is the shared handle used by every method. It is replaced only when the open count
	      * goes from 0 to 1, so later opens, in either mode, get the handle from that first open.
	      */
	     SQLiteDatabase db;
	     /**
	      * Each open call must be matched by exactly one closeDatabase call. Otherwise the count
	      * never returns to zero, or it reaches zero while another caller is still using the
	      * handle.
	      */
	     private AtomicInteger mOpenCounter = new AtomicInteger();
	
	     public DatabaseHelper(Context context)
	     {
	          super(context, DATABASE_NAME, null, DATABASE_VERSION);
	     }
	     
	     /**
	      * get the shared helper instance, creating it on first use
	      */
	     public static synchronized DatabaseHelper getInstance(Context context) {
	    	 if (mInstance == null) {
	    		 mInstance = new DatabaseHelper(context);
	    	 }
	
	    	 return mInstance;
	     }
	     
	     /**
	      * get instance of database connection for reading data from table(s)
	      */
	     public synchronized SQLiteDatabase openReadableDatabase() {
				 // Example: open (count 1, a handle is fetched), open (count 2, the same db is
				 // returned), close (count 1), close (count 0, db.close() runs).
				 if (mOpenCounter.incrementAndGet() == 1) {
			         // Opening new database
					 db = mInstance.getReadableDatabase();
		         }
			 	 return db;
			 }
	
	     /**
	      * get instance of database connection for writing data to table(s)
	      */
	     public synchronized SQLiteDatabase openWritableDatabase() {
	         // If a readable open already holds the count, this returns the handle from
	         // getReadableDatabase rather than fetching a writable one.
	         if (mOpenCounter.incrementAndGet() == 1) {
	             // Opening new database
	        	 db = mInstance.getWritableDatabase();
	         }
	         return db;
	     }
	
	     /**
	      * close database connection
	      * as there may be multiple activities/asynctasks running,
	      * dont close the database as they may still need it.
	      * the connection will be closed after the last activity
	      * has called closeDatabase();
	      */
	     public synchronized void closeDatabase() {
	         // Reaching zero closes the one shared handle, which affects every caller at once.
	         if (mOpenCounter.decrementAndGet() == 0) {
	             // Closing database
	            db.close();
	
	         }
	     }
	
	     @Override
	     public void onCreate(SQLiteDatabase db)
	     {
	          // The first failing statement throws, so the tables after it are not created; the
	          // exception is only printed.
	          try {
	                 // genFlag is set to 1 by AddBookPage and to 2 by updateLastPage. AddBook
	                 // inserts the book's own flag.
	                 String sql = "create table if not exists tbl_Book ([id] integer primary key autoincrement,  [BookName] nvarchar(200) not null,  [BookCover] BINARY,  [BookPath] varchar(1000), [BookType] varchar(5), [CurrentPage] integer, [BookTotalPages] integer, [ReadingRate] FLOAT, [ReadTime] integer, [genFlag] varchar(5))";
	                 db.execSQL(sql);
	                 
	                 // Holds one row per generated page, found later by the BookId and PageId
	                 // pair.
	                 sql = "create table if not exists tbl_BookContent ([id] integer primary key autoincrement,  [BookId] integer not null,  [PageId] integer not null,  [PageContent] TEXT, [isFirstPage] integer, [isLastPage] integer, [PageLength] integer)";
	                 db.execSQL(sql);
	
	                 sql = "create table if not exists tbl_BookImage ([id] integer primary key autoincrement,  [BookId] integer not null,  [ImageId] integer not null,  [PageId] integer,  [ImageRes] BINARY, [imgWidth] FLOAT, [imgHeight] FLOAT)";
	                 db.execSQL(sql);
	                 
	                 // Holds at most one row in practice, because SaveScreen inserts only when the
	                 // table is empty.
	                 sql = "create table if not exists tbl_BookConfig ([id] integer primary key autoincrement, [availableWidth] FLOAT, [availableHeight] FLOAT, [TitleBarHeight] FLOAT)";
	                 db.execSQL(sql);

	          } catch (SQLException e) {
	               e.printStackTrace();
	          }
	     }
	
	     @Override
	     public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	     {
                 // Both version numbers are ignored: every upgrade rebuilds the schema from
                 // scratch.
                 String sql = "drop table if exists tbl_Book";
	             db.execSQL(sql);
	             sql = "drop table if exists tbl_BookContent";
		         db.execSQL(sql);
		         sql = "drop table if exists tbl_BookImage";
		         db.execSQL(sql);
		         sql = "drop table if exists tbl_BookConfig";
		         db.execSQL(sql);
	             onCreate(db);
	     }
	
	     public boolean deleteDatabase(Context context)
	     {
	          // This removes the database file but leaves mOpenCounter and db untouched.
	          return context.deleteDatabase(DATABASE_NAME);
	     }
	
	     private Cursor rowQuery(String sql) {
	    	 // Increments the open count. The caller must close the returned cursor and then call
	    	 // closeDatabase.
	    	 db = this.openReadableDatabase();
	    	 
	    	 Cursor mCursor = db.rawQuery(sql, null);
	    	 
	    	 return mCursor;
	     }

	 	/**
	 	 * function for combine query text(string type) with where/order by/...
	 	 * @param sql
	 	 * @param sqlCondition (where)
	 	 * @param orderBy
	 	 */
	 	private String sqlStatementHandler(String sql, String sqlCondition, String orderBy) {
	 		String sqlResult = sql;
		 		
	 		// An empty string skips its clause; null would throw. Example: ("select * from t",
	 		// "BookId = 3", "PageId") gives "select * from t where BookId = 3 order by PageId".
	 		if (sqlCondition.length() > 0) {
	 			sqlResult += " where " + sqlCondition;
	 		}
	 		if (orderBy.length() > 0) {
	 			sqlResult += " order by " + orderBy;
	 		}
	 		return sqlResult;
		}
	
	 	/**
	 	 * function for escape special characters in SQL statement text
	 	 * @param sql
	 	 */
	 	private String sqlStatementEscape(String sql) {
	 		return sql.replace("/", "//").replace("'", "''").replace("[", "/[")
	 				.replace("]", "/]").replace("%", "/%").replace("&", "/&")
	 				.replace("_", "/_").replace("(", "/(").replace(")", "/)").replace("\"", "\\\"");
	 	}
	 	
	 	/**
	 	 * prefix double quotes in new data with a backslash
	 	 * @param sql
	 	 */
	 	private String sqlStatementNew(String sql) {
	 		String rt = sql;

	 		// Example: a"b becomes a\"b. Stored book names and paths carry this form, and
	 		// getBookByPath applies it again so its lookup compares the same text.
	 		rt = rt.replace("\"", "\\\"");
	 		
	 		return rt;
	 	}
	
        /**
         * start of functions for Settings
         */
        
	 	public void SaveScreen(float w, float h, int titlebar) {
		     String sql = "select * from tbl_BookConfig";
		     String sqlCmd = "";
		     Cursor c = rowQuery(sqlStatementHandler(sql, "", ""));
		     // An existing row is updated without a where clause, so any rows present all get the
		     // new values.
		     if (c.moveToFirst()) {
		    	 sqlCmd = "update tbl_BookConfig set availableWidth = " + String.valueOf(w)
		     	                                 + ", availableHeight = " + String.valueOf(h)
		     	                                 + ", TitleBarHeight = " + String.valueOf(titlebar);
		     } else {
		    	 sqlCmd = "insert into tbl_BookConfig(availableWidth,availableHeight,TitleBarHeight) values ("
   				         + String.valueOf(w) + "," + String.valueOf(h) + "," + String.valueOf(titlebar) + ")";
		     }
		     c.close();
		     // The read handle is released first, so the write open that follows fetches a fresh
		     // handle when no one else holds the count.
		     this.closeDatabase();
		     db = this.openWritableDatabase();
		     db.execSQL(sqlCmd);
		     this.closeDatabase();
	 	}
        
        public float getScreenWidth() {
		     String sql = "select availableWidth from tbl_BookConfig";
		     float w = 0;
		     Cursor c = rowQuery(sqlStatementHandler(sql, "", ""));

		     if (c.moveToFirst()) {
			     // The value is read as text and parsed. When no row has been saved yet, 0 is
			     // returned.
			     w = Float.valueOf(c.getString(0));
		     } 
		     c.close();
		     this.closeDatabase();
		     return w;
	 	}

        public float getScreenHeight() {
		     String sql = "select availableHeight from tbl_BookConfig";
		     float h = 0;
		     Cursor c = rowQuery(sqlStatementHandler(sql, "", ""));

		     if (c.moveToFirst()) {
			     h = Float.valueOf(c.getString(0));
		     }
		     c.close();
		     this.closeDatabase();
			 return h;
		}
        
        public float getTitleBarHeight() {
		     String sql = "select TitleBarHeight from tbl_BookConfig";
		     float h = 0;
		     Cursor c = rowQuery(sqlStatementHandler(sql, "", ""));

		     if (c.moveToFirst()) {
			     h = Float.valueOf(c.getString(0));
		     }
		     c.close();
		     this.closeDatabase();
			 return h;
		}
	
        
        /**
         * end of functions for Settings
         */
        
	    /**
	     * start of functions for Book
	     */
	 	private Cursor findBooks(String sqlCondition, String orderBy) {
	 		// The column positions here fix the indexes read by findAllBooks and getBookByPath: 0
	 		// is id and 9 is BookType.
	 		String sql = "SELECT id, BookName,BookCover,BookPath,CurrentPage,BookTotalPages,ReadingRate,ReadTime,genFlag,BookType from tbl_Book ";
	 		return rowQuery(sqlStatementHandler(sql, sqlCondition, orderBy));
	 	}
	
	 	public List<Book> findAllBooks() {
	 		List<Book> BookInfos = new ArrayList<Book>();
	 		Book b;
	 		
	 		// Books are listed most recently read first, using the millisecond stamp written by
	 		// updateReadPage. New books have a null ReadTime, which SQLite sorts last in
	 		// descending order.
	 		Cursor c = findBooks("", "ReadTime desc");
	 		if (c.moveToFirst()) {
	 			do {
	 				b = new Book();

	 				// Every numeric column is passed to Book as a string.
	 				b.setBookCover(c.getBlob(2));
	 				b.setBookName(c.getString(1));
	 				b.setBookPath(c.getString(3));
	 				b.setBookTotalPages(c.getString(5));
	 				b.setCurrentPage(c.getString(4));
	 				b.setGenFlag(c.getString(8));
	 				b.setId(c.getString(0));
	 				b.setReadingRate(c.getString(6));
	 				b.setReadTime(c.getString(7));
	 				b.setBookType(c.getString(9));
	 				
	 				BookInfos.add(b);
	 			} while (c.moveToNext());
	 		}
	 		c.close();
	 		this.closeDatabase();
	 		return BookInfos;
	 	}
	
	 	public void AddBook(Book book) {
	 		// CurrentPage starts at 1, BookTotalPages at 0 and ReadingRate at 0.00. ReadTime stays
	 		// null until the first updateReadPage call.
	 		String sql = "insert into tbl_Book(BookName,BookType,BookCover,BookPath,CurrentPage,BookTotalPages,ReadingRate,genFlag) values (?,?,?,?,1,0,0.00,?)";
			// The name and path are stored with double quotes prefixed by a backslash. The other
			// values are bound unchanged.
			Object[] args = { sqlStatementNew(book.getBookName()), book.getBookType(), book.getBookCover(), sqlStatementNew(book.getBookPath()), 
					book.getGenFlag() };

	 		db = this.openWritableDatabase();
			db.execSQL(sql, args);
	 		this.closeDatabase();
	 	}
	
	 	public void RemoveBook(Book book) {
		     String sql = "";
	
		     db = this.openWritableDatabase();
		     // Pages and images are deleted before the book row, all on one handle and with the
		     // same id.
		     sql = "delete from tbl_BookContent where BookId = " + book.getId(); 
		     db.execSQL(sql);
		     sql = "delete from tbl_BookImage where BookId = " + book.getId(); 
		     db.execSQL(sql);
		     sql = "delete from tbl_Book where id = " + book.getId(); 
		     db.execSQL(sql);
		     this.closeDatabase();
	 	}
	 	
	 	public Book getBookByPath(String bookPath) {
	 		Book b = new Book();
	 		
	 		// stored paths carry the backslash prefix; double quotes are doubled for the SQL literal
	 		Cursor c = findBooks("BookPath = \"" + sqlStatementNew(bookPath).replace("\"", "\"\"") + "\"", "");
	 		// If no row matches, a Book with no fields set is returned. If several rows share the
	 		// path, only the first is used.
	 		if (c.moveToFirst()) {
   				b.setBookCover(c.getBlob(2));
   				b.setBookName(c.getString(1));
   				b.setBookPath(c.getString(3));
   				b.setBookTotalPages(c.getString(5));
   				b.setCurrentPage(c.getString(4));
   				b.setGenFlag(c.getString(8));
   				b.setId(c.getString(0));
   				b.setReadingRate(c.getString(6));
   				b.setReadTime(c.getString(7));
   				b.setBookType(c.getString(9));
	 		}
	 		c.close();
	 		this.closeDatabase();
	 		return b;
	 	}
	 	
    /**
      * end of functions for Book
      */
	
    /**
      * start of functions for Page
      */

	 	public void AddBookPage(Page p) {
	 		String sql = "insert into tbl_BookContent(BookId, PageId, PageContent, isFirstPage, isLastPage, PageLength) values (?,?,?,?,?,?)";
			Object[] args = { p.getBookId(), p.getPageId(), p.getPageContent(), p.getisFirstPage(), p.getisLastPage(), p.getPageLength() };

	 		db = this.openWritableDatabase();
			db.execSQL(sql, args);

			// Each added page overwrites BookTotalPages with its own PageId. Example: adding pages
			// 1 to 42 in order leaves 42.
			sql = "update tbl_Book set BookTotalPages = " + p.getPageId() + ", genFlag = 1 where id = " + p.getBookId();
			db.execSQL(sql);

	 		this.closeDatabase();
	 	}

	 	public void ClearBookPage(String Bookid) {
		     // Only page rows are removed. Images, BookTotalPages and genFlag are left as they
		     // were.
		     String sql = "delete from tbl_BookContent where BookId = " + Bookid ; 
		     db = this.openWritableDatabase();
		     db.execSQL(sql);
		     
		     this.closeDatabase();
	 	}
	 	
	 	public void updateLastPage(String Bookid,String PageId) {
		     String sql = "";
		     db = this.openWritableDatabase();
		     // Marks the given page as the last one and moves the book's genFlag from 1 to 2.
		     sql = "update tbl_BookContent set isLastPage = 1 where BookId = " + Bookid + " and PageId = " + PageId;
		     db.execSQL(sql);
		     sql = "update tbl_Book set genFlag = 2 where id = " + Bookid;
		     db.execSQL(sql);
		     this.closeDatabase();
	 	}
	 	
	 	public void updateReadPage(Book book) {
		     String sql = "";
		     db = this.openWritableDatabase();
		     // ReadTime is stamped with the current epoch milliseconds, which sets the book's
		     // place in findAllBooks.
		     sql = "update tbl_Book set CurrentPage = " + book.getCurrentPage()  
		     		+ ", ReadingRate = " + book.getReadingRate()
		     		+ ", ReadTime = " + String.valueOf(System.currentTimeMillis())
		     		+ " where id = " + book.getId();
		     db.execSQL(sql);
		     this.closeDatabase();
	 	}
	
	 	private Cursor findPages(String sqlCondition, String orderBy) {
	 		// Column positions here match the indexes read in getPageById: 3 is PageContent and 6
	 		// is PageLength.
	 		String sql = "SELECT id, BookId, PageId, PageContent, isFirstPage, isLastPage, PageLength from tbl_BookContent ";
	 		return rowQuery(sqlStatementHandler(sql, sqlCondition, orderBy));
	 	}
	
	 	public Page getPageById(String Bookid, String PageId) {
	 		Page p = new Page();

	 		// If no page matches, an empty Page is returned.
	 		Cursor c = findPages("BookId = " + Bookid + " and PageId = " + PageId, "");
	 		if (c.moveToFirst()) {
   				p.setBookId(c.getString(1));
   				p.setId(c.getString(0));
   				p.setisFirstPage(c.getString(4));
   				p.setisLastPage(c.getString(5));
   				p.setPageContent(c.getString(3));
   				p.setPageId(c.getString(2));
   				p.setPageLength(c.getString(6));
	 		}
	 		c.close();
	 		this.closeDatabase();
	 		return p;
	 	}
	 	
	 /**
	  * end of functions for Page
      */
	 	
	 /**
	  * start of functions for Image
      */
	 	public void AddBookImage(ImageContent img) {
	 		String sql = "insert into tbl_BookImage(BookId, ImageId, PageId, ImageRes, imgWidth, imgHeight) values (?,?,?,?,?,?)";
			// The image bytes are bound as a blob together with their width and height.
			Object[] args = { img.getBookId(), img.getImageId(), img.getPageId(), img.getImageRes(), img.getimgWidth(), img.getimgHeight() };

	 		db = this.openWritableDatabase();
			db.execSQL(sql, args);
	 		this.closeDatabase();
	 	}
	  
	 	public ImageContent getBookImage(String BookId, String ImageId) {
	 		ImageContent img = new ImageContent();

		     String sql = "select id, BookId, ImageId, PageId, ImageRes, imgWidth, imgHeight from tbl_BookImage where BookId = " 
		     		       + BookId + " and ImageId = " + ImageId;
		     // Empty condition and order strings make sqlStatementHandler return the query
		     // unchanged.
		     Cursor c = rowQuery(sqlStatementHandler(sql, "", ""));

		     // If no image matches, an empty ImageContent is returned. The image bytes are read
		     // from column 4 as a blob.
		     if (c.moveToFirst()) {
  				 img.setBookId(c.getString(1));
  				 img.setId(c.getString(0));
  				 img.setImageId(c.getString(2));
  				 img.setImageRes(c.getBlob(4));
  				 img.setimgHeight(c.getString(6));
  				 img.setimgWidth(c.getString(5));
  				 img.setPageId(c.getString(3));
		     }
	 		c.close();
	 		this.closeDatabase();
	 		return img;
	 	}
	 	
	 /**
	  * end of functions for Image
      */

}
