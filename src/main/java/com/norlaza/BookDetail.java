/*
 * Builds a horizontal popup in code: the cover image on the left and, beside it, a vertical column
 * with the book's name in large centred black text above its description.
 */
package com.norlaza;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlaza.Shelf.R;

/**
 * The book's detail popup: its cover beside its name and description.
 */
public class BookDetail extends LinearLayout
{
	public BookDetail(Context context, BookCatalog c, Bitmap cover)
	{
		super(context);
		setBackgroundResource(R.drawable.window_bookdetail);
		setOrientation(LinearLayout.HORIZONTAL);
		setPadding(20, 20, 20, 20);

		ImageView coverView = new ImageView(context);
		coverView.setImageBitmap(cover);
		addView(coverView);

		LinearLayout textView = new LinearLayout(context);
		textView.setOrientation(LinearLayout.VERTICAL);
		textView.setPadding(20, 0, 0, 0);
		TextView nameView = new TextView(context);
		nameView.setTextColor(Color.BLACK);
		nameView.setTextSize(22);
		nameView.setGravity(Gravity.CENTER_HORIZONTAL);
		nameView.setText(c.getBookName());
		textView.addView(nameView);

		String strDesc = c.bookDesc;
		// bookDesc wins when it is set. Otherwise getNorlazaDesc supplies the text, but only if
		// the desc file exists; with no file the text stays null and the view shows nothing.
		if (strDesc == null && c.getDescFile().exists())
			strDesc = c.getNorlazaDesc();
		TextView descView = new TextView(context);
		descView.setTextColor(Color.DKGRAY);
		descView.setText(strDesc);
		textView.addView(descView);
		addView(textView);
	}
}
