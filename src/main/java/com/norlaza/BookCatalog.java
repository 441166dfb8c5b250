/*
 * Builds and keeps the book tree: one class serves as root, shelf, download queue, online folder,
 * multi-volume package and single book, told apart by its id kind. Local .norlaza files are
 * scanned into the shelf, grouped into packages by their first 11 id characters, and ordered by
 * saved list files; online catalogs arrive as XML and are parsed into the same tree. Scanned bar
 * or QR codes fetch signed book info, cover, spine, key and deadline, then queue the book on the
 * shared download list, which runs at most three downloads at once. State is shared through
 * statics: the id registry mBookList, the shelf and queue singletons, the cover cache and one
 * Handler that gets every message from the worker threads. init() must run before use, and each
 * call is balanced by onExit() through a reference count.
 */
package com.norlaza;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.mivetor.lead21.api.Lead21;
import com.mivetor.lead21.api.unity.Book;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHeader;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class BookCatalog {
    /**
     * Storage layout: downloaded books live under sBookPath, and every per-book side file (cover,
     * spine, key, partial download, new flag, info reply, deadline, list files) sits in a folder
     * under sDataPath, named after the book id.
     */
    public 		static final String 	sDataPath 			= "/sdcard/norlaza/data";
    public 		static final String 	sBookPath 			= "/sdcard/norlaza/book2";
    public 		static final String 	sThumbPath 			= sDataPath + "/thumb2";
    public 		static final String 	sSpinePath 			= sDataPath + "/spine2";
    public 		static final String 	sKeyPath 			= sDataPath + "/key";
    public		static final String		sTempPath			= sDataPath + "/temp";
    public 		static final String 	sNewPath  	 		= sDataPath + "/new2";
    public 		static final String 	sBookInfoPath 		= sDataPath + "/bookinfo";
    public 		static final String 	sDeadlinePath		= sDataPath + "/deadline";
    public 		static final String 	sBookListPath		= sDataPath + "/booklist";

    public static final String	sQrCodeUrl = "http://t.shelfhost.example/GetQrCodeInfo.aspx?qrcode=";

    /**
     * Catalog kinds, stored in id and sent as arg1 of every Handler message. Values below
     * CATALOG_CHILD are the fixed top-level catalogs; CHILD is a folder or group, PACKAGE a
     * multi-volume group and BOOK a single title.
     */
    public 		static final int 	CATALOG_ROOT				= 0;
    public		static final int	CATALOG_SOUNDBOOK			= 1;
    public 		static final int 	CATALOG_CARTOON				= 2;
    public		static final int	CATALOG_MYSHELF				= 3;
    public 		static final int 	CATALOG_DOWNLOAD			= 4;
    public 		static final int 	CATALOG_CHILD				= 16;
    public		static final int	CATALOG_PACKAGE				= 17;
    public		static final int	CATALOG_BOOK				= 18;

    /**
     * Handler what codes for errors and reconnection, placed above the range used by the other
     * what codes.
     */
    public		static final int	CATALOG_ERROR				= 0x100;
    public		static final int	CATALOG_RECONNECTED			= 0x200;

    /**
     * Handler what codes share one numbering with the codes declared near loadThumbs(), so a new
     * code must not reuse 1 to 8 or 0x11 to 0x17.
     */
    public		static final int 	BOOKKEYDOWNLOADED			= 7;
    public 		static final int	BOOKDOWNPAUSERESUME			= 8;
    public 		static final int 	BOOKADDED					= 0x11;
    public 		static final int 	BOOKREMOVED					= 0x12;
    public 		static final int 	BOOKBATCHDELETED			= 0x13;
    public 		static final int 	CATALOGDOWNLOADING			= 0x14;
    public 		static final int	BOOKDOWNLOAD_ASK			= 0x15;
    public 		static final int 	BOOKEXISTED					= 0x16;
    public 		static final int	BOOKIMPORTED				= 0x17;

    // Resolves external entities to nothing so parsed XML cannot pull in outside content.
    static final EntityResolver sNoExternalEntities = new EntityResolver() {
        public InputSource resolveEntity(String publicId, String systemId) {
            return new InputSource(new StringReader(""));
        }
    };

    /**
     * Single receiver for the messages of every catalog; the send methods post nothing while it is
     * null. Messages are posted from worker threads, so the Handler is how results reach the
     * thread that owns its looper.
     */
    static Handler 		mHandler 					= null;
    /**
     * Message text and numeric result of the last activateCode() reply; resultId stays -1 when no
     * reply was parsed.
     */
    String				resultStr;
    int					resultId;
    /**
     * Unload means nothing runs, Waiting means queued on the download list, and Stopped means a
     * running download was halted; downloadBook() checks for Stopped between chunks.
     */
    enum LoadState {
        Unload,
        Loading,
        Loaded,
        Failed,
        Stopped,
        Waiting
    }
    /**
     * Catalog kind from the CATALOG_ constants; the kind tests such as isPackage() and the
     * branches of load() read it.
     */
    int					id;
    /**
     * Volume count taken from a saved list or a scanned code; getCount() reports it only until
     * real children are added.
     */
    int					childCount;
    String				bookId;
    String				bookName;
    String				bookDesc;
    String				bookPath;
    /**
     * For catalogs the XML address to fetch, for books the file to download; a book without one
     * takes the QR code info path in load().
     */
    private String		url;
    /**
     * Set while the thread of loadThumbs() runs; stopLoadThumbs() clears it and the thread checks
     * it around each child.
     */
    public boolean		mIsLoadThumbs 				= false;
    /**
     * Number of leading children whose covers loadThumbs() has already decoded into mThumbs.
     */
    public int			mLoadChildCount				= 0;
    /**
     * Whole days until the deadline, truncated and plus one, recomputed by checkDate().
     */
    int					expiryDay					= 0;
    int					mDownloadChildCount			= -1;	// -1: not counted yet, >=0: number of downloaded children
    /**
     * Mark for the next batchDelete(), set through setDelete().
     */
    boolean				mWillDelete;
    /**
     * Mirrors the new-flag file: set on creation when that file exists and after a finished
     * download, cleared by batchDelete().
     */
    boolean				mNewFile;
    /**
     * Download progress as a fraction from 0 to 1; it is saved in the download list file and
     * restored from it.
     */
    float				mLoadPercent;
    /**
     * Lead21 book description parsed from the key file and cached by getLeadBookInfo().
     */
    Book				leadBook;
    /**
     * Number of running downloads; only the value on mDownloadList is used, and downloadBook()
     * keeps it balanced through its finally block.
     */
    int					mDownloadCount;
    /**
     * Cover and spine URLs from the catalog or book info; mCoverHost and mSpineHost take
     * precedence once they are known.
     */
    private 	String 	thumb_url;
    private 	String 	spine_url;
    /**
     * Owning node; isMyShelf() walks these links upward and CatalogParser pops to it at each end
     * tag.
     */
    BookCatalog			parentCatalog;
    private		String 	code;
    /**
     * Expiry date cached by getDeadline() or set by getBookInfo().
     */
    private		Date	deadline;
    private 	String	libId;
    private		String	libName;
    Rect rect;

    LoadState 						mLoadState;
    /**
     * Ordered contents; addChild, insertChild and remove lock on this list itself.
     */
    private ArrayList<BookCatalog> 	children				= new ArrayList<BookCatalog>();
    
    /**
     * Books folder on a second storage volume, set by init() from the environment; it stays empty
     * when no such volume is reported.
     */
    public static String sBookPath2 = "";

    static BookCatalog getRoot() {
		return mRootCatalog;
	}
	
	/**
	 * Counts init() calls not yet matched by onExit(); the shared static state is cleared when it
	 * returns to zero.
	 */
	static int 						refCount				= 0;
	static int 						mMaxBookCount			= 300;

    /**
     * Decoded covers keyed by book id, shared by every catalog.
     */
    static Map<String, Bitmap>	mThumbs 			= new HashMap<String, Bitmap>();
    /**
     * Registry of single-book entries by id; createBook() returns the registered object instead of
     * a new one, so one id maps to one object across shelf, queue and catalogs.
     */
    static Map<String, BookCatalog>	mBookList		= new HashMap<String, BookCatalog>();
    static Bitmap				mDefaultThumb;
    /**
     * Hosts read from the catalog root; once set they replace the per-book URLs in
     * downloadThumb(), downloadSpine() and downloadBook().
     */
    static String				mCoverHost;
    static String				mNorlazaHost;
    static String				mSpineHost;
    /**
     * Fixed top-level catalogs made at class load; parsed online folders are attached to the
     * sound-book or cartoon one according to their issoundbook flag.
     */
    static BookCatalog	mRootCatalog 				= new BookCatalog(CATALOG_ROOT);
    static BookCatalog	mSoundBookCatalog			= new BookCatalog(CATALOG_SOUNDBOOK);
    static BookCatalog	mCartoonBookCatalog			= new BookCatalog(CATALOG_CARTOON);
    /**
     * Plain folder node, used for the fixed sound-book folders and as a throwaway holder while
     * parsing XML.
     */
    BookCatalog() {
        id = CATALOG_CHILD;
        mLoadState = LoadState.Unload;
    }
    /**
     * The shelf and download list need no fetch, so they start Loaded and load() only posts
     * CATALOGDOWNLOADED for them; all other kinds start Unload.
     */
    BookCatalog(int type) {
        id = type;
        mDownloadChildCount = -1;
        mWillDelete = false;
        mLoadState = LoadState.Unload;
        switch (id) {
	        case CATALOG_DOWNLOAD:
	        	bookName = "下载列表";
	        	mLoadState = LoadState.Loaded;
	        	break;
        	case CATALOG_MYSHELF:
        		bookName = "我的书架";
        		mLoadState = LoadState.Loaded;
        		break;
        }

    }

    /**
     * Shared shelf and download queue; downloadBook(), the running count and the saved download
     * list belong to mDownloadList.
     */
    static BookCatalog 	mMyBookList			= new BookCatalog(CATALOG_MYSHELF);
    static BookCatalog 	mDownloadList		= new BookCatalog(CATALOG_DOWNLOAD);
    /**
     * mDownloadListener is a per-instance object, so the call that removes it must be made on the
     * same catalog that added it; init() adds it and onExit() removes it.
     */
    void setLeadBookDownloadListener(boolean bAdd) {
    	if (bAdd)
    		Lead21.getInstance().addOnDownloadBookListeners(mDownloadListener);
    	else
    		Lead21.getInstance().removeOnDownloadBookListeners(mDownloadListener);
    }
    /**
     * Finds a queue entry by id ignoring case, or null; every entry needs a non-null bookId.
     */
    BookCatalog 	getDownBook(String strBookId) {
    	BookCatalog b = null;
    	for (BookCatalog c : mDownloadList.children) {
    		if (c.bookId.equalsIgnoreCase(strBookId))
    			return c;
    	}
    	return b;
    }
    /**
     * Maps a Lead21 file id back to its queue entry; only Lead21 books are compared, and their
     * file id is the book id minus its first six characters.
     */
    BookCatalog 	getDownLeadBook(String strLeadFileId) {
    	BookCatalog b = null;
    	for (BookCatalog c : mDownloadList.children) {
    		if (c.isLeadBook() && c.getLeadBookFileId().equalsIgnoreCase(strLeadFileId))
    			return c;
    	}
    	return b;
    }
    /**
     * Relays Lead21 download events to the matching queue entry, which turns them into the same
     * Handler messages as other downloads; events for books not in the queue are dropped.
     */
    private Lead21.OnDownloadBookListener mDownloadListener = new Lead21.OnDownloadBookListener(){

        @Override
        public void onDownloadStarted(Book book) {
        }

        @Override
        public void onProgress(Book book, int progress, String speed) {
        	BookCatalog b = getDownLeadBook(book.fileId);
        	if (b != null)
        		b.onDownloadProgress(progress, speed);
        }

        @Override
        public void onDownloadFinished(Book book) {
        	BookCatalog b = getDownLeadBook(book.fileId);
        	if (b != null)
        		b.onDownloadFinish();
        }

        @Override
        public void onDownloadFailed(Book book) {
        	BookCatalog b = getDownLeadBook(book.fileId);
        	if (b != null)
        		b.onDownloadFail();
        }

        @Override
        public void onDownloadPaused(Book book) {
        }

        @Override
        public void onDownloadRemoved(Book book) {
        }
    };
    void onDownloadStart() {
    }
    /**
     * Lead21 reports whole percent; e.g. 45 becomes 0.45, the fraction used everywhere else.
     */
    void onDownloadProgress(int progress, String speed) {
		mLoadPercent = progress / 100.0F;
		sendMessage(BookCatalog.BOOKDOWNLOADING);
    }
    void onDownloadFail() {
    	mLoadState = LoadState.Failed;
		sendMessage(BOOKDOWNLOADFAILED);
    }
    void onDownloadFinish() {
    	mLoadState = LoadState.Loaded;
		sendMessage(BOOKDOWNLOADED);
    }
    /**
     * Reads bookinfo/bookname from a saved info reply; returns null when the reply holds an error
     * element, lacks bookinfo, or cannot be read or parsed.
     */
    String getBookNameByBookInfo(File file) {
		String bookName = null;

		FileInputStream is;
		try {
			is = new FileInputStream(file);
			SAXReader saxReader = new SAXReader();
			saxReader.setEntityResolver(sNoExternalEntities);
			Document doc = saxReader.read(is);
			Element root = doc.getRootElement();
			Element errNode = (Element) root.selectSingleNode("error");
			if (errNode == null) {
				Element ele = (Element) root.selectSingleNode("bookinfo");
				if (ele != null) {
					bookName = ele.selectSingleNode("bookname").getText();
				}
			}
		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
    	return bookName;
    }
    /**
     * Codes of exactly 13 characters are bar codes and carry no name. For WBOOK or SBOOK codes the
     * third ampersand-separated field, minus its first five characters, is decoded with
     * UrlBase64.decode into the name.
     */
    String getBookNameByQrCode(File file) {
    	String bookName = null;
		try {
	    	FileReader fr = new FileReader(file);
	    	BufferedReader br = new BufferedReader(fr);
	    	String qrCode = br.readLine();
	    	if (qrCode.length() != 13) {
	    		int nStart = qrCode.indexOf("WBOOK");
	    		if (nStart >= 0) {
	    			String code = qrCode.substring(nStart);
	    			String[] arr = code.split("\\&");
	    			String bookId = arr[1].substring(3);
	    			bookName = UrlBase64.decode(arr[2].substring(5));
	    		} else {
	    			nStart = qrCode.indexOf("SBOOK");
	    			if (nStart >= 0) {
	    				String code = qrCode.substring(nStart);
	    				String[] arr = code.split("\\&");
	        			String bookId = arr[1].substring(3);
	        			bookName = UrlBase64.decode(arr[2].substring(5));
	    			}
	    		}
	    	}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bookName;
    }
    /**
     * Resolves a display name in order: the field, the saved QR code, the saved info reply, then
     * the Lead21 title or the title inside the book file, falling back to the id. Only the first
     * sources are stored in bookName; the last ones are recomputed on every call.
     */
    String getBookName() {
		String bookName;
		if (this.bookName != null && !this.bookName.isEmpty())
			return this.bookName;

		File file;
		file = getQrCodeFile();
		if (file.exists()) {
			this.bookName = getBookNameByQrCode(file);
			if (this.bookName != null && !this.bookName.isEmpty())
				return this.bookName;
		}
		file = getBookInfoFile();
		if (file.exists()) {
			this.bookName = getBookNameByBookInfo(file);
			if (this.bookName != null && !this.bookName.isEmpty())
				return this.bookName;
		}
		if (isLeadBook()) {
			Book b = getLeadBookInfo();
    		bookName = b != null ? b.cnTitle : bookId;
		} else {
			NorlazaReader reader = new NorlazaReader(bookId);
			if (reader.OpenFile(getFilePath())) {
				bookName = reader.GetTitle();
			} else {
				bookName = bookId;
			}
		}
		return bookName;
    }
    /**
     * Real children win; the declared childCount covers packages whose volumes have not been added
     * yet.
     */
    int getCount() {
        return children.size() > 0 ? children.size() : childCount;
    }
    int getCount(boolean bOnlyDownload) {
    	return bOnlyDownload ? getDownloadCount() : children.size();
    }
    /**
     * Writes one id;count line per shelf entry, e.g. a 3-volume package gives id;3 and a single
     * book id;0, and saves each package's volume order too. The file is written under a _2 name
     * and renamed to mybooklist only after every line is out, so a failed write leaves the earlier
     * list.
     */
    void saveBookList() {
    	File file = new File(sBookListPath + "/mybooklist_2");
    	if (file.exists())
    		file.delete();
    	try {
			file.createNewFile();
	    	FileWriter fw = new FileWriter(file);
	    	BufferedWriter bw = new BufferedWriter(fw);
	    	for (BookCatalog c : children) {
	    		bw.write(c.bookId + ";" + c.getCount());
	    		bw.newLine();
	    		if (c.isPackage()) {
	    			c.saveChildBookList();
	    		}
	    	}
	    	bw.flush();
	    	bw.close();
	    	fw.close();
	    	File fileOld = new File(sBookListPath + "/mybooklist");
	    	file.renameTo(fileOld);
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    /**
     * Stores this package's volume order, one id per line, with the same write-then-rename step.
     */
    void saveChildBookList() {
    	File file = new File(sBookListPath + "/" + bookId + "_2");
    	if (file.exists())
    		file.delete();
    	try {
			file.createNewFile();
	    	FileWriter fw = new FileWriter(file);
	    	BufferedWriter bw = new BufferedWriter(fw);
	    	for (BookCatalog c : children) {
	    		bw.write(c.bookId);
	    		bw.newLine();
	    	}
	    	bw.flush();
	    	bw.close();
	    	fw.close();
	    	File fileOld = new File(sBookListPath + "/" + bookId);
	    	file.renameTo(fileOld);
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    /**
     * Rebuilds the volume list from the saved order; an empty line ends the read and ids rejected
     * by createBook() are dropped. A read error keeps the lines read before it.
     */
    void loadChildBookList() {
		File file = new File(sBookListPath + "/" + bookId);
		if (file.exists()) {
			ArrayList<BookCatalog> bookList = new ArrayList<BookCatalog>();
			try {
				FileReader fr = new FileReader(file);
				BufferedReader br = new BufferedReader(fr);
				String str = br.readLine();
				while (str != null && !str.isEmpty()) {
					BookCatalog book = createBook(str);
					if (book != null) {
						bookList.add(book);
					}
					str = br.readLine();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			children.clear();
			children.addAll(bookList);
		}
    }
    /**
     * Reorders the scanned shelf by the saved list. Counts above 1 are packages, reusing the
     * scanned package with that id or creating one; other ids use the registered book, or are
     * created only if a QR code or info file still exists. Entries the scan found but the list
     * lacks are put in front.
     */
    void loadBookList() {
		File file = new File(sBookListPath + "/mybooklist");
		if (file.exists()) {
			// Create an temp book list for change.
	    	Map<String, BookCatalog> tempList = new HashMap<String, BookCatalog>();
	    	for (BookCatalog c : children) {
	    		if (c.isPackage()) {
	    			tempList.put(c.bookId, c);
	    		}
	    	}

	    	ArrayList<BookCatalog> bookList = new ArrayList<BookCatalog>();
			try {
				FileReader fr = new FileReader(file);
				BufferedReader br = new BufferedReader(fr);
				String str = br.readLine();
				while (str != null && !str.isEmpty()) {
					String[] arr = str.split("\\;");
					// Lines not of the form id;count are skipped.
					if (arr.length != 2) {
						str = br.readLine();
						continue;
					}
					String strBookId = arr[0];
					int nChildCount = Integer.parseInt(arr[1]);
					if (nChildCount > 1) {
						BookCatalog pack = tempList.get(strBookId);
						if (pack != null) {
							bookList.add(pack);
						} else {
							pack = new BookCatalog(CATALOG_PACKAGE);
							pack.bookId = strBookId;
							pack.childCount = nChildCount;
							pack.mLoadState = LoadState.Loaded;
							pack.parentCatalog = this;
							bookList.add(pack);
						}
						// Runs for reused packages too, so the saved volume order replaces the
						// volumes the scan found.
						pack.loadChildBookList();
					} else {
						BookCatalog c = mBookList.get(strBookId);
						if (c != null) {
							bookList.add(c);
						} else {
						// Create book catalog.
							File qrCodeFile = getQrCodeFile(strBookId);
							File bookInfoFile = getBookInfoFile(strBookId);
							if (qrCodeFile.exists() || bookInfoFile.exists()) {
								c = createBook(strBookId);
								if (c != null)
									bookList.add(c);
							}
						}
					}
					str = br.readLine();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Each unlisted entry is inserted at index 0 in scan order, so new entries A then B
			// end up as B, A, followed by the saved entries.
			tempList.clear();
			for (BookCatalog c : bookList) {
				tempList.put(c.bookId, c);
			}
			for (BookCatalog c : children) {
				if (tempList.get(c.bookId) == null) {
					bookList.add(0, c);
				}
			}
			children.clear();
			children.addAll(bookList);
		}
    }
    /**
     * One id;fraction line per queued book, e.g. a half-done book gives id;0.5, written through
     * the same _2 name and rename.
     */
    void saveDownloadList() {
    	File file = new File(sBookListPath + "/downloadlist_2");
    	if (file.exists())
    		file.delete();
    	try {
			file.createNewFile();
	    	FileWriter fw = new FileWriter(file);
	    	BufferedWriter bw = new BufferedWriter(fw);
	    	for (BookCatalog c : children) {
	    		bw.write(c.bookId + ";" + c.mLoadPercent);
	    		bw.newLine();
	    	}
	    	bw.flush();
	    	bw.close();
	    	fw.close();
	    	File fileOld = new File(sBookListPath + "/downloadlist");
	    	file.renameTo(fileOld);
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    /**
     * Requeues only books already in mBookList, so the shelf scan must run first; each gets its
     * saved fraction back and duplicates are skipped.
     */
    void loadDownloadList() {
		File file = new File(sBookListPath + "/downloadlist");
		if (file.exists()) {
			try {
				FileReader fr = new FileReader(file);
				BufferedReader br = new BufferedReader(fr);
				String str = br.readLine();
				while (str != null && !str.isEmpty()) {
					String[] arr = str.split("\\;");
					if (arr.length != 2) {
						str = br.readLine();
						continue;
					}
					String strBookId = arr[0];
					BookCatalog book = mBookList.get(strBookId);
					if (book != null) {
						book.mLoadPercent = Float.parseFloat(arr[1]);
						if (!mDownloadList.hasChild(book))
							mDownloadList.addChild(book);
					}
					str = br.readLine();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    }
    /**
     * Counts volumes: a package adds its getCount() and any other entry adds one, e.g. one
     * 3-volume package and two books give 5.
     */
    int getTotalCount() {
    	int nCount = 0;
        ListIterator<BookCatalog> li = children.listIterator();

        BookCatalog child;
        while (li.hasNext()) {
            child = li.next();
            if (child.isPackage()) {
            	nCount += child.getCount();
            } else {
            	nCount++;
            }
        }
        return nCount;
    }
    /**
     * Counts downloaded volumes, using each package's cached mDownloadChildCount and filling it
     * from getDownloadCount() while it is still -1.
     */
    int getDownloadTotalCount() {
    	int nCount = 0;
        ListIterator<BookCatalog> li = children.listIterator();

        BookCatalog child;
        while (li.hasNext()) {
            child = li.next();
            if (child.isPackage()) {
            	if (child.mDownloadChildCount < 0)
            		child.mDownloadChildCount = child.getDownloadCount();
            	nCount += child.mDownloadChildCount;
            } else {
            	if (child.loaded())
            		nCount++;
            }
        }
        return nCount;    	
    }
    ArrayList<BookCatalog> 		getData() {
        return children;
    }
    ArrayList<BookCatalog> 		getData(boolean bOnlyDownload) {
    	return bOnlyDownload ? getDownloadList() : children;
    }

    /**
     * Entries shown in downloaded-only mode: packages with at least one loaded volume, and loaded
     * single entries.
     */
    ArrayList<BookCatalog> 		getDownloadList() {
    	ArrayList<BookCatalog> list = new ArrayList<BookCatalog>();
        ListIterator<BookCatalog> li = children.listIterator();

        BookCatalog child;
        while (li.hasNext()) {
            child = li.next();
            if (child.isPackage()) {
            	if (child.hasBookDownloaded())
            		list.add(child);
            } else {
            	if (child.loaded())
            		list.add(child);
            }
        }
        return list;
    }
    /**
     * Same filter as getDownloadList(), counted; a package counts once however many volumes are
     * loaded.
     */
    int		getDownloadCount() {
    	int nCount = 0;
        ListIterator<BookCatalog> li = children.listIterator();

        BookCatalog child;
        while (li.hasNext()) {
            child = li.next();
            if (child.isPackage()) {
            	if (child.hasBookDownloaded()) {
            		nCount++;
            	}
            } else {
            	if (child.loaded())
            		nCount++;
            }
        }
        return nCount;
    }
    /**
     * Keeps the cached count in step once it has been computed; while it is -1 the next
     * getDownloadTotalCount() recounts, and it never drops below 0.
     */
    void 		increaseDownload() {
    	if (mDownloadChildCount >= 0)
    		mDownloadChildCount++;
    }
    void 		decreaseDownload() {
    	if (mDownloadChildCount > 0)
    		mDownloadChildCount--;
    }
    /**
     * True for the shelf itself and anything below it, found by walking parentCatalog links.
     */
    boolean 	isMyShelf() {
    	return id == CATALOG_MYSHELF ? true : parentCatalog != null ? parentCatalog.isMyShelf() : false;
    }
    boolean 	isMyShelfRoot() {
    	return id == CATALOG_MYSHELF;
    }
    
    /**
     * A package is new when any volume is new or its own flag is set.
     */
    boolean		isNewFile() {
    	if (isPackage()) {
			for (BookCatalog child : children) {
				if (child.isNewFile()) {
					return true;
				}
			}
			return mNewFile;
    	} else {
    		return mNewFile;
    	}
    }


    boolean 	isDownloadList() {
    	return id == CATALOG_DOWNLOAD;
    }
    boolean 	isChild() {
    	return id == CATALOG_CHILD;
    }
    boolean 	isPackage() {
    	return id == CATALOG_PACKAGE;
    }
    boolean 	isBook() {
    	return id == CATALOG_BOOK;
    }
    boolean		isOnline() {
    	return id == CATALOG_SOUNDBOOK || id == CATALOG_CARTOON;
    }
    /**
     * Id prefix rules: a leading 2 marks sound books, Li free books (exempt from the daily limit
     * in createBookByCode), LD Lead21 books. These tests need a non-empty bookId.
     */
    boolean		isSoundBook() {
    	return bookId.charAt(0) == '2';
    }
    boolean 	isFreeBook() {
    	return bookId.startsWith("Li");
    }
    boolean 	isDelete() {
    	return mWillDelete;
    }
    void		setDelete(boolean bDelete) {
    	mWillDelete = bDelete;
    }
    /**
     * Walks backwards so children.remove(i) never shifts an index not yet visited. With bOk false
     * the marks are only cleared; either way the result is the number of marked entries, e.g. 2
     * marked of 5 returns 2.
     */
    int 		batchDelete(boolean bOk) {
    	int nCount = 0;
    	for (int i = children.size() - 1; i >= 0; i--) {
    		BookCatalog child = children.get(i);
    		if (child.isDelete()) {
        		child.setDelete(false);
    			if (bOk) {
    				// Deletes the book file and key, resets state and flag, closes the book in the
    				// reader, then drops it here and lowers the package's downloaded count.
    				File file = child.getFile();
    				file.delete();
    				child.getKeyFile().delete();
    				child.mLoadState = LoadState.Unload;
    				child.mNewFile = false;
    				NorlazaReader.CloseFile(child.bookId);
    				children.remove(i);
    				if (child.parentCatalog != null)
    					child.parentCatalog.decreaseDownload();
    			}
    			nCount++;
    		}
    	}
    	return nCount;
    }
    /**
     * Deletes every local file of the book and unregisters it, so a later createBook() for that id
     * starts from scratch.
     */
    void		deleteBook() {
    	deleteBookFile();
    	mBookList.remove(bookId);
    }

    /**
     * Removes the book and each side file derived from its id; for Lead21 books the library's
     * local copy is deleted as well.
     */
    void		deleteBookFile() {
    	File file = getFile();
    	if (file.exists())
    		file.delete();
    	file = getNewFile();
    	if (file.exists())
    		file.delete();
    	file = getLogFile();
    	if (file.exists())
    		file.delete();
    	file = getQrCodeFile();
    	if (file.exists())
    		file.delete();
    	file = getDeadlineFile();
    	if (file.exists())
    		file.delete();
    	file = getBookInfoFile();
    	if (file.exists())
    		file.delete();
    	file = getTempFile();
    	if (file.exists())
    		file.delete();
    	file = getThumbFile();
    	if (file.exists())
    		file.delete();
    	file = getSpineFile();
    	if (file.exists())
    		file.delete();
    	if (isLeadBook()) {
    		Book b = getLeadBookInfo();
    		if (b != null) {
    			ArrayList<Book> books = new ArrayList<Book>();
    			books.add(b);
    			Lead21.getInstance().deleteLocalBooks(books);
    		}
    	}
    }
    /**
     * Matches by identity and updates childCount, so getCount() stays right after the last volume
     * goes.
     */
    void		removeBook(BookCatalog book) {
    	for (int i = children.size() - 1; i >= 0; i--) {
    		BookCatalog child = children.get(i);
    		if (book == child) {
    			children.remove(i);
    			childCount = children.size();
    			break;
    		}
    	}
    }
    void 		setUrl(String url) {
        this.url = url;
    }
    /**
     * Copies kind, id and name and adds the same child objects, so both catalogs then share
     * children.
     */
    void 		copyTo(BookCatalog c) {
        c.id = id;
        c.bookId = bookId;
        c.bookName = bookName;
        ListIterator<BookCatalog> it = children.listIterator();
        while (it.hasNext()) {
            c.addChild(it.next());
        }
    }
    /**
     * Balances init(): unregisters this instance's listener and stops running downloads on the
     * shared queue; static state is cleared only when the last user exits.
     */
    void 		onExit() {
    	refCount--;
    	setLeadBookDownloadListener(false);
    	mDownloadList.stopDownloadAll();
    	if (refCount == 0)
    		clear();
    }
    /**
     * Persists both shared lists, e.g. after getBookInfo() renamed an entry.
     */
    void		onListChanged() {
    	mMyBookList.saveBookList();
    	mDownloadList.saveDownloadList();
    }

    /**
     * Day of year of the current count and the number of coded imports that day; both are saved in
     * the td file of the app folder.
     */
    static int				mEnterDay					= -1;
    static int				mTodayDownloadCount			= 0;
    /**
     * A change of day since the last call resets the count before the saved value is read;
     * loadTodayDownloadCount() keeps the saved count only if it was stored for the same day.
     */
    void		initEnterDate() {
		Calendar cal = Calendar.getInstance();
    	int day = cal.get(Calendar.DAY_OF_YEAR);
    	if (mEnterDay == -1)
    		mEnterDay = day;
    	else if (mEnterDay != day) {
    		mEnterDay = day;
    		mTodayDownloadCount = 0;
    	}
    	loadTodayDownloadCount();
    }
    /**
     * Daily import limit: counts 0 to 9 pass and are incremented and saved, so ten imports pass
     * per day. E.g. at 9 the call passes and stores 10; the next call sees 10 > 9 and returns
     * true.
     */
    boolean		exceedDayMaxDownload() {
    	boolean result = false;
		Calendar cal = Calendar.getInstance();
    	int day = cal.get(Calendar.DAY_OF_YEAR);
    	if (mEnterDay != day) {
    		mEnterDay = day;
    		mTodayDownloadCount = 0;
    	}
    	if (mTodayDownloadCount > 9) {
    		result = true;
    	} else {
    		mTodayDownloadCount++;
    		saveTodayDownloadCount();
    	}
    	return result;
    }
    void		saveTodayDownloadCount() {
		File file = new File(NorlazaService.appDir + "/td");
    	saveTodayDownloadCount(file);
    }
    void		loadTodayDownloadCount() {
		File file = new File(NorlazaService.appDir + "/td");
    	loadTodayDownloadCount(file);
    }
    /**
     * Writes the day of year, then the count, one per line.
     */
    void		saveTodayDownloadCount(File file) {
    	if (file.exists())
    		file.delete();
		try {
			file.createNewFile();
	    	FileWriter fw = new FileWriter(file);
	    	BufferedWriter bw = new BufferedWriter(fw);
	    	bw.write(String.valueOf(mEnterDay));
	    	bw.newLine();
	    	bw.write(String.valueOf(mTodayDownloadCount));
	    	bw.flush();
	    	bw.close();
	    	fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    /**
     * A missing or malformed line is caught and leaves the current count.
     */
    void		loadTodayDownloadCount(File file) {
    	if (file.exists()) {
    		try {
    			BufferedReader br = new BufferedReader(new FileReader(file));
    			if (Integer.parseInt(br.readLine()) == mEnterDay)
    				mTodayDownloadCount = Integer.parseInt(br.readLine());
    			br.close();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    }
    /**
     * Sets up folders, the Lead21 listener and the daily counter, fetches activation codes on a
     * background thread and scans the shelf on the calling thread. Each call must be matched by
     * onExit().
     */
    void 		init() {
    	refCount++;
    	setLeadBookDownloadListener(true);
    	initEnterDate();
        File file = new File(sBookPath);
        if (!file.exists())
            file.mkdirs();

        file = new File(sDataPath);
        if (!file.exists()) {
            file.mkdirs();
        }

        file = new File(sThumbPath);
        if (!file.exists()) {
            file.mkdirs();
        }

        // sDataPath already exists at this point, so its subfolders only need mkdir.
        file = new File(sSpinePath);
        if (!file.exists()) {
            file.mkdir();
        }

        file = new File(sKeyPath);
        if (!file.exists())
            file.mkdir();
        
        file = new File(sTempPath);
        if (!file.exists()) {
        	file.mkdir();
        }
        
        file = new File(sNewPath);
        if (!file.exists())
            file.mkdir();
        
        file = new File(sBookInfoPath);
        if (!file.exists()) {
        	file.mkdir();
        }
        
        file = new File(sDeadlinePath);
        if (!file.exists()) {
        	file.mkdir();
        }
        
        file = new File(sBookListPath);
        if (!file.exists()) {
        	file.mkdir();
        }

        file = new File(sDataPath + "/desc");
        if (!file.exists()) {
        	file.mkdir();
        }

        file = new File(sDataPath + "/log");
        if (!file.exists()) {
        	file.mkdir();
        }
        
        // A .nomedia file asks Android's media scanner to skip the folder.
        createNoMedia(sDataPath + "/desc");
        createNoMedia(sThumbPath);
        createNoMedia(sSpinePath);
        createNoMedia(sKeyPath);
        
        // The second volume comes from SECOND_VOLUME_STORAGE, falling back to SECONDARY_STORAGE;
        // when neither is set sBookPath2 stays empty and only sBookPath is scanned.
        Map<String, String> env = System.getenv();
        String extPath = env.get("SECOND_VOLUME_STORAGE");
		if (extPath == null) {
			extPath = env.get("SECONDARY_STORAGE");
		}
		
		if (extPath != null) {
			sBookPath2 = extPath + "/norlaza/book2";
		}

		NorlazaReader.SetUID(NorlazaService.uid);

		// Get code from server.
        Thread t = new Thread() {
			@Override
			public void run() {
				mMyBookList.getAllCodeFromServer();
			}
        };
        t.start();

        // The shelf is Loaded from its constructor, so load() here only posts CATALOGDOWNLOADED
        // after the scan.
        mMyBookList.loadMyShelf();
        mMyBookList.load();

        if (!AppSetting.isOffline()) {

        }
    }

    /**
     * Drops every shelf and queue entry, the id registry and the decoded covers.
     */
    static void clear() {
    	mMyBookList.removeAll();
    	mDownloadList.removeAll();
    	mBookList.clear();
    	mThumbs.clear();
    }
    /**
     * Empties packages first, then this list.
     */
    void 		removeAll() {
    	for (BookCatalog c : children) {
			if (c.isPackage()) {
				c.removeAll();
			}
		}
    	children.clear();
    }
    
    /**
     * Copies only when the target is absent, so an existing file is never overwritten; it copies 1
     * KB chunks until read returns -1.
     */
    void 		copyFile2Sdcard(InputStream in, File file) {
    	if (!file.exists()) {
    		try {
				file.createNewFile();
				FileOutputStream out = new FileOutputStream(file);
				byte[] buf = new byte[1024];
				int nRead;
				nRead = in.read(buf);
	            while (nRead >= 0) {
	            	out.write(buf, 0, nRead);
	            	nRead = in.read(buf);
	            }
	            out.flush();
	            out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    }
    
    /**
     * Seeds bundled books while the registry is empty: each line of books/url.txt is treated like
     * a scan without an info fetch, then its cover and spine are copied out of the assets.
     */
    void 		loadPrebook(AssetManager am) {
    	if (mBookList.isEmpty()) {
    		try {
				InputStream in = am.open("books/url.txt");
				InputStreamReader sr = new InputStreamReader(in);
				BufferedReader br = new BufferedReader(sr);
				String str;
				while (true) {
					str = br.readLine();
					if (str == null)
						break;
		            // For WBOOK codes getBookByQrCode() leaves the parsed id in this.bookId; it is
		            // taken and cleared so this catalog keeps no id.
		            if (getBookByQrCode(str, false, false)) {
		            	String strBookId = bookId;
		            	bookId = null;
		                Log.d("prebook", strBookId);
		            	copyFile2Sdcard(am.open("books/thumb/cover/" + strBookId + ".jpg"), getThumbFile(strBookId));
		            	copyFile2Sdcard(am.open("books/thumb/spine/" + strBookId + ".jpg"), getSpineFile(strBookId));
		            }
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    }
    /**
     * Full rescan: clears shelf and queue, scans the main then the secondary books folder, then
     * applies the saved order and queue.
     */
    void 		loadMyShelf() {
    	removeAll();
    	mDownloadList.removeAll();
        loadMyShelf(sBookPath, false);
    	if (!sBookPath2.isEmpty()) {
    		// Add books from the secondary storage.
    		loadMyShelf(sBookPath2, false);
    	}
    	loadBookList();
    	loadDownloadList();
    }
    /**
     * Collects .norlaza names, whose text before the extension is the book id, sorts them ignoring
     * case and groups neighbours into packages. Subfolders are collected only when bRecursive is
     * true; a folder with a .group file then becomes a nested group, and others merge into this
     * catalog.
     */
    void 		loadMyShelf(String strPath, boolean bRecursive) {
        File dir = new File(strPath);
        File[] files = dir.listFiles();
        if (files != null) {
        	ArrayList<String> arrFiles = new ArrayList<String>();
        	ArrayList<String> arrDirs = new ArrayList<String>();
        	for (int i = 0; i < files.length; i++) {
        		File file = files[i];
                String strFileName;
                int pos;
        		// With bRecursive false a folder falls through here and is kept only if .norlaza
        		// appears after its first character.
        		if (file.isDirectory() && bRecursive) {
        			arrDirs.add(file.getName());
        		} else {
                    strFileName = file.getName();
                    pos = strFileName.indexOf(".norlaza");
                    if (pos > 0) {
                        String strBookId = strFileName.substring(0, pos);
                        arrFiles.add(strBookId);
                    }
        		}
        	}

        	// When sBookPath2 is empty every path starts with it, so strBookPath then equals
        	// strPath for any folder.
        	String strBookPath = null;
        	if (strPath.startsWith(sBookPath)) {
        		strBookPath = strPath;
        	} else if (strPath.startsWith(sBookPath2)) {
        		strBookPath = strPath;
        	}

            if (arrFiles.size() > 0) {
                Comparator<String> cmp = String.CASE_INSENSITIVE_ORDER;
                Collections.sort(arrFiles, cmp);
                ListIterator<String> it = arrFiles.listIterator();
                String strBookId = it.next();
                BookCatalog pack, child;
                pack = null;
                String str;
                // strBookId stays the first id of the current run, and a following id joins when
                // that first id starts with the follower's first 11 characters. E.g. sorted
                // AAAAAAAAAAA01, AAAAAAAAAAA02, BX: the first two form a package named
                // AAAAAAAAAAA, then BX is added alone after the loop.
                while (it.hasNext()) {
                	str = it.next();
                	String strTemp = str.length() < 11 ? str : str.substring(0, 11);
                	if (strBookId.startsWith(strTemp)) {
                		if (pack == null) {
                    		pack = new BookCatalog(CATALOG_PACKAGE);
                            pack.bookId = strBookId;
                            children.add(pack);
	                    	pack.parentCatalog = this;
	                    	pack.mLoadState = LoadState.Loaded;
	                    	pack.bookPath = strBookPath;
	                        pack.bookName = strBookId.substring(0, 11);
	                        
	                        child = createBook(strBookId, strBookPath);
                            child.checkKeyAndThumb();
	                        pack.addChild(child);
                		}
                        child = createBook(str, strBookPath);
                        child.checkKeyAndThumb();
                        pack.addChild(child);
                	} else {
                        // The previous id stands alone only if no package was started for it.
                        if (pack == null) {
                            child = createBook(strBookId, strBookPath);
                            child.checkKeyAndThumb();
                        	children.add(child);
                        }
                        pack = null;
                        strBookId = str;
                	}
                }
                // Adds the last id unless it closed a package.
                if (pack == null) {
                    child = createBook(strBookId, strBookPath);
                    child.checkKeyAndThumb();
                    children.add(child);
                }
            }
            
            Collections.sort(arrDirs, String.CASE_INSENSITIVE_ORDER);
            for (String str : arrDirs) {
            	String strSubPath = strPath + "/" + str;
            	File groupFile = new File(strSubPath + "/" + ".group");
            	if (groupFile.exists()) {
                	// Groups are scanned without recursion and kept only when they hold an entry;
                	// a group takes its first entry's id.
                	BookCatalog item = new BookCatalog(CATALOG_CHILD);
                	item.loadMyShelf(strSubPath, false);
                	if (item.getCount() > 0) {
                		item.parentCatalog = this;
	                    item.mLoadState = LoadState.Loaded;
	                	item.bookName = str;
	                	item.bookId = item.getChild(0).bookId;
	                	addChild(item);
                	}
            	} else {
            		loadMyShelf(strSubPath, false);
            	}
            }
        }
    }
    
    /**
     * Parses the cached catalog file on a background thread; results arrive as Handler messages
     * from CatalogParser.
     */
    void 		initBookCatalog() {
    	Thread t = new Thread() {
    		@Override
    		public void run() {
    			loadAllCatalogFromFile();
    		}
    	};
    	t.start();
    }

	void 		createNoMedia(String path) {
		File file = new File(path + "/.nomedia");
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	void 		loadAll() {
		Thread t = new Thread() {
			@Override
			public void run() {
			}
		};
		t.start();
	}

    /**
     * Replaces each one-volume package by its volume, reparented to this catalog.
     */
    void 		checkPackage() {
    	BookCatalog child;
    	for (int i = 0; i < children.size(); i++) {
    		child = children.get(i);
    		if (child.isPackage() && child.getCount() == 1) {
    			BookCatalog book = child.getChild(0);
    			book.parentCatalog = this;
    			children.set(i, book);
    		}
    	}
    }
    /**
     * Called by CatalogParser: each add method builds a node from the element attributes, attaches
     * it here and returns it so the parser descends into it.
     */
    BookCatalog addDir(Attributes atts) {
        BookCatalog item = new BookCatalog(CATALOG_CHILD);
        item.parentCatalog = this;
        item.bookId = atts.getValue("bookid");
        item.bookName = atts.getValue("value");
        item.thumb_url = atts.getValue("Scover");
        item.mLoadState = LoadState.Loaded;
        
        addChild(item);
        return item;
    }
    BookCatalog addPackage(Attributes atts) {
        BookCatalog item = new BookCatalog(CATALOG_PACKAGE);
        item.parentCatalog = this;
        item.bookId = atts.getValue("bookid");
        item.bookName = atts.getValue("value");
        item.thumb_url = atts.getValue("Scover");
        item.url = atts.getValue("nextnode");
        item.mLoadState = LoadState.Loaded;

        addChild (item);
        return item;
    }
    /**
     * An id createBook() rejects still yields a detached node, not added to the list, so the
     * parser's end tag pops back here. Registered books are reused and get name and URLs
     * overwritten.
     */
    BookCatalog addBook(Attributes atts) {
        String strBookId = atts.getValue("bookid");
        BookCatalog item = createBook(strBookId);
        if (item == null) {
            item = new BookCatalog(CATALOG_BOOK);
            item.parentCatalog = this;
            return item;
        }
        item.parentCatalog = this;
        item.bookName = atts.getValue("value");
        item.thumb_url = atts.getValue("Scover");
        item.url = atts.getValue("url");
        addChild(item);
        return item;
    }
    /**
     * Downloads the full catalog when online, and while offline only if no cached copy exists.
     */
    void 		checkCatalogXml() {
        File file = new File(sTempPath + "/c.xml");
		if (!AppSetting.isOffline() || !file.exists()) {
            downloadAllCatalog();
		}
    }
    /**
     * Fetches the full catalog for this device and stores the inflated gzip reply as c.xml in the
     * temp folder; true when the reply was 200 and no exception escaped.
     */
    boolean 	downloadAllCatalog() {
    	boolean result = false;
		AndroidHttpClient httpClient = AndroidHttpClient.newInstance("norlaza");
        try {
            String strUrl = "http://tabletservice.shelfhost.example/GetXmlData.aspx?action=listall3&";
            strUrl += "tabletHWID=" + NorlazaService.uid;

            Log.d("BookCatalog", "begin read xml");
            HttpGet httpGet = new HttpGet(strUrl);
            HttpResponse response = httpClient.execute(httpGet);    
            //得到应答的字符串，这也是一个 XML 文件    
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                return result;
            HttpEntity httpEntity = response.getEntity();
            InputStream is = httpEntity.getContent();
            long nLength = httpEntity.getContentLength();

            saveCatalog2GZipFile(is, sTempPath + "/c.xml");
            is.close();
            Log.d("BookCatalog", "end read xml");
            result = true;
        } catch (IOException e)  {
            e.printStackTrace();
        } catch(OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
			httpClient.close();
        }
        return result;
    }
    /**
     * Inflates a gzip stream into the named file 1 KB at a time.
     */
    boolean 	saveCatalog2GZipFile(InputStream is, String xmlFileName) {
    	boolean result = false;
    	try {
	        try {
	    		GZIPInputStream zis = new GZIPInputStream(is);
				FileOutputStream fos = new FileOutputStream(xmlFileName);
				byte[] buf = new byte[1024];
				int nRead = zis.read(buf);
	            while (nRead > 0) {
					fos.write(buf, 0, nRead);
	            	nRead = zis.read(buf);
	            }
				fos.flush();
				fos.close();
				zis.close();
	        } catch (IOException ex) {
	            ex.printStackTrace();
	        }
    	} finally {
    	}
    	return result;
    }
    /**
     * Writes only the first entry of a zip stream to the named file; true when no I/O error
     * occurred, even if the archive had no entry.
     */
    boolean 	saveCatalog2ZipFile(InputStream is, String xmlFileName) {
    	boolean result = false;
    	try {
	        try {
	    		ZipInputStream zis = new ZipInputStream(is);
	    		ZipEntry entry = zis.getNextEntry();	    	
	    		if (entry != null) {
	    			FileOutputStream fos = new FileOutputStream(xmlFileName);
	    			byte[] buf = new byte[1024];
	    			int nRead = zis.read(buf);
	                while (nRead > 0) {
	    				fos.write(buf, 0, nRead);
	                	nRead = zis.read(buf);
	                }
					fos.flush();
					fos.close();
	    			
	    		}
	    		zis.closeEntry();
	    		zis.close();
	    		result = true;
	        } catch (IOException ex) {
	            ex.printStackTrace();
	        }
    	} finally {
    	}
    	return result;
    }
    /**
     * Same download as downloadAllCatalog(), then parses the saved file with CatalogParser on the
     * calling thread.
     */
    boolean 	loadAllCatalog() {
    	boolean result = false;
    	AndroidHttpClient httpClient = AndroidHttpClient.newInstance("norlaza");
        try {
            String strUrl = "http://tabletservice.shelfhost.example/GetXmlData.aspx?action=listall3&";
            strUrl += "tabletHWID=" + NorlazaService.uid;

            Log.d("BookCatalog", "begin read xml");
            HttpGet httpGet = new HttpGet(strUrl);
            HttpResponse response = httpClient.execute(httpGet);    
            //得到应答的字符串，这也是一个 XML 文件    
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                return result;
            HttpEntity httpEntity = response.getEntity();
            InputStream is = httpEntity.getContent();
            long nLength = httpEntity.getContentLength();

            saveCatalog2GZipFile(is, sTempPath + "/c.xml");
            is.close();

            FileInputStream fis = new FileInputStream(sTempPath + "/c.xml");
        	loadAllCatalog2(fis);

            Log.d("BookCatalog", "end read xml");
            result = true;
        } catch (IOException e)  {
            e.printStackTrace();
        } catch(OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
			httpClient.close();
        }
        return result;
    }

    /**
     * Parses the cached c.xml with CatalogParser; a missing file is only logged.
     */
    boolean 	loadAllCatalogFromFile() {
    	boolean result = false;
    	FileInputStream fis;
		try {
			fis = new FileInputStream(sTempPath + "/c.xml");
	    	loadAllCatalog2(fis);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
        return result;
    }
    /**
     * SAX handler that builds the tree while streaming: parent is the node currently open, each
     * start tag pushes a node under it and each end tag pops to its parentCatalog. Books and
     * packages must sit inside a dir element, since only dir creates a node when parent is null.
     */
    class CatalogParser extends DefaultHandler {
        private String tagName = null;
        BookCatalog parent = null;
        
    	public void characters(char[] ch, int start, int length)
    			throws SAXException {
    	}

		public void endDocument() throws SAXException {
		}

		public void endPrefixMapping(String prefix) throws SAXException {
		}

		public void ignorableWhitespace(char[] ch, int start, int length)
				throws SAXException {
		}

		public void processingInstruction(String target, String data)
				throws SAXException {
		}

		public void setDocumentLocator(Locator locator) {
		}

		public void skippedEntity(String name) throws SAXException {
		}

		public void startDocument() throws SAXException {
		}

		/**
		 * Turns every external entity into empty input; SAXParser.parse with a DefaultHandler also
		 * uses the handler as its entity resolver.
		 */
		public InputSource resolveEntity(String publicId, String systemId)
				throws IOException, SAXException {
			return new InputSource(new StringReader(""));
		}
		
		/**
		 * A closing package takes its first volume's id. A closing dir collapses one-volume
		 * packages, moves under the shared sound-book or cartoon catalog matching the throwaway
		 * parent made at its start tag, and posts CATALOGDOWNLOADED with UPDATEBOOKSHELF; popping
		 * then reaches that shared catalog, whose null parent ends the chain.
		 */
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
            if (parent != null) {
            	if (parent.isPackage()) {
            		if (parent.getCount() > 0) {
                		BookCatalog item = parent.getChild(0);
                		parent.bookId = item.bookId;
            		}
            	} else if (parent.isChild()) {
            		parent.checkPackage();
                	BookCatalog newParent;
                	if (parent.parentCatalog.id == CATALOG_SOUNDBOOK)
                		newParent = mSoundBookCatalog;
                	else
                		newParent = mCartoonBookCatalog;
                	parent.parentCatalog = newParent;
                    parent.sendMessage(CATALOGDOWNLOADED, UPDATEBOOKSHELF);
            	} else if (parent.isBook()) {
            	}
                parent = parent.parentCatalog;
            }
		}

		public void startElement(String uri, String localName, String qName,
				Attributes atts) throws SAXException {
	        // The root element sets library and hosts and pushes no node. The spine host is the
	        // cover host minus its last seven characters plus spine/, e.g. abc/1234567 becomes
	        // abc/spine/.
	        if (localName.compareTo("root") == 0) {
	            String libraryName = atts.getValue("LibraryName");
	            if (libraryName != null) {
	            	// Save the user's library.
		            UserInfo.getInstance().setLibrary(libraryName);
		            BookCatalog.mCartoonBookCatalog.sendMessage(BookCatalog.CATALOGDOWNLOADING);
		            mCoverHost = atts.getValue("pichost");
		            mNorlazaHost = atts.getValue("digibookhost");
		            if (mCoverHost != null) {
		            	mSpineHost = mCoverHost.substring(0, mCoverHost.length() - 7) + "spine/";
		            }
	            }
	        } else {
	            // Elements without a type are books. Each dir starts from a new throwaway
	            // top-level catalog chosen by issoundbook, which endElement later swaps for the
	            // shared one.
	            String strType =  atts.getValue("type");
	            if (strType == null)
	            	strType = "book";
	            if (strType.compareTo("dir") == 0) {
	                int nSoundBook = Integer.parseInt(atts.getValue("issoundbook"));
	                if (nSoundBook == 1)
	                    parent = new BookCatalog(CATALOG_SOUNDBOOK);
	                else 
	                    parent = new BookCatalog(CATALOG_CARTOON);
	                parent = parent.addDir(atts);
	            } else if (strType.compareTo("package") == 0) {
	                parent = parent.addPackage(atts);
	            } else {
	                parent = parent.addBook(atts);
	            }
	        }
		}

		public void startPrefixMapping(String prefix, String uri)
				throws SAXException {
		}
    }
    /**
     * Streams the catalog through CatalogParser; false on configuration, SAX or I/O errors,
     * keeping the nodes built before the error.
     */
    boolean 	loadAllCatalog2(InputStream is) {
    	try {
            //SAXParserFactory是一个抽象factory类，这个类用来产生使用各种解析器工作的解析器
    		SAXParserFactory spf = SAXParserFactory.newInstance();
            //通过factory方法得到SAXParser实例
    		SAXParser saxParser = spf.newSAXParser();
    		
    		CatalogParser handler = new CatalogParser(); 
    		saxParser.parse(is, handler);
    		return true;
        } catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}    	
    	return false;
    }
    /**
     * Tree-based variant: each top-level dir is built in a throwaway holder through addItem(),
     * then its node is attached to the shared catalog chosen by issoundbook and announced.
     */
    boolean 	loadAllCatalog(InputStream is) {
        boolean result = false;
        try {
            SAXReader saxReader = new SAXReader();
            saxReader.setEntityResolver(sNoExternalEntities);
            Document doc = saxReader.read(is);
            Element root = doc.getRootElement();
            String libraryName = root.attributeValue("LibraryName");
            UserInfo.getInstance().setLibrary(libraryName);
            mCartoonBookCatalog.sendMessage(CATALOGDOWNLOADING);
            mCoverHost = root.attributeValue("pichost");
            mNorlazaHost = root.attributeValue("digibookhost");
            List<Node> nodeList = root.selectNodes("dir");
            for(Node node: nodeList) {
                Element ele = (Element)node;
                BookCatalog temp = new BookCatalog();
                temp.addItem(ele);
                // Set parent for everyone.
                BookCatalog parent;
                if (Integer.parseInt(ele.attributeValue("issoundbook")) == 1) {
                    parent = mSoundBookCatalog;
                } else {
                    parent = mCartoonBookCatalog;
                }
                BookCatalog child = temp.getChild(0);
                child.parentCatalog = parent;
                child.sendMessage(BookCatalog.CATALOGDOWNLOADED, BookCatalog.UPDATEBOOKSHELF);
            }
            result = true;
        } catch (DocumentException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }
    /**
     * Fills three fixed folders whose display name doubles as their id.
     */
    void 		loadSoundBookCatalog() {
        String[] arr = { "初级读物", "中级读物", "高级读物" };
        for (String str : arr) {
            BookCatalog item = new BookCatalog();
            item.bookName = str;
            item.bookId = str;
            children.add(item);
        }
    }
    void 		loadCartoonBookCatalog() {
    	mCartoonBookCatalog.load();
    }
    /**
     * Prepares a scanned book: a key saved as id.dat is renamed to the plain id name, and the book
     * file is opened in NorlazaReader when its cover or spine image is missing.
     */
    void 		checkKeyAndThumb() {
    	checkKey();
    	checkThumb();
    }
    void 		checkKey() {
		File keyFile = getKeyFile();
	    if (!keyFile.exists()) {
	        File keyFile2 = getKeyFile2();
	        if (keyFile2.exists()) {
	        	keyFile2.renameTo(keyFile);
	        }
	    }
    }
    void 		checkThumb() {
		File thumb = getThumbFile();
		File spine = getSpineFile();
		if (!thumb.exists() || !spine.exists()) {
    		NorlazaReader.Open(getFilePath());
		}
    }
    /**
     * Lead21 books keep the library's book description as JSON in the key file; it is parsed once
     * and cached. Null without a key file or when reading or parsing fails.
     */
    Book getLeadBookInfo() {
    	if (leadBook == null) {
    		File file = getKeyFile();
            if (!file.exists())
            	return null;
        	try {
        		FileReader fr = new FileReader(file);
        		BufferedReader br = new BufferedReader(fr);
        		String str;
        		String strKey = "";
        		while (true) {
    				str = br.readLine();
    				if (str == null)
    					break;
    				strKey += str;
        		}
        		JSONObject json = new JSONObject(strKey);
				leadBook = Book.fromJson(json);
        		
    		} catch (FileNotFoundException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		} catch (JSONException e) {
				e.printStackTrace();
			} 
    	}

    	return leadBook;
    }
    /**
     * Lead21 books exist when the library reports them downloaded, other books when their .norlaza
     * file is present.
     */
    boolean isBookExisted() {
    	if (isLeadBook()) {
    		Book b = getLeadBookInfo();
    		return b != null ? Lead21.getInstance().isBookDownloaded(b) : false;
    	}
    	return getFile().exists();
    }
    BookCatalog createBook(String bookId) {
    	return createBook(bookId, null);
    }
    /**
     * Ids become file names, so this rejects null, empty, .. and any name holding a slash or
     * backslash, keeping each derived path inside its folder.
     */
    private static boolean isFileName(String name) {
        return name != null && !name.isEmpty() && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0;
    }
    /**
     * A known id returns the registered entry unchanged, so its bookPath stays as first set.
     * Otherwise a book is created, marked Loaded when its file exists and new when its flag file
     * exists, and registered.
     */
    BookCatalog createBook(String bookId, String strBookPath) {
        if (!isFileName(bookId))
            return null;
        BookCatalog book = mBookList.get(bookId);
        if (book != null)
        	return book;
        book = new BookCatalog(CATALOG_BOOK);
        book.bookId = bookId;
        book.bookPath = strBookPath;
        if (book.isBookExisted()) {
            book.mLoadState = LoadState.Loaded;
        }
    	if (book.getNewFile().exists()) {
    		book.mNewFile = true;
    	}

        mBookList.put(bookId, book);
    	return book;
    }
    /**
     * The first 11 characters name the package; shorter ids and Lead21 ids are their own package.
     * E.g. AAAAAAAAAAA02 gives AAAAAAAAAAA.
     */
    String getPackageId(String bookId) {
    	return bookId.length() < 11 || isLeadBook() ? bookId : bookId.substring(0, 11);
    }
    /**
     * Series title from the book file when it opens and has one, else the package id.
     */
    String getPackageName() {
        File file = getFile();
        if (file.exists()) {
            NorlazaReader reader = new NorlazaReader();
            if (reader.OpenFile(file.getPath())) {
                String str = reader.GetSeriesTitle();
                if (str != null)
                	return str;
            }
        }
        return getPackageId();
    }
    String getPackageId() {
    	return getPackageId(bookId);
    }
    /**
     * True when this id starts with the other item's package id, e.g. AAAAAAAAAAA01 against
     * AAAAAAAAAAA02.
     */
    boolean isSamePackage(BookCatalog item) {
    	return bookId.startsWith(item.getPackageId());
    }
    /**
     * Places a book beside its package mates: into an existing package, or by turning a matching
     * single book into a new package at the front holding both. With no match the book goes first
     * and this shelf is returned.
     */
    BookCatalog add2MyShelf (BookCatalog child) {
        ListIterator<BookCatalog> it = children.listIterator();
        BookCatalog catalog, pack;
        pack = null;
        catalog = null;
        while (it.hasNext()) {
        	catalog = it.next();
        	if (catalog.isSamePackage(child)) {
        		pack = catalog;
            	if (pack.isPackage()) {
            		pack.addChild(child);
            	} else {
            		// The loop breaks right after the list changes, so the iterator is never
            		// advanced on the modified list.
            		it.remove();
            		BookCatalog p = new BookCatalog(CATALOG_PACKAGE);
            		p.bookId = pack.bookId;
            		p.mLoadState = LoadState.Loaded;
            		p.bookName = pack.getPackageName();
            		p.parentCatalog = this;
                   	children.add(0, p);
            		p.addChild(pack);
            		p.addChild(child);
            		pack = p;
            	}
            	break;
        	}
        }
        if (pack == null) {
           	children.add(0, child);
           	pack = this;
        }
        return pack;
    }
    void		load(String url) {
    	setUrl(url);
    	load();
    }
    /**
     * Only packages can report true; a single book returns false even when loaded.
     */
    boolean     hasBookDownloaded () {
    	if (isPackage()) {
			for (BookCatalog c : children) {
				if (c.loaded()) {
					return true;
				}
			}
    	}
    	return false;
    }

    /**
     * arg2 tells the receiver whether the batch was confirmed (1) or cancelled (0).
     */
    void sendBatchMessage(boolean bOk) {
        if (mHandler != null) {
            Message msg = new Message();
            msg.what = BOOKBATCHDELETED;
            msg.obj = this;
            msg.arg1 = id;
            msg.arg2 = bOk ? 1 : 0;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Every sender puts this node in obj and its kind in arg1.
     */
    void sendMessage(int what) {
        if (mHandler != null) {
            Message msg = new Message();
            msg.what = what;
            msg.obj = this;
            msg.arg1 = id;
            mHandler.sendMessage(msg);
        }
    }

    void sendThumbMessage(int what, int nCount) {
        if (mHandler != null) {
            Message msg = new Message();
            msg.what = what;
            msg.obj = this;
            msg.arg1 = id;
            msg.arg2 = nCount;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * arg2 carries a sub-code, e.g. BOOKIMPORTED with 2 when the daily limit was hit.
     */
    void sendMessage(int what, int nId) {
        if (mHandler != null) {
            Message msg = new Message();
            msg.what = what;
            msg.obj = this;
            msg.arg1 = id;
            msg.arg2 = nId;
            mHandler.sendMessage(msg);
        }
    }
    void sendMessageDelayed(int what, long delay) {
        if (mHandler != null) {
            Message msg = new Message();
            msg.what = what;
            msg.obj = this;
            msg.arg1 = id;
            mHandler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * Loaded nodes are only announced again. Otherwise a worker thread fetches book info from the
     * saved QR code (books without url), fetches cover and spine and queues the book, or downloads
     * the catalog XML. A call while Loading does nothing.
     */
    void		load() {
    	if (mLoadState == LoadState.Loaded) {
    		if (isBook()) {
        		sendMessage(BOOKDOWNLOADED);
        	} else {
        		sendMessage(CATALOGDOWNLOADED);
        	}
    	} else if (mLoadState != LoadState.Loading) {
	    	Thread t = new Thread() {
	        	public void run() {
	        		if (isBook()) {
	        			if (url == null) {
		                	String strCode = getQrCode();
		                	loadBookInfo(strCode);
	        			} else {
	            			File file = getThumbFile();
	            			File spineFile = getSpineFile();
	        				// When the cover is missing and both images arrive the book is queued
	        				// at once; when the cover already exists or an image fails, the
	        				// receiver is asked with BOOKDOWNLOAD_ASK instead.
	        				if (!file.exists() && 
	                				downloadThumb() && downloadSpine()) {
	                			sendMessage(THUMBDOWNLOADED);
	                			mDownloadList.downloadBook(BookCatalog.this);
	                		} else {
	                			sendMessage(BOOKDOWNLOAD_ASK);
	                		}
	        			}
	            	} else {
	            		downloadCatalog();
	            	}
	        	}
	        };
	        t.start();
    	}
    }
    
    /**
     * Runs the file download on a new thread unless the book is already Loaded or Loading.
     */
    void		loadBook() {
    	if (mLoadState != LoadState.Loaded && mLoadState != LoadState.Loading) {
	    	Thread t = new Thread() {
	        	public void run() {
	        		downloadBook();
	        	}
	        };
	        t.start();
    	}
    }
    
    /**
     * First line of the saved QR code file, or null when there is none.
     */
    String 		getQrCode() {
        String strCode = null;
        File file = getQrCodeFile();
        if (!file.exists()) {
            return null;
        } else {
        	try {
        		FileReader fr = new FileReader(file);
        		BufferedReader br = new BufferedReader(fr);
        		String str = br.readLine();
        		if (str != null)
        			strCode = str;
        	} catch (FileNotFoundException e) {
        		e.printStackTrace();
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
        }
        return strCode;
    }

    /**
     * Fetches this catalog's XML once: false without a url or while Loading or Loaded. Each dir
     * element becomes a child and CATALOGDOWNLOADED is posted; a non-200 reply or a read or parse
     * error sets Failed, which a later call may retry.
     */
    public boolean 	downloadCatalog() {
        if (url == null || url.isEmpty())
            return false;
        if (mLoadState == LoadState.Loading
                || mLoadState == LoadState.Loaded)
            return false;
        mLoadState = LoadState.Loading;
        AndroidHttpClient httpClient = AndroidHttpClient.newInstance("norlaza");
        try {
            HttpGet httpGet = new HttpGet(url);    
            HttpResponse response = httpClient.execute(httpGet);    
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                mLoadState = LoadState.Failed;
                return false;
            }
            HttpEntity httpEntity = response.getEntity();
            InputStream is = httpEntity.getContent();
            SAXReader saxReader = new SAXReader();
            saxReader.setEntityResolver(sNoExternalEntities);
            Document doc = saxReader.read(is);
            Element root = doc.getRootElement();
            List<Node> nodeList = root.selectNodes("dir");
            for (Node node: nodeList) {
                Element ele = (Element)node;
                addItem(ele);
            }
            mLoadState = LoadState.Loaded;
            sendMessage(CATALOGDOWNLOADED);
        } catch (DocumentException ex) {
            ex.printStackTrace();
            mLoadState = LoadState.Failed;
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            mLoadState = LoadState.Failed;
            return false;
        } finally {
			httpClient.close();
        }
        return true;
    }

    void		stopLoadThumbs() {
    	mIsLoadThumbs = false;
    }
    /**
     * Covers for this catalog's children, from nStart for nCount entries.
     */
    void 		loadThumbs(int nStart, int nCount, Map<String, Bitmap> thumbs) {
    	loadThumbs(children, nStart, nCount, false, thumbs);
    }
    /**
     * nCount 0 or past the end means to the end, e.g. 25 items, start 20, count 10 covers items 20
     * to 24. Missing images are downloaded first; then only ids absent from thumbs with a file on
     * disk are decoded.
     */
    void 		loadThumbs(ArrayList<BookCatalog> list, int nStart, int nCount, boolean bSpine, Map<String, Bitmap> thumbs) {
    	int nTotal = list.size();
        if (nTotal > list.size())
            nTotal = list.size();
        if (nCount == 0 || nStart + nCount > nTotal) {
            nCount = nTotal - nStart;
        }
        if (nCount > 0) {
            ArrayList<String> ids = new ArrayList<String>();
            BookCatalog child;
            for (int i = nStart; i < nStart + nCount; i++) {
                child = list.get(i);
                if (child.bookId != null) {
                	if (bSpine) {
	                	child.downloadSpine();
	                    Bitmap bm = thumbs.get(child.bookId);
	                    if (bm == null) {
		                    if (child.getSpineFile().exists()) {
	                            ids.add(child.bookId);
		                    }
	                    }
                	} else {
	                	child.downloadThumb();
	                    Bitmap bm = thumbs.get(child.bookId);
	                    if (bm == null) {
		                    if (child.getThumbFile().exists()) {
	                            ids.add(child.bookId);
		                    }
	                    }
                	}
                }
            }
            getThumbs(ids, true, bSpine, thumbs);
        }
    }
    
    /**
     * Background cover pass over all children. Each child adds 2 to t, or over 3200 when
     * downloadThumb() returns true (also when the file already exists); at 10 the covers of the
     * first nCount children are decoded and THUMBDOWNLOADED posted. So five children without
     * images make one refresh, and each available image makes one at once.
     */
    void 		loadThumbs() {
    	mIsLoadThumbs = false;
    	Thread t = new Thread() {
            public void run() {
            	int nCount;
            	mIsLoadThumbs = true;
            	ListIterator<BookCatalog> it;
            	BookCatalog child;
            	int t = 0;
                // The per-child loop is skipped when an earlier pass covered every child; the
                // final step still decodes all children.
                if (mLoadChildCount < children.size()) {
                	mLoadChildCount = 0;
	                nCount = 0;
	                it = children.listIterator();
	                while (it.hasNext()) {
	                	if (!mIsLoadThumbs)
	                		break;
	            		t++;
	            		nCount++;
	            		child = it.next();
	                	if (child.downloadThumb()) {
	                		t += 0xc8 * 16;
	                	} else {
	                		t++;
	                	}
	                	if (!mIsLoadThumbs)
	                		break;
	                	if (t >= 10) {
	                		t = 0;
	                		getThumbs(nCount);
	                		mLoadChildCount = nCount;
		                    sendThumbMessage(THUMBDOWNLOADED, nCount);
	                		try {
	                			sleep(10);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
	                	}
	                }
                }
                if (mIsLoadThumbs) {
	        		getThumbs(0);
	    			mLoadChildCount = children.size();
	                sendThumbMessage(THUMBDOWNLOADED, 0);
                }
                mIsLoadThumbs = false;
            }
        };
        t.start();
    }
    
    /**
     * Handler what codes, except UPDATEBOOKSHELF, which is sent as arg2 with CATALOGDOWNLOADED.
     */
    public static final int 	UPDATEBOOKSHELF		= 1;
    public static final int		CATALOGDOWNLOADED	= 2;
    public static final int 	THUMBDOWNLOADED		= 3;
    public static final int 	BOOKDOWNLOADED		= 4;
    public static final int 	BOOKDOWNLOADING		= 5;
    public static final int 	BOOKDOWNLOADFAILED	= 6;
    void 		addChild(BookCatalog child) {
        synchronized (children) {
            children.add(child);
        }
    }
    void 		insertChild(BookCatalog child, int nIndex) {
        synchronized (children) {
            children.add(nIndex, child);
        }    	
    }
    /**
     * Null instead of an exception for an out-of-range index.
     */
    BookCatalog getChild(int nIndex) {
        return nIndex >= 0 && nIndex < children.size() ? children.get(nIndex)  : null;
    }
    boolean hasChild(BookCatalog child) {
		for (BookCatalog c : children) {
			if (c == child)
				return true;
		}
		return false;
    }
    ListIterator<BookCatalog> 	listIterator() {
        return children.listIterator();
    }
    /**
     * Creates or reuses the registered book for bookid and fills name, description, cover and url;
     * an id createBook() rejects adds nothing.
     */
    void 		addBookItem(Element ele) {
        String strBookId = ele.attributeValue("bookid");
        BookCatalog item = createBook(strBookId);
        if (item == null)
            return;
        item.bookName = ele.attributeValue("value");
        item.bookDesc = ele.attributeValue("description");
        item.thumb_url = ele.attributeValue("Scover");
        item.url = ele.attributeValue("url");
        addChild(item);
    }
    /**
     * A package holding a single dir becomes just that book under this catalog; otherwise the
     * package holds one book per dir and takes the first one's id.
     */
    void 		addPackageItem(Element ele) {
        BookCatalog item = new BookCatalog(CATALOG_PACKAGE);
        List<Node> nodeList = ele.selectNodes("dir");
        if (nodeList.size() == 1) {
            Element child = (Element)nodeList.get(0);
        	addBookItem(child);
        } else {
            item.bookId = ele.attributeValue("bookid");
            item.bookName = ele.attributeValue("value");
            item.bookDesc = ele.attributeValue("description");
            item.thumb_url = ele.attributeValue("Scover");
            item.parentCatalog = this;
            item.url = ele.attributeValue("nextnode");
            item.mLoadState = LoadState.Loaded;
            addChild(item);

            for (Node node: nodeList) {
                Element child = (Element)node;
                item.addBookItem(child);
            }
            item.bookId = item.getChild(0).bookId;
        }
    }
    /**
     * Recursive: each nested dir goes through addItem(), and the folder takes its first child's
     * id.
     */
    void 		addDirItem(Element ele) {
        BookCatalog item = new BookCatalog(CATALOG_CHILD);
        item.parentCatalog = this;
        item.bookId = ele.attributeValue("bookid");
        item.bookName = ele.attributeValue("value");
        item.bookDesc = ele.attributeValue("description");
        item.thumb_url = ele.attributeValue("Scover");
        item.mLoadState = LoadState.Loaded;
        addChild(item);

        List<Node> nodeList = ele.selectNodes("dir");
        for (Node node: nodeList) {
            Element child = (Element)node;
            item.addItem(child);
        }
        item.bookId = item.getChild(0).bookId;
    }

    /**
     * Missing, empty or dir types are folders; package and book are matched ignoring case; other
     * types are ignored.
     */
    void		addItem(Element ele) {
    	String sType = ele.attributeValue("type");
    	if (sType == null || sType.isEmpty() || sType.compareToIgnoreCase("dir") == 0) {
    		addDirItem(ele);
    	} else if (sType.compareToIgnoreCase("package") == 0) {
    		addPackageItem(ele);
    	} else if (sType.compareToIgnoreCase("book") == 0) {
    		addBookItem(ele);
    	}
    }
    void 		remove(String id) {
        synchronized (children) {
            ListIterator<BookCatalog> it = children.listIterator();
            while (it.hasNext()) {
                BookCatalog child = it.next();
                if (child.bookId == id) {
                    it.remove();
                    break;
                }
            }
        }
    }
    
    /**
     * Asks the server to activate strCode for this device, with reactivation set to 1 when bForce
     * is true. The request is signed with the MD5 of the device id, the lowercased code and a
     * fixed suffix; resultStr keeps the server message.
     */
    boolean								activateCode(String strCode, boolean bForce) {
    	boolean result = false;
    	AndroidHttpClient httpClient = AndroidHttpClient.newInstance("norlaza");
    	// A result of 1 means the code was activated.
    	resultId = -1;
        try {
    		String strSign = getMd5(NorlazaService.uid + strCode.toLowerCase() + "ccc");
            String strUrl = String.format("http://t.shelfhost.example/Activation/CheckActivation.aspx?tabletHWID=%s&code=%s&sign=%s&reactivation=%d",
            		NorlazaService.uid, strCode, strSign, bForce ? 1 : 0);
            HttpGet httpGet = new HttpGet(strUrl);    
            HttpResponse response = httpClient.execute(httpGet);    
            //得到应答的字符串，这也是一个 XML 文件    
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                return false;
            HttpEntity httpEntity = response.getEntity();
            InputStream is = httpEntity.getContent();
            SAXReader saxReader = new SAXReader();
            saxReader.setEntityResolver(sNoExternalEntities);
            Document doc = saxReader.read(is);
            Element root = doc.getRootElement();
            Element ele = (Element) root.selectSingleNode("result");
            Element ele2 = (Element) root.selectSingleNode("msg");
            resultId = Integer.parseInt(ele.getStringValue());
            resultStr = ele2.getStringValue();
            if (resultId == 1) {
            	result = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (DocumentException e) {
            e.printStackTrace();
        } finally {
			httpClient.close();
        }
        return result;
    }
    /**
     * Downloads the activation config into the temp folder and renames it to ic.xml in the data
     * folder only after a complete write. A zero-length or non-200 reply returns false before
     * anything is written.
     */
    boolean						getAllCodeFromServer() {
    	File file = new File(sDataPath + "/ic.xml");
    	File fileTemp = new File(sTempPath + "/ic.xml");
    	if (fileTemp.exists())
    		file.delete();
    	AndroidHttpClient httpClient = AndroidHttpClient.newInstance("norlaza");
        try {
            String strUrl = String.format("http://t.shelfhost.example/Activation/GetConfig.aspx?tabletHWID=%s",
            		NorlazaService.uid);
            HttpGet httpGet = new HttpGet(strUrl);    
            HttpResponse response = httpClient.execute(httpGet);    
            //得到应答的字符串，这也是一个 XML 文件    
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                return false;
            HttpEntity httpEntity = response.getEntity();
            InputStream is = httpEntity.getContent();
            long nLength = httpEntity.getContentLength();
            if (nLength == 0)
            	return false;
            
            fileTemp.createNewFile();
        	FileOutputStream fos = new FileOutputStream(fileTemp);
            byte[] buf = new byte[256];
            int nRead = is.read(buf);
            while (nRead > 0) {
            	fos.write(buf, 0, nRead);
            	nRead = is.read(buf);
            }
        	fos.flush();
            fos.close();

            fileTemp.renameTo(file);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } finally {
			httpClient.close();
        }
    	return false;
    }
    /**
     * Parses list/activationinfo entries of the saved config, each filled by
     * InvitationCode.getData(); null when the file is missing or not valid XML.
     */
    public ArrayList<InvitationCode>	getAllCode() {
    	File file = new File(sDataPath + "/ic.xml");
    	FileInputStream is;
		try {
			is = new FileInputStream(file);
	        SAXReader saxReader = new SAXReader();
	        saxReader.setEntityResolver(sNoExternalEntities);
	        Document doc = saxReader.read(is);
	        Element root = doc.getRootElement();
	        ArrayList<InvitationCode> list = new ArrayList<InvitationCode>();
	        Element eleList = (Element) root.selectSingleNode("list");
	        List<Node> nodeList = eleList.selectNodes("activationinfo");
	        for(Node node: nodeList) {
	        	InvitationCode ic = new InvitationCode();
	        	ic.getData(node);
	        	list.add(ic);
	        }
	        return list;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (DocumentException e) {
			e.printStackTrace();
		}
    	return null;
    }
    
    /**
     * True when the cover is already on disk; otherwise thumb_url is required, though a known
     * cover host replaces it with host, id and .jpg. The body goes to a .tmp file renamed into
     * place, so a partial download never sits under the cover name.
     */
    boolean 	downloadThumb() {
        if (!isFileName(bookId))
            return false;
        File file = getThumbFile();
        if (file.exists()) {
            return true;
        }
        if (thumb_url == null || thumb_url.isEmpty())
            return false;
		AndroidHttpClient httpClient = AndroidHttpClient.newInstance("norlaza");
        try {
        	String strUrl = thumb_url;
        	if (mCoverHost != null)
        		strUrl = mCoverHost + bookId + ".jpg";
            HttpGet httpGet = new HttpGet(strUrl);    
            HttpResponse response = httpClient.execute(httpGet);    
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                return false;
            HttpEntity httpEntity = response.getEntity();
            InputStream is = httpEntity.getContent();
            File fileTemp = new File(file.getPath() + ".tmp");
            if (fileTemp.exists())
            	fileTemp.delete();
            fileTemp.createNewFile();
        	FileOutputStream fos = new FileOutputStream(fileTemp);
            byte[] buf = new byte[1024];
            int nRead = is.read(buf);
            while (nRead > 0) {
            	fos.write(buf, 0, nRead);
            	nRead = is.read(buf);
            }
        	fos.flush();
            fos.close();

            fileTemp.renameTo(file);
            if (!file.exists()) {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        } finally {
			httpClient.close();
        }
        return true;
    }

    /**
     * Like downloadThumb() for the spine, except a book without spine_url returns true, so chains
     * such as downloadThumb() && downloadSpine() continue.
     */
    boolean 	downloadSpine() {
        if (!isFileName(bookId))
            return false;
        File file = getSpineFile();
        if (file.exists()) {
            return true;
        }
        if (spine_url == null || spine_url.isEmpty())
            return true;
		AndroidHttpClient httpClient = AndroidHttpClient.newInstance("norlaza");
        try {
        	String strUrl = spine_url;
        	if (mSpineHost != null)
        		strUrl = mSpineHost + bookId + ".jpg";
            HttpGet httpGet = new HttpGet(strUrl);    
            HttpResponse response = httpClient.execute(httpGet);    
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                return false;
            HttpEntity httpEntity = response.getEntity();
            InputStream is = httpEntity.getContent();
            File fileTemp = new File(file.getPath() + ".tmp");
            if (fileTemp.exists())
            	fileTemp.delete();
            fileTemp.createNewFile();
        	FileOutputStream fos = new FileOutputStream(fileTemp);
            byte[] buf = new byte[1024];
            int nRead = is.read(buf);
            while (nRead > 0) {
            	fos.write(buf, 0, nRead);
            	nRead = is.read(buf);
            }
        	fos.flush();
            fos.close();

            fileTemp.renameTo(file);
            if (!file.exists()) {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        } finally {
			httpClient.close();
        }
        return true;
    }
    void 		removeThumbs() {
        mThumbs.clear();
    }
    /**
     * Decodes the listed covers or spines in batches of 100 into thumbs; an image too large to
     * decode is caught and skipped without stopping the rest.
     */
    void 		getThumbs(ArrayList<String> ids, boolean bCopy, boolean bSpine, Map<String, Bitmap> thumbs) {
        if (ids.size() == 0)
            return;
        Log.d("BookCatalog", "getThumbs");
        List<String> sub;
        String[] arr;
        for (int k = 0; k < ids.size(); k += 100) {
            int start = k;
            int end = k + 100;
            if (end > ids.size())
                end = ids.size();
            sub = ids.subList(start, end);
            arr = new String[sub.size()];
            sub.toArray(arr);

            try {
            	if (bSpine) {
	            	for (int i = 0; i < arr.length; i++) {
	                    String strId = arr[i];
	                    Bitmap bm = null;
	                    try {
	                        bm = BitmapFactory.decodeFile(sSpinePath + "/" + strId + ".jpg");
	                    } catch (OutOfMemoryError e) {
	                        e.printStackTrace();
	                    }
	                    if (bm != null) {
	                    	thumbs.put(strId, bm);
	                    }
	            	}
            	} else {
	            	for (int i = 0; i < arr.length; i++) {
	                    String strId = arr[i];
	                    Bitmap bm = null;
	                    try {
	                        bm = BitmapFactory.decodeFile(sThumbPath + "/" + strId + ".jpg");
	                    } catch (OutOfMemoryError e) {
	                        e.printStackTrace();
	                    }
	                    if (bm != null) {
	                    	thumbs.put(strId, bm);
	                    }
	            	}
            	}
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    void 		getThumbs() {
    	getThumbs(0, 0, false, mThumbs);
    }
    void 		getThumbs(boolean bCopy) {
    	getThumbs(0, 0, bCopy, mThumbs);
    }
    /**
     * Decodes covers of the first nCount children into mThumbs; 0 means all of them.
     */
    void 		getThumbs(int nCount) {
    	getThumbs(0, nCount, true, mThumbs);
    }
    void 		getThumbs(int nStart, int nCount, boolean bCopy, Map<String, Bitmap> thumbs) {
    	getThumbs(nStart, nCount, bCopy, false, mThumbs);
    }
    /**
     * Same clamping as loadThumbs(), but only decodes files already on disk for children not yet
     * in thumbs.
     */
    void 		getThumbs(int nStart, int nCount, boolean bCopy, boolean bSpine, Map<String, Bitmap> thumbs) {
        int nTotal = children.size();
        if (nTotal > children.size())
            nTotal =  children.size();
        if (nCount == 0 || nStart + nCount > nTotal) {
            nCount = nTotal - nStart;
        }
        if (nCount > 0) {
            ArrayList<String> ids = new ArrayList<String>();
            BookCatalog child;
            for (int i = nStart; i < nStart + nCount; i++) {
                child = children.get(i);
                if (child.bookId != null) {
	                Bitmap bm = thumbs.get(child.bookId);
	                if (bm == null) {
	                	if (bSpine) {
		                    File file = child.getSpineFile();
		                    if (file.exists()) {
		                        ids.add(child.bookId);
		                    }
	                	} else {
		                    File file = child.getThumbFile();
		                    if (file.exists()) {
		                        ids.add(child.bookId);
		                    }
	                	}
	                }
                }
            }
            getThumbs(ids, bCopy, bSpine, thumbs);
        }
    }
    /**
     * The default cover stands in while the file is missing or not decoded yet.
     */
    Bitmap 		getThumb() {
        File file = getThumbFile();
        if (!file.exists()) {
        	return mDefaultThumb;
        } else {
        	Bitmap bm = mThumbs.get(bookId);
        	return bm != null ? bm : mDefaultThumb;
        }
    }
    File 		getFile() {
        File file = new File(getFilePath());
        return file;
    }
    /**
     * Books scanned from a folder carry it in bookPath; others use sBookPath, e.g. id AB gives
     * sBookPath/AB.norlaza.
     */
    String 		getFilePath() {
    	return bookPath != null && !bookPath.isEmpty() ? bookPath + "/" + bookId + ".norlaza" : sBookPath + "/" + bookId + ".norlaza";
    }
    /**
     * Each helper maps the id to one file: a new flag .dat, a text log, a .tmp partial download,
     * .jpg cover and spine, the key (plain name, or id.dat for the name checkKey() renames),
     * description XML, info reply, .qrcode text and deadline.
     */
    File 		getNewFile() {
        File file = new File(sNewPath + "/" + bookId + ".dat");
        return file;
    }
    File 		getLogFile() {
        File file = new File(sDataPath + "/log/" + bookId + ".txt");
        return file;
    }
    File 		getTempFile() {
    	File file = new File(sTempPath + "/" + bookId + ".tmp");
    	return file;
    }
    File 		getThumbFile(String strBookId) {
    	File file = new File(sThumbPath + "/" + strBookId + ".jpg");
    	return file;
    }
    File 		getThumbFile() {
        File file = new File(sThumbPath + "/" + bookId + ".jpg");
        return file;
    }
    File 		getSpineFile(String strBookId) {
    	File file = new File(sSpinePath + "/" + strBookId + ".jpg");
    	return file;
    }
    File 		getSpineFile() {
        File file = new File(sSpinePath + "/" + bookId + ".jpg");
        return file;
    }
    File 		getKeyFile() {
        File file = new File(sKeyPath + "/" + bookId);
        return file;
    }
    File 		getKeyFile2() {
        File file = new File(sKeyPath + "/" + bookId + ".dat");
        return file;
    }
    File 		getDescFile() {
        File file = new File(sDataPath + "/desc/" + bookId);
        return file;
    }
    File 		getBookInfoFile(String strBookId) {
    	File file = new File(sBookInfoPath + "/" + strBookId);
    	return file;
    }
    File 		getBookInfoFile() {
    	File file = new File(sBookInfoPath + "/" + bookId);
    	return file;
    }
    File		getQrCodeFile() {
    	File file = new File(sBookInfoPath + "/" + bookId + ".qrcode");
    	return file;
    }
    File		getQrCodeFile(String strBookId) {
    	File file = new File(sBookInfoPath + "/" + strBookId + ".qrcode");
    	return file;
    }
    File getDeadlineFile(String strBookId) {
    	File file = new File(sDeadlinePath + "/" + strBookId);
    	return file;
    }
    File getDeadlineFile() {
    	File file = new File(sDeadlinePath + "/" + bookId);
    	return file;
    }
    static File getKeyFile(String bookId) {
    	File file = new File(sKeyPath + "/" + bookId);
    	return file;
    }

    boolean 	unloaded() {
        return mLoadState == LoadState.Unload;
    }
    boolean		loaded() {
    	return mLoadState == LoadState.Loaded;
    }
    boolean 	loading() {
        return mLoadState == LoadState.Loading;
    }
    boolean		waiting() {
    	return mLoadState == LoadState.Waiting;
    }
    boolean		stopped() {
    	return mLoadState == LoadState.Stopped;
    }
    boolean		failed() {
    	return mLoadState == LoadState.Failed;
    }
    
    void 		loadNorlazaKey() {
        Thread t = new Thread() {
        	public void run() {
        		if (downloadNorlazaKey()) {
            		sendMessage(BOOKKEYDOWNLOADED);
        		}
        	}
        };
        t.start();
    }
    /**
     * A book counts as authorized when its key file exists.
     */
    public static boolean isAuthorized(String bookId) {
        return getKeyFile(bookId).exists();
    }

    /**
     * EAN-13 check: digits at positions 2, 4 up to 12 count three times, and the 13th digit must
     * equal (10 - sum mod 10) mod 10. E.g. 123456789012 sums to 92, so 1234567890128 passes.
     * strCode needs at least 13 characters.
     */
    boolean 	checkBarCode(String strCode) {
    	boolean result = true;
    	int sum = 0;
    	int d;
    	for (int i = 12; i >= 1; i--) {
    		char ch = strCode.charAt(i - 1);
    		d = ch - '0';
    		if (i % 2 == 0)
    			d *= 3;
    		sum += d;
    	}
    	sum = (10 - sum % 10) % 10;
    	int checkSum = strCode.charAt(12) - '0';
    	if (sum != checkSum)
    		result = false;
    	return result;
    }
    /**
     * Routes a code by length: 12 digits get a leading 0 and are checked as EAN-13, 10 characters
     * are taken as a book id, anything else is parsed as a QR code.
     */
    public boolean	getBookByCode(String strCode, boolean bScan) {
        if (strCode.length() == 12)
            strCode = "0" + strCode;
        if (strCode.length() == 13) {
        	return getBookByBarCode(strCode, bScan);
        } else if (strCode.length() == 10) {
            return createBookByCode(strCode, strCode, null, 0, 1, bScan, true);
        } else {
        	return getBookByQrCode(strCode, bScan, true);
        }
    }
    public boolean	getBookByBarCode(String strCode, boolean bScan) {
		if (checkBarCode(strCode)) {
            return createBookByCode(strCode, strCode, null, 0, 1, bScan, true);
		}
		return false;
    }
    /**
     * Finds a WBOOK, SBOOK, PBOOK or DBOOK marker and splits from it on &. Field 2 minus 3
     * characters is the id, field 3 minus 5 the UrlBase64 name, and for WBOOK field 4 minus 2 the
     * volume count; WBOOK needs 8 fields, the others 3. Only WBOOK sets this.bookId.
     */
    public boolean	getBookByQrCode(String qrCode, boolean bScan, boolean bMore) {
        int nStart = qrCode.indexOf("WBOOK");
        boolean result;
        if (nStart >= 0) {
            String code = qrCode.substring(nStart);
            String[] arr = code.split("\\&");
            if (arr.length < 8) {
            	return false;
            }
            String bookId = arr[1].substring(3);
            String bookName = UrlBase64.decode(arr[2].substring(5));
            int nChildCount = Integer.parseInt(arr[3].substring(2));
            this.bookId = bookId;
            result = createBookByCode(code, bookId, bookName, 2, nChildCount, bScan, bMore);
        } else {
            nStart = qrCode.indexOf("SBOOK");
            if (nStart < 0)
            	nStart = qrCode.indexOf("PBOOK");
            if (nStart < 0)
            	nStart = qrCode.indexOf("DBOOK");
            if (nStart >= 0) {
                String code = qrCode.substring(nStart);
                String[] arr = code.split("\\&");
                if (arr.length < 3) {
                	return false;
                }
                String bookId = arr[1].substring(3);
                String bookName = UrlBase64.decode(arr[2].substring(5));
                result = createBookByCode(code, bookId, bookName, 2, 1, bScan, bMore);
            } else {
            	result = false;
            }
        }
        return result;
    }
    /**
     * Stores the code, then makes a package for counts above 1 or reuses or creates the registered
     * book. A new non-free book whose name is not equal to its id (a null name counts) uses up the
     * daily count; once exhausted it is unregistered, BOOKIMPORTED with 2 is posted and true
     * returned. Info is fetched in the background only with bMore for books not loaded.
     */
    boolean 	createBookByCode(String strCode, String bookId, String bookName, int nBookType, int nChildCount, boolean bScan, boolean bMore) {
        BookCatalog c;
        if (!isFileName(bookId))
            return false;
        // Save qrcode.
        File file = getQrCodeFile(bookId);
        // saveToFile() never overwrites, so the old code is deleted first.
        if (file.exists()) {
        	file.delete();
        }
        saveToFile(file, strCode);

        boolean isBookExisted = false;

        // Packages are not put in mBookList; only single books are.
        if (nChildCount > 1) {
        	c = new BookCatalog(CATALOG_PACKAGE);
            c.bookId = bookId;
            c.parentCatalog = this;
            c.childCount = nChildCount;
        } else {
	        c = mBookList.get(bookId);
	        if (c != null) {
	        	isBookExisted = true;
	        } else {
		        c = createBook(bookId);
	        }
        }
        c.bookName = bookName;

        if (isBookExisted) {
        	c.sendMessage(BOOKEXISTED);
        } else {
	        	// check max download times.
	        	if (!c.isFreeBook()) {
	        		if (!bookId.equals(bookName) && exceedDayMaxDownload()) {
	        			c.sendMessage(BOOKIMPORTED, 2);
	                    mBookList.remove(c.bookId);
	    	            
	        			return true;
	        		}
	    	    }

            c.sendMessage(BOOKADDED);
            if (bMore) c.sendMessage(BOOKIMPORTED, 1);
            if (nBookType == 2) c.sendMessage(BOOKIMPORTED, 3);
        }
        if (!c.loaded()) {
        	// Remove old book info file.
        	file = c.getBookInfoFile();
        	if (file.exists())
        		file.delete();
            if (bMore)	c.getBookInfoByCode(strCode);
        }
        return true;
    }
    /**
     * Runs loadBookInfo() on a worker thread.
     */
    void 		getBookInfoByCode(String strCode) {
    	final String str = strCode;
    	final BookCatalog catalog = this;
        Thread t = new Thread() {
            public void run() {
            	catalog.loadBookInfo(str);
            }
        };
        t.start();    	
    }
    boolean		isLeadBook() {
    	return bookId.startsWith("LD");
    }
    String		getLeadBookFileId() {
    	return bookId.substring(6);
    }
    File		getLeadBookInfoFile() {
    	File file = new File(sBookInfoPath + "/" + bookId);
    	return file;
    }
    void		loadBookInfo(String strCode) {
		loadBookInfoByCode(strCode);
    }
    void		loadLeadBookInfoByCode(String strCode) {
    	List<String> bookIdList = new ArrayList<String>();
    	bookIdList.add(getLeadBookFileId());
    	Lead21.getInstance().requestBookInfo(bookIdList, new Lead21.RequestBookInfoListener() {

    		@SuppressWarnings("unused")
			@Override
    		public void onSuccess(List<Book> books) {
    			Book b = books.get(0);
    			String test = b.toString();
    		}

    		@Override
    		public void onFailed(Lead21.RequestError er) {
    		}

    	});
    }
    /**
     * Fetches info, checks and stores it, then cover and spine; on success posts THUMBDOWNLOADED
     * and queues the book. The state returns to Unload either way, since downloadBook() skips
     * entries that are Loading.
     */
    void		loadBookInfoByCode(String strCode) {
    	mLoadState = LoadState.Loading;
        if (downloadXmlByQrCode(strCode) && readBookInfo() && downloadThumb() && downloadSpine()) {
    		sendMessage(THUMBDOWNLOADED);
    		mLoadState = LoadState.Unload;
    		mDownloadList.downloadBook(this);
        } else {
    		mLoadState = LoadState.Unload;
        }
    }
    /**
     * Reuses a saved reply; otherwise requests info for the code and device id and saves the body
     * as the info file. False for a non-200 or zero-length reply or an I/O error.
     */
    boolean 	downloadXmlByQrCode(String strCode) {
    	File file = getBookInfoFile();
    	if (file.exists()) {
    		return true;
    	} else {
    		AndroidHttpClient httpClient = AndroidHttpClient.newInstance("norlaza");
    		try {
    			if (strCode == null) {
    				Log.d("downloadXmlByQrCode", "strCode");
    			}
		        String strUrl = "http://t.shelfhost.example/GetQrCodeInfo.aspx?";
		        strUrl += strCode + "&tabletHWID=" + NorlazaService.uid;
		        HttpGet httpGet = new HttpGet(strUrl);    
		        HttpResponse response = httpClient.execute(httpGet);    
		        //得到应答的字符串，这也是一个 XML 文件    
		        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
		            return false;
		        file.createNewFile();
	        	FileOutputStream fos = new FileOutputStream(file);
		        HttpEntity httpEntity = response.getEntity();
		        InputStream is = httpEntity.getContent();
		        if (httpEntity.getContentLength() == 0)
		        	return false;
		        byte [] buf = new byte[256];
		        int nRead = is.read(buf);
		        while (nRead > 0) {
		        	fos.write(buf, 0, nRead);
		        	nRead = is.read(buf);
		        }
	        	fos.flush();
		        fos.close();
		        return true;
		    } catch (IOException e)  {
		    	e.printStackTrace();
		    } finally {
		    	httpClient.close();
		    }
    	}
    	return false;
    }

    boolean 	hasBookInfo() {
    	File file = getBookInfoFile();
    	return file.exists();
    }
    /**
     * An error reply stores its message in bookDesc and posts CATALOG_ERROR; the reply file is
     * then deleted when the book is queued or the reply holds code 1, so a later try fetches
     * again, otherwise BOOKREMOVED is posted. A normal reply for a single book goes to
     * getBookInfo().
     */
    boolean 	readBookInfo() {
    	File file = getBookInfoFile();
    	if (!file.exists()) {
            return false;
    	} else {
            try {
                FileInputStream is;
                is = new FileInputStream(file);
                SAXReader saxReader = new SAXReader();
                saxReader.setEntityResolver(sNoExternalEntities);
                Document doc = saxReader.read(is);
                Element root = doc.getRootElement();
                Element errNode = (Element) root.selectSingleNode("error");
                if (errNode != null) {
                	String strError = errNode.getText();
                	this.bookDesc = strError;
                	boolean bKeepBook = false;
                	Element eleCode = (Element) root.selectSingleNode("code");
                	if (eleCode != null) {
                		int nCode = Integer.parseInt(eleCode.getText());
                		if (nCode == 1)
                			bKeepBook = true;
                	}
                	sendMessage(CATALOG_ERROR);
                	if (mDownloadList.hasChild(this) || bKeepBook) {
                		file.delete();
                	} else {
                		sendMessage(BOOKREMOVED);
                	}
                } else {
                	boolean bIsPackage = childCount > 1;
                	if (!bIsPackage) {
	                    Element ele = (Element) root.selectSingleNode("bookinfo");
	                    if (ele != null && getBookInfo(ele)) {
	                        return true;
	                    }
                	} else {
                		List<Node>	nodeList = root.selectNodes("bookinfo");
	                    for (Node node: nodeList) {
	                        Element ele = (Element)node;
	                    }
                	}
                }
            } catch (DocumentException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
    	}
        return false;
    }
    /**
     * Each char is cut to its low 8 bits before hashing; the result is 32 lowercase hex digits,
     * with a 0 added for bytes below 16. If MD5 is unavailable the input is returned unchanged.
     */
    String 		getMd5(String str) {
        char[] charArray = str.toCharArray();
        byte[] byteArray = new byte[charArray.length];
        for (int i = 0; i < charArray.length; i++) {
            byteArray[i] = (byte) charArray[i];
        }
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] md5Bytes = md5.digest(byteArray);
            StringBuffer hexValue = new StringBuffer();
            for (int i = 0; i < md5Bytes.length; i++) {
                int val = ((int) md5Bytes[i]) & 0xff;
                if (val < 16) {
                    hexValue.append("0");
                }
                hexValue.append(Integer.toHexString(val));
            }
            str = hexValue.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return str;
    }
    /**
     * Reads date;sign from the deadline file and accepts the date only when sign is the MD5 of the
     * lowercased id, device id, date and a fixed suffix; otherwise it stays null. The parsed date
     * is cached.
     */
    Date 		getDeadline() {
    	if (deadline != null) {
    		return deadline;
    	} else {
	        File file = getDeadlineFile();
	    	try {
	    		FileReader fr = new FileReader(file);
	    		BufferedReader br = new BufferedReader(fr);
	    		String	str = br.readLine();
	            String[] arr = str.split("\\;");
	            if (arr.length == 2) {
		            String strDate = arr[0];
		            String strSign = arr[1];
		            String strData = bookId.toLowerCase() + NorlazaService.uid + strDate + "xxx";
		            String strMd5 = getMd5(strData);
		            if (strSign.equals(strMd5)) {
		                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		                try {
		                    deadline = df.parse(strDate);
		                } catch (ParseException e) {
		                    e.printStackTrace();
		                }
		            }
	            }
			} catch (FileNotFoundException e) {
				e. printStackTrace();
			} catch (IOException e) {
				e. printStackTrace();
			}
    	}
        return deadline;
    }    
    /**
     * Whole days left, truncated, plus one, e.g. 36 hours ahead gives 1 + 1 = 2. A yyyy-MM-dd
     * deadline parses to midnight at the start of that day, so the result turns false once that
     * midnight has passed.
     */
    boolean 	checkDate() {
        boolean result = false;
        Date d = getDeadline();
        if (d != null) {
    		Calendar cal = Calendar.getInstance();
        	Date curDate = cal.getTime();
            expiryDay = (int)((d.getTime() - curDate.getTime()) / (1000 * 60 * 60 * 24)) + 1;
            if (!d.before(curDate)) {
                result = true;
            }
        }
        return result;
    }
    /**
     * When the reply names another id, the entry is renamed: the reply file moves, the registry is
     * rekeyed and both lists are saved; if that id is already registered the entry is dropped with
     * BOOKEXISTED and BOOKREMOVED. Then the fields are read, the sign is checked as in
     * getDeadline(), and the deadline, description and key files are written.
     */
    boolean 	getBookInfo(Element ele) {
    	String strBookId = ele.selectSingleNode("bookid").getText();
    	if (!bookId.equals(strBookId)) {
    		if (!isFileName(strBookId))
    			return false;
    		BookCatalog b = mBookList.get(strBookId);
    		if (b != null) {
            	sendMessage(BOOKEXISTED);
	            sendMessage(BOOKREMOVED);
    			return false;
    		} else {
	    		File file = getBookInfoFile();
	    		File fileNew = getBookInfoFile(strBookId);
	    		if (!file.renameTo(fileNew))
	    			return false;
	    		mBookList.remove(bookId);
	    		bookId = strBookId;
	    		mBookList.put(strBookId, this);
	    		onListChanged();
    		}
    	}
        bookName = ele.selectSingleNode("bookname").getText();
        libId = ele.selectSingleNode("libraryid").getText();
        libName = ele.selectSingleNode("libraryname").getText();
        if (!isFreeBook()) {
        }
        this.url = ele.selectSingleNode("NorlaZaUrl").getText();
        this.thumb_url = ele.selectSingleNode("coverUrl").getText();
        this.spine_url = ele.selectSingleNode("spineUrl").getText();

        String strDate = ele.selectSingleNode("bookExpDate").getText();
        String strDesc = ele.selectSingleNode("bookContent").getText();
        String strKey = ele.selectSingleNode("key").getText();
        String strSign = ele.selectSingleNode("sign").getText();
        String strData = bookId.toLowerCase() + NorlazaService.uid + strDate + "xxx";
        String strMd5 = getMd5(strData);
        if (!strSign.equals(strMd5)) {
            return false;
        }

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

        try {
            deadline = df.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (deadline == null)
            return false;
        // Each file is written only when absent, so existing deadline, description and key files
        // are kept.
        String strDescXml = String.format("<?xml version=\"1.0\" ?><root><dir description=\"%s\"/></root>", strDesc);
        saveToFile(getDeadlineFile(), strDate + ";" + strSign);
        saveToFile(getDescFile(), strDescXml);
        saveToFile(getKeyFile(), strKey);
        return true;
    }
    /**
     * Writes str only when the file does not exist yet; existing contents are never replaced.
     */
    void 		saveToFile(File file, String str) {
    	if (!file.exists()) {
    		try {
				file.createNewFile();
		    	FileWriter fw = new FileWriter(file);
		    	fw.write(str);
		    	fw.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    }
    /**
     * False when a key already exists, so loadNorlazaKey() posts BOOKKEYDOWNLOADED only for a
     * fresh key. A reported length of 0 or above 128 bytes is refused.
     */
    boolean 	downloadNorlazaKey() {
        File file = getKeyFile();
        if (file.exists()) {
            return false;
        }
		AndroidHttpClient httpClient = AndroidHttpClient.newInstance("norlaza");
        try {
            String strUrl = "http://tabletservice.shelfhost.example/GetNorlaZaKey.aspx?";
            strUrl += "tabletHWID=" + NorlazaService.uid;
            strUrl += "&BookID=" + bookId;
            HttpGet httpGet = new HttpGet(strUrl);    
            HttpResponse response = httpClient.execute(httpGet);    
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                return false;
            HttpEntity httpEntity = response.getEntity();
            InputStream is = httpEntity.getContent();
            long nLength = httpEntity.getContentLength();
            if (nLength == 0 || nLength > 128)
            	return false;
            file.createNewFile();
        	FileOutputStream fos = new FileOutputStream(file);
            byte[] buf = new byte[256];
            int nRead = is.read(buf);
            while (nRead > 0) {
            	fos.write(buf, 0, nRead);
            	nRead = is.read(buf);
            }
        	fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
			httpClient.close();
        }
        return true;
    }
    /**
     * Reads the description attribute from the XML getBookInfo() wrote; null when the file is
     * missing or unreadable.
     */
    String 		getNorlazaDesc() {
        try {
            File file = getDescFile();
            FileInputStream is;
            is = new FileInputStream(file);
            SAXReader saxReader = new SAXReader();
            saxReader.setEntityResolver(sNoExternalEntities);
            Document doc = saxReader.read(is);
            Element root = doc.getRootElement();
	
            Element ele = (Element) root.selectSingleNode("dir");
            return ele.attributeValue("description");
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }    
    /**
     * Fetches the book detail reply into the description file unless one already exists.
     */
    boolean	 	downloadNorlazaDesc() {
        File file = getDescFile();
        if (file.exists()) {
            return false;
        }
		AndroidHttpClient httpClient = AndroidHttpClient.newInstance("norlaza");
        try {
            String strUrl = "http://tabletservice.shelfhost.example/getxmldata.aspx?action=bookdetail&";
            strUrl += "tabletHWID=" + NorlazaService.uid;
            strUrl += "&BookID=" + bookId;
            HttpGet httpGet = new HttpGet(strUrl);    
            HttpResponse response = httpClient.execute(httpGet);    
            //得到应答的字符串，这也是一个 XML 文件    
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                return false;
            HttpEntity httpEntity = response.getEntity();
            InputStream is = httpEntity.getContent();
            if (httpEntity.getContentLength() == 0)
            	return false;
            file.createNewFile();
        	FileOutputStream fos = new FileOutputStream(file);
            byte[] buf = new byte[256];
            int nRead = is.read(buf);
            while (nRead > 0) {
            	fos.write(buf, 0, nRead);
            	nRead = is.read(buf);
            }
        	fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
			httpClient.close();
        }
        return true;
    }

    /**
     * Queue entry point, called on mDownloadList: a new item is appended unless present and set
     * Waiting. If fewer than MAX_DOWNLOAD downloads run, the item starts, or with a null item the
     * first Waiting entry is reset to Unload and started. With 3 running the item waits for
     * downloadNextBook().
     */
    boolean 	downloadBook(BookCatalog item) {
    	if (item != null) {
	        if (item.loaded() || item.loading())
	            return false;
	    	boolean bExisted = false;
	        for (BookCatalog c : children) {
	        	if (c.bookId == item.bookId) {
	        		bExisted = true;
	        	}
	        }
	        if (!bExisted)
	        	addChild(item);
	        item.mLoadState = LoadState.Waiting;
    	}
        if (mDownloadCount < MAX_DOWNLOAD) {
        	if (item == null) {
		        ListIterator<BookCatalog> it = children.listIterator();
		        BookCatalog child;
		        while (it.hasNext()) {
		        	child = it.next();
		        	if (child.mLoadState == LoadState.Waiting) {
		        		child.mLoadState = LoadState.Unload;
		        		child.load();
		        		break;
		        	}
		        }
        	} else {
        		item.load();
        	}
        }
        return true;
    }
    void 		downloadNextBook() {
    	downloadBook(null);
    }
    boolean 	exceedMaxBook() {
    	return false;
    }
    /**
     * Toggles a download: a running Lead21 book is handed to the receiver via BOOKDOWNPAUSERESUME,
     * other running books become Stopped, and stopped, failed or idle entries are queued again.
     */
    void 		pauseResume() {
        if (mLoadState == LoadState.Loading) {
        	if (isLeadBook()) {
        		pauseResumeDownloadLeadBook();
        	} else {
        		mLoadState = LoadState.Stopped;
        	}
        } else if (mLoadState != LoadState.Waiting && mLoadState != LoadState.Loaded) {
            mDownloadList.downloadBook(this);
        }
    }
    /**
     * downloadBook() checks for Stopped between chunks; Lead21 downloads are removed from the
     * library's queue instead.
     */
    void 		stopDownload() {
    	if (mLoadState == LoadState.Loading) {
    		mLoadState = LoadState.Stopped;
    		if (isLeadBook()) {
    			Book b = getLeadBookInfo();
    			if (Lead21.getInstance().isBookDownloading(b)) {
    	            Lead21.getInstance().removeDownload(b);
    			}
    		}
    	}
    }
    void 		stopDownloadAll() {
        for (BookCatalog c : children) {
        	if (c.loading()) {
        		c.stopDownload();
        	}
        }
    }
    /**
     * Relays reconnection to the receiver through the queue, with arg2 1 for a timeout.
     */
    static void onReconnected(Boolean bTimeout) {
    	mDownloadList.sendMessage(CATALOG_RECONNECTED, bTimeout ? 1 : 0);
    }
    /**
     * A timeout stops every entry; a reconnect requeues only failed ones.
     */
    void 		onReconnected(boolean bTimeout) {
    	if (bTimeout) {
    		for (BookCatalog c : children) {
    			c.mLoadState = LoadState.Stopped;
    		}
    	} else {
	        for (BookCatalog c : children) {
	        	if (c.mLoadState == LoadState.Failed) {
	        		downloadBook(c);
	        	}
	        }
    	}
    }

    /**
     * Appends the text and a blank line to the book's log file.
     */
    void 		saveToLog(String str) {
    	File file = getLogFile();
		try {
			if (!file.exists())
				file.createNewFile();
	    	FileWriter fw = new FileWriter(file, true);
	    	BufferedWriter bw = new BufferedWriter(fw);
	    	bw.write(str);
	    	bw.newLine();
	    	bw.newLine();
	    	bw.close();
	    	fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}    	
    }
    /**
     * Appends the first nCount bytes and a CRLF pair.
     */
    void 		saveToLog(byte[] data, int nCount) {
    	File file = getLogFile();
		try {
			if (!file.exists())
				file.createNewFile();
	    	FileOutputStream fos = new FileOutputStream(file, true);
	    	fos.write(data, 0, nCount);
	    	String str = "\r\n\r\n";
	    	fos.write(str.getBytes());
	    	fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}    	
    }
    /**
     * Appends each header on its own line, optionally after a timestamp.
     */
    void 		saveToLog(Header[] headers, boolean bTimestamp) {
    	File file = getLogFile();
		try {
			if (!file.exists())
				file.createNewFile();
	    	FileWriter fw = new FileWriter(file, true);
	    	BufferedWriter bw = new BufferedWriter(fw);
	    	if (bTimestamp) {
	        	Date date = Calendar.getInstance().getTime();
	        	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
	    		bw.write(formatter.format(date));
	    		bw.newLine();
	    	}
	    	for (Header h : headers) {
	    		bw.write(h.toString());
	    		bw.newLine();
	    	}
	    	bw.newLine();
	    	bw.close();
	    	fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}    	
    }
    void		pauseResumeDownloadLeadBook() {
    	sendMessage(BOOKDOWNPAUSERESUME);
    }
    /**
     * At most three downloads run at once from the shared queue.
     */
    static final int	MAX_DOWNLOAD 		= 3;
    /**
     * Downloads the book file with resume. The bytes already in the temp file set the Range start;
     * a 200 reply restarts from zero and overwrites, and a 206 reply must start exactly there.
     * Only a complete file is renamed to the .norlaza path, after which the key is fetched and the
     * new flag file made.
     */
    boolean 	downloadBook() {
        if (!isBook())
            return false;
        if (exceedMaxBook())
        	return false;
        if (isLeadBook()) {
        	return downloadLeadBook();
        }
        File file = getFile();
        if (file.exists()) {
            return false;
        }
        if (url == null || url.isEmpty())
            return false;
        if (mLoadState == LoadState.Loading
                || mLoadState == LoadState.Loaded) {
            return false;
        }
        mLoadState = LoadState.Loading;

        // Every exit from here passes the finally block, which undoes this increment and posts the
        // result.
        mDownloadList.mDownloadCount++;
		AndroidHttpClient httpClient = AndroidHttpClient.newInstance("norlaza");

        try {
        	String strUrl = url;
        	if (mNorlazaHost != null)
        		strUrl = mNorlazaHost + bookId + ".norlaza";
            int nStartPos = 0, nTotalCount = 0;
            boolean bAppend = true;
            File fileTemp = getTempFile();
            // For a file stream available() gives the bytes not yet read, here the whole partial
            // file, e.g. 300 KB so far sends Range bytes=307200-.
            if (fileTemp.exists()) {
            	FileInputStream fis = new FileInputStream(fileTemp);
            	nTotalCount = fis.available();
            	nStartPos = nTotalCount;
            } else {
            	fileTemp.createNewFile();
            }

	        HttpGet httpGet = new HttpGet(strUrl);
	        Header header_size = new BasicHeader("Range", "bytes="+nStartPos+"-");
	        httpGet.addHeader(header_size);
	        saveToLog(httpGet.getAllHeaders(), true);
	        HttpResponse response = httpClient.execute(httpGet);
	        saveToLog(response.getAllHeaders(), false);
	        int nStatusCode = response.getStatusLine().getStatusCode();
            if (nStatusCode != HttpStatus.SC_OK &&
                    nStatusCode != 206) {
                mLoadState = LoadState.Failed;
                return false;
            }

            // A stop requested while waiting for the reply ends here.
            if (mLoadState == LoadState.Stopped)
                return false;
            if (nStatusCode == HttpStatus.SC_OK) {
                nTotalCount = 0;
                bAppend = false;
            } else if (nStatusCode == 206) {
            	// Content-Range reads bytes start-end/total; dropping the first six characters
            	// leaves start-end/total, and start must equal the offset sent. A missing or
            	// malformed header discards the partial file and calls downloadBook() again.
            	Header[] headers = response.getHeaders("Content-Range");
            	boolean bError = false;
            	if (headers.length > 0) {
                    String str = headers[0].getValue();            		
                    String[] arr = str.substring(6).split("\\-");
                    if (arr.length > 1) {
                        int nPos = Integer.parseInt(arr[0]);
                        if (nStartPos != nPos) {
                            mLoadState = LoadState.Failed;
                            return false;
                        }
                    } else {
                    	bError = true;
                    }
            	} else {
            		bError = true;
            	}
            	if (bError) {
            		fileTemp.delete();
            		return downloadBook();
            	}
            }

            mLoadState = LoadState.Loading;
            HttpEntity httpEntity = response.getEntity();
            InputStream is = httpEntity.getContent();
            long nLength = httpEntity.getContentLength();
            // Expected total is the saved bytes plus this reply, e.g. 300 KB saved and 700 KB sent
            // give 1000 KB, so progress starts at 0.3.
            nLength += nTotalCount;
            FileOutputStream fos = new FileOutputStream(fileTemp, bAppend);
            byte[] buf = new byte[16 * 1024];
            int nRead = is.read(buf);
            int nPreCount = nTotalCount;
            // Check content of xml.
            if (nTotalCount == 0) {
	            // A fresh download must show the archive marker in its first chunk, else it is
	            // marked Failed.
	            String str = new String(buf);
	            int nStart = str.indexOf("< archive id=");
	            if (nStart < 0) {
	                mLoadState = LoadState.Failed;
	                return false;
	            }
            }

            // The first 64 bytes go to the book's log.
            if (nRead > 0) {
            	saveToLog(buf, 64);
            }
            mLoadPercent = nTotalCount / (float)nLength;
            // Send a progress message every 160 KB.
            int nStep = 160 * 1024;
            int i = 0;
            while (nRead > 0) {
                fos.write(buf, 0, nRead);

                nTotalCount += nRead;
                mLoadPercent = nTotalCount / (float)nLength;
                if (mLoadPercent > 1) {
                	i++;
                }

                // Stopping keeps the partial temp file, so the next attempt resumes from it.
                if (mLoadState == LoadState.Stopped) {
                    fos.close();
                    return false;
                }
                
                if (nTotalCount >= nPreCount + nStep) {
                    sendMessage(BOOKDOWNLOADING);
                    nPreCount = nTotalCount;
                }
                nRead = is.read(buf);
            }
        	fos.flush();
            fos.close();
            // Only a complete file takes the .norlaza name, so a shelf scan never picks up a
            // partial download.
            fileTemp.renameTo(file);
            if (!file.exists()) {
            	saveToLog(bookId + " save failed");
                mLoadState = LoadState.Failed;
                return false;
            }
            mLoadState = LoadState.Loaded;
            // Keeps the package's cached downloaded count current.
            if (parentCatalog != null)
            	parentCatalog.increaseDownload();
            downloadNorlazaKey();
            // Mark the book as not viewed yet.
            File flagFile = getNewFile();
            flagFile.createNewFile();
        	mNewFile = true;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            mLoadState = LoadState.Failed;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            mLoadState = LoadState.Failed;
        } finally {
			httpClient.close();
            mDownloadList.mDownloadCount--;
            // Stopped and early-return paths post nothing here; Loaded and Failed reach the
            // receiver.
            if (mLoadState == LoadState.Loaded) {
            	Log.i("BOOKDOWNLOADED", bookId);
        		sendMessage(BOOKDOWNLOADED);
            } else if (mLoadState == LoadState.Failed) {
        		sendMessage(BOOKDOWNLOADFAILED);
            }
        }
        return false;
    }
    /**
     * Lead21 books need their key file, which holds the library's book description; progress and
     * results then arrive through mDownloadListener.
     */
    boolean 	downloadLeadBook() {
        File file = getKeyFile();
        if (!file.exists())
        	return false;
        
        mLoadState = LoadState.Loading;
        // Download file from lead21.
        Book b = getLeadBookInfo();
        Lead21.getInstance().startDownloadBook(b);
        return true;
    }
}
