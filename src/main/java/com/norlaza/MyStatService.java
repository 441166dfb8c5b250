/*
 * Wraps the Baidu mobile statistics StatService behind static helpers that share one on/off flag.
 * init sets the app key and channel. Each named helper maps to a fixed event id and passes a user
 * or book id as the event label, some adding a page count, through the two onEvent overloads.
 * Every call except init checks mNeedStat, so enableStat(false) silences reporting without callers
 * changing.
 */
package com.norlaza;

import android.content.Context;

import com.baidu.mobstat.StatService;

public class MyStatService{
	
	/**
	 * Read by every forwarding helper; starts true, so reporting is on until enableStat(false) is
	 * called.
	 */
	static boolean mNeedStat=true;
	
	static void init()
	{
		StatService.setAppKey("YOUR_APP_KEY");
		StatService.setAppChannel("NorlazaShelf");
	}

	static void enableStat(boolean bEnable)
	{
		mNeedStat=bEnable;
	}
	
	static void onResume(Context context)
	{
	    if(mNeedStat) StatService.onResume(context);
	}
	
	static void onPause(Context context)
	{
	    if(mNeedStat) StatService.onPause(context);
	}

	static void onOpen(Context context,String UID)
	{
		onEvent(context, "open", UID);
	}
	
	static void onOpen_Login(Context context,String LoginUID)
	{
		onEvent(context, "open_login", LoginUID);
	}
	
	static void onDown(Context context,String UID)
	{
		onEvent(context, "download", UID);
	}
	
	static void onDownBook(Context context,String bookID)
	{
		onEvent(context, "downbook", bookID);
	}
	
	static void onRead(Context context,String UID)
	{
		onEvent(context, "read", UID);
	}
	
	static void onRead_Login(Context context,String LoginUID)
	{
		onEvent(context, "read_login", LoginUID);
	}

	static void onReadBook(Context context,String bookID)
	{
		onEvent(context, "read_book", bookID);
	}
	
	/**
	 * Sends the page count as the count argument of the read_pages event, labelled with the user
	 * id.
	 */
	static void onPages(Context context,String UID,int nPages)
	{
		onEvent(context, "read_pages", UID, nPages);
	}
	
	/**
	 * Same as onPages but labelled with the book id under book_pages.
	 */
	static void onBookPages(Context context,String bookID,int nPages)
	{
		onEvent(context, "book_pages", bookID, nPages);
	}
	
	static void onShare(Context context,String UID)
	{
		onEvent(context, "share", UID);
	}
	
	static void onShareBook(Context context,String bookID)
	{
		onEvent(context, "share_book", bookID);
	}

	static void onGetShare(Context context,String UID)
	{
		onEvent(context, "getShare", UID);
	}
	
	static void onGetShareBook(Context context,String bookID)
	{
		onEvent(context, "getShare_book", bookID);
	}
	
	static void onEvent(Context context, String eventId, String label)
	{
		if(mNeedStat)
			StatService.onEvent(context, eventId, label);
	}

	/**
	 * The int goes through as the SDK's acc argument, so one event can carry a count such as pages
	 * read.
	 */
	static void onEvent(Context context, String eventId, String label,int acc)
	{
		if(mNeedStat)
			StatService.onEvent(context, eventId, label,acc);
	}
	
}
