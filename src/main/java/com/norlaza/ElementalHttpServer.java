/*
 * Runs a small HTTP server on the device using Apache HttpCore to serve template files and
 * reader-backed media content. startService builds a RequestListenerThread, which accepts sockets,
 * binds each one to a DefaultHttpServerConnection and gives it to a WorkerThread that loops on
 * HttpService.handleRequest. Every request goes to the single HttpFileHandler, which splits the
 * URI into a path and a query. It then answers with a generated HTML player page, a template from
 * the doc root or assets, a local file, or a NorlazaEntity that streams from the static reader,
 * with Range support. The static assetManager must be assigned before startService, because the
 * handler's constructor lists the assets while the server is being built.
 */
package com.norlaza;

import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpServerConnection;
import org.apache.http.HttpStatus;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;
import org.apache.http.util.EntityUtils;

public class ElementalHttpServer {

	/**
	 * Shared by every worker thread; when it is null, requests for names outside the template list
	 * leave the handler without setting a status or an entity.
	 */
	public static NorlazaReader reader = null;
	/**
	 * Used both to list the "templates" asset folder once at start-up and to open asset files on
	 * each request.
	 */
	public static AssetManager assetManager = null;

	/**
	 * The listener constructor opens the server socket and builds the handler, so a busy port or a
	 * null assetManager throws here; the empty catch swallows it and the server simply does not
	 * run.
	 */
	static void startService() {
		try {
			Thread t = new RequestListenerThread(8080, "/sdcard/norlaza/templates");
			 // A non-daemon listener keeps the runtime from exiting while it accepts connections;
			 // its workers are daemons.
			 t.setDaemon(false);
			 t.start();
		}
		catch(Exception ex){
			 
		}
	}

	/**
	 * One instance is registered for all URIs and called from many worker threads at once; its
	 * only state is the doc root and a file list fixed at construction.
	 */
	static class HttpFileHandler implements HttpRequestHandler  {
		
	    private final String docRoot;

	    /**
	     * Lower-cased names of every asset in "templates" plus every plain file directly in
	     * docRoot, built once, so files added later are not recognised as templates.
	     */
	    private ArrayList<String> fileList;
	    public HttpFileHandler(final String docRoot) throws IOException {
	        super();
	        this.docRoot = docRoot;

	    	// The map serves only to remove duplicates: a name present both as an asset and in
	    	// docRoot is kept once, under its lower-cased key.
	    	Map<String,String> fileMap = new HashMap<String,String>();
	    	
    		// IOException from listing the assets propagates out of the constructor and so out of
    		// the listener's constructor.
    		String fileArr[] = assetManager.list("templates");
	        for( int i=0;i<fileArr.length;++i ) {
	        	String strFileName = fileArr[i].toLowerCase();
		        fileMap.put(strFileName, strFileName);
	        }

	        File dir = new File(docRoot);
	        // listFiles returns null when docRoot is missing or is not a directory, so only the
	        // asset names are used in that case.
	        File files[]= dir.listFiles();
	        if( files != null ) {
		        for( int i=0;i<files.length;++i ) {
		        	if( !files[i].isDirectory() ) {
			        	String strFileName = files[i].getName().toLowerCase();
				        fileMap.put(strFileName, strFileName);	        		
		        	}
		        }
	        }

	        fileList = new ArrayList<String>();
	        fileList.addAll(fileMap.values());
	    }
	    /**
	     * Returns true for a non-empty name that is not a known template; for example "" gives
	     * false, a listed "style.css" gives false, and an unlisted "movie.mp4" gives true. The
	     * list holds lower-cased names and contains() is case-sensitive, so only titles already in
	     * lower case can match.
	     */
	    boolean IsBookFile( String strFileName ) {
	    	return strFileName.isEmpty() ? false : !fileList.contains(strFileName);
	    }

	    public void handle(
	            final HttpRequest request, 
	            final HttpResponse response, 
	        final HttpContext context) throws HttpException, IOException {
	        
	        // Upper-casing with a fixed locale keeps the comparison independent of the device
	        // language. Any other method throws MethodNotSupportedException, which HttpService
	        // turns into an error response.
	        String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
	        if (!method.equals("GET") && !method.equals("HEAD") && !method.equals("POST")) {
	            throw new MethodNotSupportedException(method + " method not supported"); 
	        }
	        final String target = request.getRequestLine().getUri();
	        String range = null;
	        
	        if (request.containsHeader("Range")) {
	        	
	        	// Only the first Range header is used, and it is kept raw for the parsing done
	        	// further down.
	        	range = request.getHeaders("Range")[0].getValue();
	        	
	        	Log.d( "handle", range );
	        }
	        else {

	        	Log.d( "handle", target );
	        }
	        
	        // Reading the whole body drains it from the connection before the response is written;
	        // its bytes are only counted and then dropped.
	        if (request instanceof HttpEntityEnclosingRequest) {
	        	
	            HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
	            byte[] entityContent = EntityUtils.toByteArray(entity);
	            System.out.println("Incoming entity content (bytes): " + entityContent.length);
	        }
	        
	        // The whole URI, query included, is decoded with the platform default charset, so
	        // "%20" and "+" both become spaces before the split below.
	        String strFileName = URLDecoder.decode( target );
	        String strNewFileName = strFileName;
	        String strParam = "";

	    	// The URI starts with '/', so a '?' is found at an index above zero. For example
	    	// "/dir/movie.mp4?start=1000" gives the path "dir/movie.mp4" and strParam
	    	// "start=1000"; without '?' only the leading slash is removed.
	    	int nIndex = strFileName.indexOf('?');
	    	if( nIndex > 0 ) {
	    		
	    		strNewFileName = strNewFileName.substring(1,nIndex);
	    		strParam = strFileName.substring(nIndex+1);
	    	}
	    	else {
	    		
	            strNewFileName = strNewFileName.substring(1);
	    	}
	    	

	    	// The title is the last path segment, "dir/movie.mp4" giving "movie.mp4". It keeps the
	    	// request's original case, unlike strNewFileName below.
	    	nIndex = strNewFileName.lastIndexOf('/');
	    	String strFileTitle = strNewFileName;
	    	if( nIndex > 0 ) {

	    		strFileTitle = strFileTitle.substring(nIndex+1);
	    	}
	    	
	    	// Clearing the title makes IsBookFile return false, so this player file is handled as
	    	// a template rather than as reader content.
	    	if( strFileTitle.endsWith("MinimaFlatCustomColorPlayBackSeekMute.swf") ) {
	    					
	    		strFileTitle = "";
	    	}
	    	
	    	// The lower-cased, backslash-separated form, for example "Dir/Movie.MP4" to
	    	// "dir\movie.mp4", is the key later passed to NorlazaReader; a request for "/" becomes
	    	// "index.html".
	    	strNewFileName = strNewFileName.replace('/', '\\').toLowerCase();
	    	if( strNewFileName.isEmpty() ) {
	    		
	    		strNewFileName = "index.html";
	    	}
	    	
			if( strNewFileName.compareToIgnoreCase("video.html") == 0 ) {

				response.setStatusCode( HttpStatus.SC_OK );
	        	// video.html is opened from the asset root, not from "templates", and read with a
	        	// single read into an array sized by available().
	        	InputStream is = assetManager.open(strNewFileName);
	        	byte[] data = new byte[is.available()];
	        	is.read(data);
	        	ByteArrayEntity body = new ByteArrayEntity(data);
	            body.setContentType("text/html; charset=UTF-8");
	            response.setEntity(body);
	            System.out.println(data.toString());
	        }
	        
			else if( strNewFileName.endsWith("") ) {

				// Takes the decoded URI up to the end of its path, one character longer to account
				// for the removed leading slash. For example "/dir/movie.swf?width=640" has path
				// "dir\movie.swf" of length 13, so the substring is "/dir/movie.swf".
				final String url = TextUtils.htmlEncode(strFileName.substring(0, strNewFileName.length() + 1));
	
				// The query text is inserted as raw attributes of the object and embed tags.
				// Encoding escapes quotes, so only unquoted attributes such as "width=640
				// height=480" survive intact.
				final String sPosition = TextUtils.htmlEncode(strParam);
		    	
				response.setStatusCode( HttpStatus.SC_OK );
		        // EntityTemplate calls writeTo only when HttpService sends the response, so the
		        // page is built at that point from the captured url and sPosition.
		        EntityTemplate body = new EntityTemplate(new ContentProducer() {
	
		          	public void writeTo(final OutputStream outstream) throws IOException {
		                  OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");

		                  // Centres a Flash object in a full-window black table; the same URL is
		                  // given both to the object's movie parameter and to the embed's src.
		                  String html = "<html><body bgcolor=\"black\" style=\"margin:0; pading:0; background-color: black;\">";
		                  html = html + "<table bgcolor=\"black\" width=\"100%\" height=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">";
		                  html = html + " <tr><td align=\"center\" valign=\"middle\">";
		                  html = html + "<object classid=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\" ";
		                  html = html + sPosition + ">";
		                  html = html + "<param name=\"movie\" value=\""+url+"\">";
		                  html = html + "<param name=\"bgcolor\" value=\"#00ffff\">";
		                  html = html + "<embed src=\""+url+"\" ";
		                  html = html + sPosition ;
		                  html = html + "bgcolor=\"#00ffff\" type=\"application/x-shockwave-flash\">";
		                  html = html + "</embed>";
		                  html = html + "</object>";
		                  html = html + "";         
		                  html = html + "</body></html>";   
		                  writer.write(html);
		                  writer.flush();
		          	}
		          	
			        });
			        body.setContentType("text/html; charset=UTF-8");
			        response.setEntity(body);
	        }
	        else if( strNewFileName.compareTo("video.html") == 0 ) {
				
	        	// The query must contain '&': its first part is the video URL and the rest becomes
	        	// tag attributes. For example "clip.mp4&width=640" gives url "clip.mp4" and
	        	// sPosition "width=640"; without '&', indexOf returns -1 and substring(0,-1)
	        	// throws.
	        	int pos = strParam.indexOf('&');
	        	final String url = TextUtils.htmlEncode(strParam.substring(0,pos)); 
	        	final String sPosition = TextUtils.htmlEncode(strParam.substring(pos+1));
	        	
				response.setStatusCode( HttpStatus.SC_OK );
				
		        EntityTemplate body = new EntityTemplate(new ContentProducer() {
	
		          	public void writeTo(final OutputStream outstream) throws IOException {
		                  OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");
		                  
		                  if( url.endsWith("") ){
			                      
			                      String html = "<html><body bgcolor=\"black\" style=\"margin:0; pading:0; background-color: black;\">";
			                      html = html + "<table bgcolor=\"black\" width=\"100%\" height=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">";
			                      html = html + " <tr><td align=\"center\" valign=\"middle\">";
			                      html = html + "<object classid=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\" ";
			                      html = html + sPosition + ">";
			                      html = html + "<param name=\"movie\" value=\""+url+"\">";
			                      html = html + "<param name=\"bgcolor\" value=\"#00ffff\">";
			                      html = html + "<embed src=\""+url+"\" ";
			                      html = html + sPosition ;
			                      html = html + "bgcolor=\"#00ffff\" type=\"application/x-shockwave-flash\">";
			                      html = html + "</embed>";
			                      html = html + "</object>";
			                      html = html + "";         
			                      html = html + "</body></html>";   
		                  	      writer.write(html);
		                          writer.flush();
		                  }
		                  else {
		                	  
			                      // Builds an HTML5 page with an autoplaying 800x600 mp4 video
			                      // element and a script that calls play() again after the page
			                      // loads.
			                      String html = "<html><head><meta charset=\"utf-8\" /><title>html5video</title></head>";
			                      html = html + "<html><body bgcolor=\"red\" style=\"margin:0; pading:0; background-color: black;\">";
			                      html = html + "<table bgcolor=\"white\" width=\"100%\" height=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">";
			                      html = html + " <tr><td align=\"center\" valign=\"middle\" >";
			                      html = html + "<div style=\"position:relative;left:50;width:800;height:600;\">";
		                		  html = html + "<video id=\"_video\" controls=\"controls\" autoplay=\"autoplay\" preload=\"auto\" ";
			                	  html = html + " width=800 height=600 >";
			                	  html = html + "<source src=\""+url+"\" type=\"video/mp4\" />";
			                	  html = html + "</video>";
			                	  html = html + "</div>";
			                	  html = html + "<script type=\"text/javascript\">";
			                	  html = html + "var myPlayer = document.getElementById(\"_video\");";
			                	  html = html + "myPlayer.play();</script>";
			                      html = html + "";         
			                      html = html + "</body></html>";
			                      
		                          writer.write(html);
		                          writer.flush();
		                  }
		          	}
		          	
			        });

			        body.setContentType("text/html; charset=UTF-8");
			        response.setEntity(body);
	        }
	        else {
	        	
			    // A title that is empty or in the template list is served from docRoot first, then
			    // from the "templates" assets; any other name goes to the reader branch below.
			    if( !IsBookFile( strFileTitle) ) {
		        
		    		// Only the last path segment is used, so "/css/a.css" is looked up as
		    		// docRoot/a.css.
		    		final File file = new File(docRoot, strFileTitle);
		    		if( !file.exists() ) {
			    		
			    		try {
		
			    			// The status is set to OK before the asset is opened; if opening
			    			// throws, the catch below replaces it with 404.
			    			response.setStatusCode( HttpStatus.SC_OK );
				        	InputStream is = assetManager.open("templates/"+strFileTitle);
				        	byte[] data = new byte[is.available()];
				        	is.read(data);
				        	ByteArrayEntity body = new ByteArrayEntity(data);
				            body.setContentType("");
				            response.setEntity(body);
			    		}
			    		catch (IOException e) {
							// Reached only when the name is neither in docRoot nor in the assets;
							// the page shows the docRoot path that was checked, HTML-encoded.
							response.setStatusCode( HttpStatus.SC_NOT_FOUND );
			
					        EntityTemplate body = new EntityTemplate(new ContentProducer() {
				
				          		public void writeTo(final OutputStream outstream) throws IOException {
				                  OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");
				                  writer.write("<html><body><h1>");
				                  writer.write("File ");
				                  writer.write(TextUtils.htmlEncode(file.getPath()));
				                  writer.write(" not found");
				                  writer.write("</h1></body></html>");
				                  writer.flush();
				          		}
				          		
					        });
					        body.setContentType("text/html; charset=UTF-8");
					        response.setEntity(body);
					        System.out.println("File " + file.getPath() + " not found");
			    		}
			    	      
			    	}
			    	else {
	
	                // Used only for the whole-file FileEntity; the partial entity sets its own
	                // type.
	                String contentType = "application/stream";
	                if( range != null ) {
	                	
	                	// Takes only the start of the range: "bytes=500-" splits to "500-", then
	                	// to "500". A suffix range such as "bytes=-500" leaves an empty first
	                	// part, so parseInt throws.
	                	int startBytes = Integer.parseInt(range.split("\\=")[1].split("\\-")[0]);
			            response.setStatusCode(HttpStatus.SC_PARTIAL_CONTENT); //206	                	
		                PartialFileEntity body = new PartialFileEntity(file,startBytes);
		                
		                int fileLen = body.fileLen;
		                // For a 1000-byte file starting at 500 this gives "bytes 500-999/1000",
		                // matching the 500 bytes that getContentLength reports.
		                String strContentRange = String.format("bytes %d-%d/%d",startBytes,fileLen-1,fileLen); 
		                response.addHeader("Accept-Ranges", "bytes");
		                response.addHeader("Content-Range", strContentRange);
		                response.setEntity(body);
	                }
	                else {
	                	response.setStatusCode( HttpStatus.SC_OK );
		                FileEntity body = new FileEntity(file, contentType);
		                response.setEntity(body);
	                }
	
	                System.out.println("Serving file " + file.getPath() + file.length());
			    	}
	
	        	}
				else{
					
					// Reader content is keyed by the lower-cased, backslash path, not by the
					// title.
					if( reader != null ) {

						int startBytes = 0;
						if( range == null ) {
							int endBytes = 0;

							if( strParam.isEmpty() ) {
								
								response.setStatusCode( HttpStatus.SC_OK ); 	
						        response.setEntity(new NorlazaEntity(reader,strNewFileName));
							}
							else {
								
								// A query such as "start=1000" gives startBytes 1000; a query
								// without '=' throws. The -2 end marker makes the entity write a
								// zero-length array first, and the status stays 200 with no
								// Content-Range header.
								startBytes = Integer.parseInt(strParam.split("\\=")[1]);
								endBytes = -2;

								NorlazaEntity body = new NorlazaEntity(reader,strNewFileName,startBytes,endBytes);
								response.setStatusCode( HttpStatus.SC_OK );	
								response.setEntity(body);
							}
						}else{
							// "bytes=100-199" gives ["100","199"], but "bytes=100-" gives a single
							// element because split drops trailing empty strings, so endBytes
							// stays -1. The Content-Range header and the entity's length both
							// still run to the end of the file.
							String[] arr = range.split("\\=")[1].split("\\-");
				            startBytes = Integer.parseInt(arr[0]);
				            int endBytes = -1;
           
				            if( arr.length==2)
				            	endBytes = Integer.parseInt(arr[1]);

				            NorlazaEntity body = new NorlazaEntity(reader,strNewFileName, startBytes, endBytes);
				            int fileLen = body.fileLen;
				            String strContentRange = String.format("bytes %d-%d/%d",startBytes,fileLen-1,fileLen);
							response.addHeader("Accept-Ranges", "bytes");
							response.addHeader("Content-Range", strContentRange);				            
							
							response.setStatusCode(HttpStatus.SC_PARTIAL_CONTENT); //206
					        response.setEntity(body);
						}
					}
				}
			}
	    }
	}
	
	
	/**
	 * Streams a local file from a start offset through writeTo; only the (file, start) constructor
	 * is called in this class.
	 */
	static class PartialFileEntity extends AbstractHttpEntity {

		public PartialFileEntity(File f) {

			initialise(f,-1,-1);
	    }
		public PartialFileEntity(File f, int startBytes) {

			initialise(f,startBytes,-1);
	    }
		public PartialFileEntity(File f, int startBytes, int endBytes) {
			
			initialise(f,startBytes,endBytes);
		}
		
		void initialise(File f, int startBytes, int endBytes) {
			
			file = f;
			fileName = f.getName();
			// The length is read once at construction and later drives both getContentLength and
			// the Content-Range header.
			fileLen = (int) f.length();
			this.startBytes = startBytes;
			this.endBytes = endBytes;

	        if( fileName.endsWith("") || fileName.endsWith("") ) {
	        	
	           	this.setContentType("application/stream");
	        }
	        else if( fileName.endsWith("") || fileName.endsWith("") ) {
	        	
	           	this.setContentType("video/mp4");
	        }			
		}
		
		@Override
		public InputStream getContent() throws IOException, IllegalStateException {
			return null;
		}

		@Override
		public long getContentLength() {
			
			// A start of 0 or -1 means the whole file; a start of 300 in a 1000-byte file gives
			// 700. ResponseContent turns this value into the Content-Length header.
			return startBytes > 0 ? fileLen - startBytes:fileLen;
		}

		@Override
		public boolean isRepeatable() {
			
			// A fresh FileInputStream is opened on each writeTo call, so the entity can be written
			// more than once.
			return true;
		}

		@Override
		public boolean isStreaming() {

			return true;
		}

		@Override
		public void writeTo(OutputStream os) throws IOException {

        	if( startBytes > 0 ) {
        		

        		if( endBytes == -2 ) {
        			
            		os.write(new byte[]{});	            		
        		}
        	}
        	
			try {
				
				// A 512000-byte buffer is allocated on each call; an OutOfMemoryError here falls
				// into the catch below.
				int nBufLen = 512000;
				byte[] buf = new byte[nBufLen];

				int nOffset = startBytes;
				FileInputStream fis = new FileInputStream(file);
				// Skips to the requested start, then copies until read returns -1 or 0.
				fis.skip(startBytes);
            	for (;;) {
            		
                    int nRead = fis.read(buf);
                    if (nRead <= 0)
                        break;
                    	
                    os.write(buf,0,nRead);
                    nOffset += nRead;
                }

	            os.flush();
			}
			catch(java.lang.OutOfMemoryError ex ) {

                // Errors during the copy are only printed, so writeTo returns normally and the
                // client receives fewer bytes than the declared length.
                String message = ex.getMessage();
                System.err.println(message);
			}
			catch(Exception ex ) {

                String message = ex.getMessage();
                System.err.println(message);
			}
			finally{
				
				Log.d("writeTo", fileName + " writeTo End");
			}

    	}
    	

		private File file;
		private int startBytes = -1;
		private int endBytes = -1;
		private int fileLen;

		private String fileName;
	}

	/**
	 * Streams content from the static NorlazaReader in 512000-byte blocks requested by offset,
	 * starting at a block boundary at or before the requested start.
	 */
	static class NorlazaEntity extends AbstractHttpEntity {


		public NorlazaEntity(NorlazaReader reader, String fileName) {

			initialise(reader,fileName,-1,-1);
	    }

		public NorlazaEntity(NorlazaReader reader, String fileName, int startBytes, int endBytes) {
			
			initialise(reader,fileName,startBytes,endBytes);
		}
		
		void initialise(NorlazaReader reader, String fileName, int startBytes, int endBytes) {
			
			this.reader = reader;
			this.fileName = fileName;
			// The length is asked of the reader once and bounds the read loop in writeTo.
			this.fileLen = reader.GetFileLength(fileName);
			this.startBytes = startBytes;
			this.endBytes = endBytes;
			
	        if( fileName.endsWith("") || fileName.endsWith("") ) {
	        	
	           	this.setContentType("video/mp4");
	        }
	        else if( fileName.endsWith("") || fileName.endsWith("") ) {
	        	
	           	this.setContentType("application/stream");
	        }

		}
		
		@Override
		public InputStream getContent() throws IOException, IllegalStateException {
			return null;
		}

		@Override
		public long getContentLength() {
			
			// Same rule as the file entity: a start of 0 or -1 means everything, otherwise fileLen
			// minus the start.
			return startBytes > 0 ? fileLen - startBytes:fileLen;
		}

		@Override
		public boolean isRepeatable() {
			
			return true;
		}

		@Override
		public boolean isStreaming() {

			return true;
		}

		@Override
		public void writeTo(OutputStream os) throws IOException {

	    	// The -2 marker comes only from the query path; a zero-length write adds no bytes to
	    	// the body.
	    	if( startBytes >= 0 && endBytes == -2 ) {

	    		os.write(new byte[]{});
	    	}
	    	
			try {
				
				int nBufLen = 512000;
				int nOffset = 0;
				
				byte[] buf;
				if( startBytes > 0 ) {
					
					// read from the start of the block containing startBytes, then skip the leading part
					int nLeft = startBytes % nBufLen;
					
					// For startBytes 1,200,000, nLeft is 1,200,000 % 512,000 = 176,000 and nOffset
					// is 1,024,000. The block read there is written from index 176,000, so the
					// first byte sent is byte 1,200,000.
					nOffset = startBytes - nLeft;
	
					buf = reader.ReadFile(fileName, nBufLen, nOffset);
					if( buf == null || buf.length == 0  ) {

						Log.d("handle", "empty");					
					}
					else {
	
						Log.d("handle", String.format("", startBytes, nLeft, buf.length));					
						os.write(buf, nLeft, buf.length-nLeft);
						// The offset advances by the whole block read, so later reads stay aligned
						// to block boundaries.
						nOffset += buf.length;
					}
				}

				// Stops when the offset reaches fileLen or the reader returns nothing; a short
				// block moves the next offset by only its own length.
				while( nOffset < fileLen ) {
					
					buf = reader.ReadFile(fileName, nBufLen, nOffset);
					
					if( buf == null || buf.length == 0  ) {
						
						break;
					}
					
					os.write(buf);
					nOffset += buf.length;
					// Flushing after each block pushes data to the client as it is read instead of
					// holding it in the connection buffer.
					os.flush();
	            }
	            os.flush();
			}
			catch(java.lang.OutOfMemoryError ex ) {

                // As in the file entity, failures are logged and swallowed, so the response ends
                // early without an exception reaching HttpService.
                String message = ex.getMessage();
                System.err.println(message);
			}
			catch(Exception ex ) {

                String message = ex.getMessage();
                System.err.println(message);
			}
			finally{
				
				Log.d("writeTo", fileName + " writeTo End");
			}

    	}
    	
		private NorlazaReader reader;
		private int startBytes = -1;
		private int endBytes = -1;
		private int fileLen;

		private String fileName;
	}

	/**
	 * Opens the server socket in its constructor and assembles the HttpService that the worker
	 * threads share.
	 */
	static class RequestListenerThread extends Thread {

	    private final HttpParams params; 
	    private final ServerSocket serversocket;
	    private final HttpService httpService;
	    
	    public RequestListenerThread(
	            final int port,
	            final String docroot) throws IOException {
	        this.serversocket = new ServerSocket(port);
	        this.params = new BasicHttpParams();
	        // These settings reach each connection through bind: an idle read on a client socket
	        // times out after 5000 ms, and ResponseServer reports ORIGIN_SERVER in the Server
	        // header.
	        this.params
	            .setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 5000)
	            .setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024)
	            .setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
	            .setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true)
	            .setParameter(CoreProtocolPNames.ORIGIN_SERVER, "HttpComponents/1.1");

	        // Set up the HTTP protocol processor
	        BasicHttpProcessor httpproc = new BasicHttpProcessor();
	        // Interceptors add the Date, Server, Content-Length or Transfer-Encoding, and
	        // Connection headers to every response after the handler returns.
	        httpproc.addInterceptor(new ResponseDate());
	        httpproc.addInterceptor(new ResponseServer());
	        httpproc.addInterceptor(new ResponseContent());
	        httpproc.addInterceptor(new ResponseConnControl());

	        // Set up request handlers
	        HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();
	        // The "*" pattern sends every URI to this handler, whose template list is fixed at
	        // this moment.
	        registry.register("*", new HttpFileHandler(docroot));	        
	        
	        // Set up the HTTP service
	        this.httpService = new HttpService(
	                httpproc, 
	                new DefaultConnectionReuseStrategy(), 
	                new DefaultHttpResponseFactory());
	        this.httpService.setParams(this.params);
	        this.httpService.setHandlerResolver(registry);
	    }

	    /**
	     * Accepts connections until interrupted or until accept fails; an OutOfMemoryError is
	     * logged and accepting continues.
	     */
	    public void run() {
	        System.out.println("Listening on port " + this.serversocket.getLocalPort());
	        while (!Thread.interrupted()) {
	            try {
	                // Set up HTTP connection
	                Socket socket = this.serversocket.accept();
	                DefaultHttpServerConnection conn = new DefaultHttpServerConnection();
	                System.out.println("Incoming connection from " + socket.getInetAddress());
	                conn.bind(socket, this.params);

	                // Start worker thread
	                Thread t = new WorkerThread(this.httpService, conn);
	                // Daemon workers do not keep the runtime alive on their own.
	                t.setDaemon(true);
	                t.start();
	            } catch (InterruptedIOException ex) {
	                break;
	            } catch (IOException e) {
	                System.err.println("I/O error initialising connection thread: " 
	                        + e.getMessage());
	                break;
	            } catch (java.lang.OutOfMemoryError ex ) {

	                String message = ex.getMessage();
	                System.err.println(message);
	            }
	        }
	    }
	}	
	
	
	/**
	 * Serves requests on one connection in sequence, one at a time, until the connection closes or
	 * an error occurs.
	 */
	static class WorkerThread extends Thread {

	    private final HttpService httpservice;
	    private final HttpServerConnection conn;
	    
	    public WorkerThread(
	            final HttpService httpservice, 
	            final HttpServerConnection conn) {
	        super();
	        this.httpservice = httpservice;
	        this.conn = conn;
	    }

	    public void run() {
	        System.out.println("New connection thread");
	        // One context per connection is reused for all of that connection's requests.
	        HttpContext context = new BasicHttpContext(null);
	        try {
	            // Each call reads one request, runs the handler and writes the response; the reuse
	            // strategy closes the connection when keep-alive ends, which stops the loop
	            // through isOpen.
	            while (!Thread.interrupted() && this.conn.isOpen()) {
	                this.httpservice.handleRequest(this.conn, context);
	            }
	        } catch (ConnectionClosedException ex) {
	            System.err.println("Client closed connection");
	        } catch (SocketException ex) {
	            System.err.println("SocketException error: " + ex.getMessage());
	        } catch (IOException ex) {
	            System.err.println("I/O error: " + ex.getMessage());
	        } catch (HttpException ex) {
	            System.err.println("Unrecoverable HTTP protocol violation: " + ex.getMessage());
	        } catch (NullPointerException ex) {
	            System.err.println(ex.getMessage());
	        } catch (java.lang.OutOfMemoryError ex ) {
	            String message = ex.getMessage();
	            System.err.println(message);
	        }catch(Exception ex ) {
	            String message = ex.getMessage();
	            System.err.println(message);
	        } finally {
	            try {
	                // Any exit path closes the socket at once with shutdown rather than a graceful
	                // close.
	                this.conn.shutdown();
	            } catch (IOException ignore) {}
	        }
	    }
	}		
}
