/*
 * Process-wide singleton holding the signed-in user's id, password, library name and the last
 * reply from the user web service. `saveUser` and `loadUser` persist the id, library and password
 * to a three-line text file. The password is passed through `NorlazaReader.EnDeCrypt2` and written
 * as pairs of letters. `doAction` and `modifyPwd` send GET requests whose XML reply fills
 * `mResult` and `mTipText`; `doAction` also fills `mLibrary` and `mUserKey`. `login` either checks
 * credentials against the stored fields offline, or stores them and calls the server.
 */
package com.norlaza;

import android.net.Uri;
import android.net.http.AndroidHttpClient;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class UserInfo {
    private String mUserId;
    private String mPassword;
    private String mLibrary;
    private String mUserKey;
    /**
     * Server result code from the last request, reset to 0 before each one. Offline `login` sets
     * it to 1 on a match and 2 on a mismatch.
     */
    private int mResult;
    private String mTipText;
    
    public static final boolean mNeedLogin = false;

    /**
     * Created eagerly at class load. All callers share it through `getInstance`.
     */
    private static UserInfo instance = new UserInfo();

    static UserInfo getInstance() {
        return instance;
    }

    String getUserInfo() {
        return mUserId;
    }

    void setLibrary(String libName) {
        mLibrary = libName;
    }

    void setUser(String strUserId, String pwd) {
        mUserId = strUserId;
        mPassword = pwd;
    }

    String getUserId() {
        return mUserId;
    }

    String getPassword() {
        return mPassword;
    }
    
    int getResult() {
        return mResult;        
    }
    
    String getTipText() {
        return mTipText;
    }

    String getLibrary() {
        return mLibrary;
    }

    String getUserKey() {
        return mUserKey;
    }
    
    /**
     * Each encrypted byte becomes two letters: magnitude high nibble, then low nibble, offset from
     * 'A' if the byte is non-negative or 'a' if negative. Example: 0x3A gives "DK", and -0x3A
     * gives "dk". A null id or password throws inside `try` and is caught by the generic handler.
     */
    void saveUser(File file) {
        try {
            byte[] buf = NorlazaReader.EnDeCrypt2(mPassword.getBytes(),0);
            StringBuilder sb = new StringBuilder();
            // each encrypted byte becomes two letters: upper case for non-negative, lower case for negative values
            for (byte b : buf) 
            {
                int nValue = (b<0)?-b:b;
                int nBase = (b < 0)? 'a':'A';
                sb.append((char)((nValue >> 4) + nBase));
                sb.append((char)((nValue & 0xf) + nBase));
            }
            
            String paswd = sb.toString();
            // `FileWriter` truncates the file, so existing content is replaced rather than
            // appended.
            file.createNewFile();
            FileWriter fw = new FileWriter(file);
            BufferedWriter bw = new BufferedWriter(fw);
            
            // Line order is id, library, encoded password. `loadUser` reads in exactly this order.
            bw.write(mUserId);
            bw.newLine();
            bw.write(mLibrary);
            bw.newLine();
            bw.write(paswd);
            bw.newLine();
            
            bw.close();
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }  catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fields are assigned as they are read. If the password line is missing, the id and library
     * are still replaced while `mPassword` keeps its old value.
     */
    void loadUser(File file) {
        try {
            FileReader fr = new FileReader(file);
            BufferedReader br = new BufferedReader(fr);
            mUserId = br.readLine();
            mLibrary = br.readLine();
            String strPwd = br.readLine();
            if (strPwd == null) return;
            // Two letters per byte; an odd trailing letter is ignored.
            int nLen = strPwd.length()/2;
            byte[] buf = new byte[nLen];
            char[] chars = strPwd.toCharArray();
            for (int i=0; i<nLen; ++i)
            {
                int b1 = chars[i*2];
                int b2 = chars[i*2+1];
                
                // The case of the first letter restores the sign. Example: "dk" gives 'd'-'a'=3,
                // 'k'-'a'=10, so (3<<4)+10 = 58, negated to -58.
                int nBase = (b1 < 0x61)? 'A':'a';
                
                b1 = b1 - nBase;
                b2 = b2 - nBase;
                int nValue = (b1<<4)+b2;
                nValue = (nBase == 0x41)?nValue:-nValue;
                buf[i] = (byte)(nValue);
            }
            byte[] pwdBytes = NorlazaReader.EnDeCrypt2(buf, 1);
            
            int nCount = 0;
            // Decrypted bytes are cut at the first zero byte, so trailing zero padding never
            // reaches the password string.
            for (byte b : pwdBytes)
            {
                if (b == 0)
                    break;
                ++nCount;
            }
            mPassword = new String(pwdBytes, 0, nCount);
            mPassword.trim();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * `userid` and `password` are URI-encoded, but `strAction` and `NorlazaService.uid` go in
     * unescaped. True only means a 200 response with a readable `result` node; the caller must
     * still check `getResult`. A missing `text`, `libname` or `userid` node, or a non-numeric
     * result, throws an unchecked exception out of the method after the `finally` block runs.
     */
    boolean doAction(String strAction) {
        AndroidHttpClient httpClient = AndroidHttpClient.newInstance("norlaza");
        try {
            mResult = 0;
            String url = "http://service.bookshelf.example/userservice.aspx?doAction=";
            url += String.format("%s&userid=%s&password=%s&TabletHWID=%s",strAction, Uri.encode(mUserId), Uri.encode(mPassword), NorlazaService.uid);
            HttpGet httpGet = new HttpGet(url);
            HttpResponse response = httpClient.execute(httpGet);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) return false;
            HttpEntity httpEntity = response.getEntity();
            InputStream is = httpEntity.getContent();
                
            SAXReader saxReader = SAXReader.createDefault();
            Document doc = saxReader.read(is);
            Element root = doc.getRootElement();
            Node node = root.selectSingleNode("result");
            // Without a `result` node the call fails and `mResult` stays 0.
            if (node == null) return false;
            String strResult = node.getText();
            mResult  = Integer.parseInt(strResult);
            mTipText = root.selectSingleNode("text").getText();
            mLibrary = root.selectSingleNode("libname").getText();
            String strUserId = root.selectSingleNode("userid").getText(); 
            // `mUserKey` is built from the server's `userid`, not from the id that was sent.
            mUserKey = Uri.encode(strUserId);
        } catch (DocumentException ex) {
            ex.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // since we are done with the HttpClient, we call its close method.  It shouldn't matter if
            // are getting a cached AndroidHttpClient or not, we call close when done
            httpClient.close();
        }
        return true;
    }
    
    /**
     * Offline mode compares against the fields already held, for example from `loadUser`. Online
     * mode overwrites the stored credentials before the request, so even a rejected login replaces
     * them.
     */
    boolean login(String strUserId, String strPassword, boolean bNet) {
        boolean bRet = true;
        if (!bNet) 
        {
            mResult = 1;
            if (mUserId==null || mPassword==null || mUserId.compareTo(strUserId)!=0 || mPassword.compareTo(strPassword)!=0) 
            {
                mResult = 2;
                mTipText="登录失败";
                bRet = false;
            }
            return bRet;
        }
        mUserId = strUserId;               
        mPassword = strPassword;
        bRet = doAction("login");
        return bRet;
    }
    
    boolean bindDevice() {
        // Sends the stored credentials and device id with the "changhwid" action. Results are read
        // through `getResult` and `getTipText`.
        return doAction("changhwid");
    }
    
    /**
     * Sends `strPwd` rather than the stored password, and sends no device id. It updates only
     * `mResult` and `mTipText`, leaving `mPassword` unchanged even on success.
     */
    boolean modifyPwd(String strPwd, String strNewPwd) {
        AndroidHttpClient httpClient = AndroidHttpClient.newInstance("norlaza");
        try {
            mResult = 0;
            String url = "http://service.bookshelf.example/userservice.aspx?doAction=";
            url += String.format("%s&userid=%s&password=%s&newpassword=%s","modifypsw", Uri.encode(mUserId), Uri.encode(strPwd), Uri.encode(strNewPwd));
            HttpGet httpGet = new HttpGet(url);
            HttpResponse response = httpClient.execute(httpGet);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) return false;
            HttpEntity httpEntity = response.getEntity();
            InputStream is = httpEntity.getContent();
                
            SAXReader saxReader = SAXReader.createDefault();
            Document doc = saxReader.read(is);
            Element root = doc.getRootElement();
            Node node = root.selectSingleNode("result");
            if (node == null) return false;
            String strResult = node.getText();
            mResult  = Integer.parseInt(strResult);
            mTipText = root.selectSingleNode("text").getText();
        } catch (DocumentException ex) {
            ex.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // since we are done with the HttpClient, we call its close method.  It shouldn't matter if
            // are getting a cached AndroidHttpClient or not, we call close when done
            httpClient.close();
        }
        return true;
    }
}
