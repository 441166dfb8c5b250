/*
 * Streams one file from the shared NorlazaReader into an in-process pipe built from a local socket
 * pair, so other code can consume the file as a stream or descriptor. create opens the server
 * socket, connects receiver to it and accepts the matching sender end, then starts a thread that
 * writes the file through sender. Readers use getInputStream or getFileDescriptor on the receiver
 * side. Once the writer thread closes sender and server, the receiver sees end of stream.
 */
package com.norlaza;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NorlazaServer {
	LocalSocket receiver;
	LocalSocket sender;
	LocalServerSocket server;
	NorlazaReader reader;
	String fileName;
	
	public void create(NorlazaReader reader,String fileName){
		this.reader = reader;
		this.fileName = fileName;
		try {
			// The server must be listening before receiver connects, and accept then returns the
			// peer end of that same connection. If any step throws, no writer thread starts.
			server = new LocalServerSocket("norlaza");
			receiver = new LocalSocket();
			receiver.connect(new LocalSocketAddress("norlaza"));
			sender = server.accept();
			receiver.getReceiveBufferSize();
			sender.getSendBufferSize();
			receiver.setReceiveBufferSize(50000);
			sender.setSendBufferSize(50000);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		createThread();
		
	}
	
	FileDescriptor getFileDescriptor(){
		return receiver.getFileDescriptor();
	}
	
	InputStream getInputStream(){
		InputStream is = null;
		try {
			is = receiver.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return is;
	}
	void createThread(){

		Thread t = new Thread(){

			@Override
			public void run() {
				try {
					OutputStream os = sender.getOutputStream();
					int nBufLen = 512000;
					int nOffset = 0;
					byte[] data;
	
					// Each chunk request asks for up to 512000 bytes, and the offset advances by
					// the bytes actually returned. If every call returns the full amount, a
					// 1,200,000-byte file goes out as 512000, 512000 and 176000. A null or empty
					// chunk ends the loop early.
					int fileLen = reader.GetFileLength(fileName);
					
					// stream the file in chunks to the connected socket
					while(nOffset < fileLen){
						data = reader.ReadFile(fileName, nBufLen, nOffset) ;
						if(data!=null&&data.length != 0){
	                        os.write(data);

						}else{
							break;
						}
						
						nOffset += data.length;

					}
					os.flush();
					sender.close();
					server.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		};
		t.start();
		
	}
	
}
