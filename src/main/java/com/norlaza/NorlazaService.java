/*
 * Derives a device id from the WLAN MAC address and uses it to fetch book keys from a SOAP service
 * through ksoap2. createUID hashes the MAC with CRC32 into the static uid, which the key requests
 * and the key file then read, so it must run first. NorlazaKeysUtil fetches the keys on a
 * background thread and writes them to a file on external storage, but only when that file does
 * not yet exist. MarshallArray lets a String[] travel as a SOAP parameter.
 */
package com.norlaza;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class NorlazaService {

	static String appDir;
	/**
	 * Null until createUID succeeds, then the decimal form of an unsigned 32-bit CRC, in the range
	 * 0 to 4294967295.
	 */
	static String uid;

	static String sNamespace="http://service.example/";
	static String sUrl="http://auth.service.example/service.asmx";
	
	static void getAppDir(Context context){
		appDir = context.getFilesDir().getPath();
		
	}
	 static boolean createUID(Context context)
     {
         // The id is computed only once. Later calls return true without touching the hardware. A
         // false result leaves uid null, so a later call tries again.
         if (uid == null)
         {
             String strId = getUID(context);
             if (strId == null || strId.isEmpty())
             {
                 return false;
             }
             String strBrand = Build.BRAND;
             // For one brand the id is lowercased before hashing, so letter case cannot change the
             // resulting uid.
             if (strBrand != null) {
            	 if(strBrand.compareToIgnoreCase("HUAWEI")==0){
            		 strId = strId.toLowerCase();
            	 }
             }
             
             CRC32 crc = new CRC32();
             crc.update(strId.getBytes());
             // getValue returns the CRC as an unsigned value in a long, so the uid string never
             // carries a minus sign.
             long nValue = crc.getValue();
             uid = String.valueOf(nValue);

         }

         return true;
     }
     public static String getUID(Context context)
     {
	     // The MAC is read directly when connection info exists. If that yields nothing and wifi
	     // is off, wifi is switched on and polled every 300 ms. The result can be null (enabling
	     // threw) or "" (no address found). When wifi is already on but no MAC was found, "" is
	     // returned with no retry.
	     WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	     WifiInfo info = wifi.getConnectionInfo();
	     String m_szWLANMAC = null;
	     if(info != null){
	    	 m_szWLANMAC = getWifiMacAddress();

	     }
	     
	     if(m_szWLANMAC==null || "".equals(m_szWLANMAC)){
			 if ( !wifi.isWifiEnabled() ) {  
				 // wifi is switched on briefly to read the MAC address
				 int num=0;  
				 try{
					 wifi.setWifiEnabled(true);  
				 }catch(Exception e){
					 return null;
				 }
				 // num grows only while wifi is still off, so the wait ends after 20 polls, about
				 // 6 seconds. It also ends at the first poll that finds wifi enabled, whether or
				 // not a MAC was read.
				 while(true){
					 
					 try{
						 Thread.sleep(300); 
					 }catch(InterruptedException e){
						 e.printStackTrace();
					 }
					 
				     if(wifi.isWifiEnabled()){	    
								    
						 if(wifi.getConnectionInfo() != null){
							 m_szWLANMAC = getWifiMacAddress();
							 
					     }
					     break;
				     }
				     num++;
				     if(num==20){
				    	 break;
				     }
				     
				 }
				 // Reached only when wifi was off on entry, so it is returned to that state.
				 wifi.setWifiEnabled(false); 
		    } 
		 }

         return m_szWLANMAC;
     }
     

     public static String getWifiMacAddress() {
    	 
    	 // Stays "" when no interface is named wlan0 (case ignored), when its hardware address is
    	 // null, or when any exception occurs.
    	 String szWLANMAC="";
    	 
    	 try { 
	         String interfaceName = "wlan0"; 
	         List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces()); 
	         for (NetworkInterface intf : interfaces) { 
	             if (!intf.getName().equalsIgnoreCase(interfaceName)){ 
	                 continue; 
	             } 
	  
	             byte[] mac = intf.getHardwareAddress(); 
	             if (mac==null){ 
	                 return ""; 
	             } 
	             
	             StringBuilder buf = new StringBuilder(); 
	             for (byte aMac : mac) { 
	                 // Formatting a Byte with %02x uses its unsigned value, so the bytes 0x0a and
	                 // 0xff give "0a:ff:" before the trailing colon is removed.
	                 buf.append(String.format("%02x:", aMac)); 
	             } 
	             // The guard stops deleteCharAt(-1) from running on a zero-length address.
	             if (buf.length()>0) {
	            	 buf.deleteCharAt(buf.length() - 1); 
	             } 
	             szWLANMAC = buf.toString(); 
	             break;
	         } 
    	 
    	 }catch (Exception ex) { 
    		 ; 
    	 }
         return szWLANMAC; 
     }
     
     /**
      * Takes the first line of the wlan0 address file, trimmed. If that is empty, it falls back to
      * the eth0 address file. Any exception is only logged, leaving "".
      */
     static String getMac(){
    	String macSerial = "";  
    	try {  
    		String str = "";
    		Process pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address");
    		InputStreamReader ir = new InputStreamReader(pp.getInputStream());  
    		LineNumberReader input= new LineNumberReader(ir);  
    		
    		for (; null != str;) {  
    			str = input.readLine();  
    			if (str != null) {  
    				macSerial = str.trim();// 去空格  
    				break;  
    			}  
    		}  
    	}catch (Exception ex) {  
    		ex.printStackTrace();
    	}  
    	
    	if(macSerial==null || "".equals(macSerial)){
    		try {
    			// Cuts to 17 characters, the length of six two-digit hex groups joined by colons.
    			// A shorter file throws, which the catch absorbs.
    			macSerial = NorlazaService.loadFileAsString("/sys/class/net/eth0/address").toLowerCase().substring(0, 17);
    		} catch (Exception e) {
    			e.printStackTrace();
    		} 
    	}
    	
    	return macSerial;
     }
    
    static String loadFileAsString(String fileName) throws Exception {
        FileReader reader = new FileReader(fileName);
        String text = loadReaderAsString(reader);
        reader.close();
        return text;
    }
    
    static String loadReaderAsString(Reader reader) throws Exception {
        StringBuilder builder = new StringBuilder();
        char[] buffer = new char[4096];
        int readLength = reader.read(buffer);
        // read returns -1 at end of input. Each block of up to 4096 characters is appended in
        // order.
        while (readLength >= 0) {
            builder.append(buffer, 0, readLength);
            readLength = reader.read(buffer);
        }
        return builder.toString();
    }
    
    static void getAllKeys(){
    	// A new helper is made on each call, so its map is not kept between calls.
    	NorlazaKeysUtil dku = new NorlazaKeysUtil();
    	dku.getAllKeys();
    }
    
    
    
     //获取书籍的key
     public static boolean GetLibNorlazaKeys(String uid, String libraryId, Map<String, String> keys)
     {
             // Returns true only when the call and parsing succeed. IO and XML parse errors give
             // false. Other runtime errors, such as a response that is not a SoapObject, propagate
             // to the caller.
             boolean bSuccess = false;

             try
             {

                 String methodName = "GetNorlaZaKeyByLibraryID ";
                 String soapAction = sNamespace + "GetNorlaZaKeyByLibraryID";
                 SoapObject request = new SoapObject(sNamespace, methodName);
                 //设备id和图书馆id
                 request.addProperty("LibraryID", libraryId);
                 request.addProperty("sComputeID", uid);
                 
                 //通过envelope协议
                 SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
                 // Makes ksoap2 format the envelope the way .NET ASMX services expect.
                 envelope.dotNet = true;
                 envelope.bodyOut = request;
                 envelope.setOutputSoapObject(request);
                 
                 //访问
                 HttpTransportSE ht = new HttpTransportSE(sUrl);
                 
                 ht.call(soapAction, envelope);

                 SoapObject soapResult = (SoapObject)envelope.getResponse();
                 
                 // Each child is read with the key at index 0 and the book id at index 1. The map
                 // is keyed by book id, so a repeated id keeps the last key.
                 int nCount = soapResult.getPropertyCount();
                 for(int i=0;i<nCount;i++){
                	 SoapObject item = (SoapObject) soapResult.getProperty(i);
                	 String bookKey = item.getPropertyAsString(0);
                	 String bookId = item.getPropertyAsString(1);
                	 keys.put(bookId, bookKey);
                 }
                 

                 String str = soapResult.toString();


                 bSuccess = true;
             }
             catch(IOException e){
            	 e.printStackTrace();
            	 bSuccess = false;
             }
             catch (XmlPullParserException e)
             {
            	 e.printStackTrace();
            	 bSuccess = false;
             }

             return bSuccess;
     }


    static class NorlazaKeysUtil{

    	/**
    	 * Maps book id to key, filled from the server and written by saveKeys.
    	 */
    	private Map<String, String> bookKeys = new HashMap<String, String>();
    	private String keyFileName = "/sdcard/norlaza/data/bookkeys.xml";
    	
    	boolean isExisted(){
    		File file = new File(keyFileName);

    		if(!file.exists()){
    			return false;
    		}
    		return true;
    	}
    	
    	/**
    	 * Reads alternating lines, book id then key, and stops at the first missing or empty line.
    	 * It returns true whenever the file exists, even if reading stopped on an IOException.
    	 */
    	boolean loadKeys(){
    		File file = new File(keyFileName);
    		if(!file.exists()){
    			return false;
    		}
    		
    		try {
				FileReader fr = new FileReader(file);
				BufferedReader br = new BufferedReader(fr);
				while(true){
					String bookId = br.readLine();
					String bookKey = br.readLine();
					if(bookId==null||bookKey==null||bookId.isEmpty()||bookKey.isEmpty()){
						break;
					}
					bookKeys.put(bookId, bookKey);
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			}
    		return true;
    	}
    	
    	void saveKeys(){
    		// An empty map, for example after a failed server call, writes no file, so the next
    		// getAllKeys call fetches again.
    		if(bookKeys.size()==0){
    			return;
    		}
    		File file = new File(keyFileName);

    		try {
    			// Missing parent directories are created first, since FileWriter cannot create
    			// them.
    			File parentFile = file.getParentFile();
				if(!parentFile.exists()){
					parentFile.mkdirs();
				}
				file.createNewFile();
				FileWriter fw = new FileWriter(file);
				BufferedWriter bw = new BufferedWriter(fw);
				
				bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				bw.newLine();
				bw.write(String.format("<keys uid=\"%s\">", NorlazaService.uid));
				bw.newLine();
				// Entries are written in HashMap iteration order, not in the order they arrived.
				Set<Map.Entry<String, String>> set = bookKeys.entrySet();
				Iterator<Map.Entry<String,String>> it = set.iterator();
				
				while(it.hasNext()){
					Map.Entry<String,String> entry = it.next();
					String bookId = entry.getKey();
					String bookKey = entry.getValue();
					bw.write(String.format("<book id=\"%s\" key=\"%s\"></book>", bookId, bookKey));
					bw.newLine();
				}
				
				bw.write("</keys>");
				bw.newLine();
				bw.flush();
				fw.flush();
				
			} catch (IOException e) {
				e.printStackTrace();
			}
    		
    	}
    	
    	void getKeysFromServer(){
    		String name = "Li2789417435FL";
    		// The boolean result is ignored, so a failed call leaves the map as it was.
    		NorlazaService.GetLibNorlazaKeys(NorlazaService.uid, name, bookKeys);
    	}
    	
    	public void getAllKeys(){
    		// Fetching and saving run in order on one background thread, so saveKeys sees the
    		// fetched keys. The caller returns at once.
    		if(!isExisted()){
    			Thread t = new Thread(){

					@Override
					public void run() {
						//从服务器获取所有图书籍信息
						getKeysFromServer();
						//保存到文件中去
						saveKeys();
					}
    				
    			};
    			t.start();
    		}
    	}
    }
    

     //获取diy书籍信息
     public static boolean GetDiyNorlazaKeys(String uid, String[] bookIds)
     {
             // The result only reports whether the call and parsing succeeded. The response
             // contents are not passed back to the caller.
             boolean bSuccess = false;

             try
             {

                 String methodName = "GetDiyNorlaZaKeyByBookID";
                 String soapAction = sNamespace + methodName;
                 SoapObject request = new SoapObject(sNamespace, methodName);
                 //书籍id和设备id
                 request.addProperty("BookIDs", bookIds);
                 request.addProperty("sComputeID", uid);
                 
                 //通过envelope协议
                 SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
                 envelope.dotNet = true;
                 envelope.bodyOut = request;
                 envelope.setOutputSoapObject(request);
                 
                 MarshallArray m = new  MarshallArray();
                 // The mapping must be registered before call, so the serializer knows how to
                 // write the String[] BookIDs property.
                 m.register(envelope);

                 //访问
                 HttpTransportSE ht = new HttpTransportSE(sUrl);
                 ht.debug = true;
                 
                 ht.call(soapAction, envelope);

                 SoapObject soapResult = (SoapObject)envelope.getResponse();
                 
                 int nCount = soapResult.getPropertyCount();


                 String str = soapResult.toString();


                 bSuccess = true;
             }
             catch (IOException e)
             {
            	 e.printStackTrace();
            	 bSuccess = false;
             }
             catch (XmlPullParserException e)
             {
            	 e.printStackTrace();
            	 bSuccess = false;
             }

             return bSuccess;
     }
 	 /**
 	  * Writes each array element as its own string element, so {"a","b"} becomes
 	  * <string>a</string><string>b</string>. On reading, it returns the text of a single element.
 	  */
 	 static public class MarshallArray implements Marshal    {
 	        public Object readInstance(XmlPullParser parser, String namespace, String name,PropertyInfo expected) throws IOException, XmlPullParserException {
 	            return parser.nextText();
 	        }

 	        public void register(SoapSerializationEnvelope cm) {
 	            cm.addMapping(cm.xsd, "String[]", String[].class, this);
 	        }

 	        public void writeInstance(XmlSerializer writer, Object obj) throws IOException {
 	        	String[] myArray = (String[])obj;
 	            for(int i=0;i<myArray.length;i++){
 	                writer.startTag("", "string");
 	                writer.text(myArray[i]);
 	                writer.endTag("", "string");
 	            }
 	        }
 	       
 	    }
}
