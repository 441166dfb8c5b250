/*
 * Shows an about screen drawn entirely in code. A custom view stretches one picture over the whole
 * view, then draws a second picture on top inside a centered rectangle that keeps the first
 * picture's aspect ratio. Finally it writes a line with the app's version name and
 * NorlazaService.uid.
 */
package com.norlaza;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import com.norlaza.Shelf.R;

public class AboutActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        AboutView aboutView = new AboutView(this);
        setContentView(aboutView);
    }

    class AboutView extends View
    {
        /**
         * The text size set here is replaced in onDraw, which scales it to the view.
         */
        private Paint mPaint = new Paint();

        public AboutView(Context context){
            super(context);

            mPaint.setTextSize(25);
            mPaint.setColor(Color.DKGRAY);
            mPaint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void onDraw(Canvas canvas){
            Bitmap bmBg = BitmapFactory.decodeResource(getResources(), R.drawable.about);

            int nWidth = getWidth();
            int nHeight = getHeight();
            Rect rect = new Rect(0, 0, nWidth, nHeight);
            canvas.drawBitmap(bmBg, null, rect, null);

            // fScale comes from the background picture, so the overlay is fitted to that ratio
            // rather than to its own.
            float fScale = (float)bmBg.getWidth()/bmBg.getHeight();
            if ((float)nWidth/nHeight > fScale){
                //屏幕比图片宽时，上下不裁剪，左右方向要裁剪
                rect.left = (int)((nWidth - nHeight * fScale)/2);
                rect.right -= rect.left;
            }
            else{
                // Here the view is narrower than the picture, so the box keeps the full width and
                // is inset equally at top and bottom. For example, a 1080x1920 view with fScale
                // 1.333 gives top (1920 - 810)/2 = 555 and bottom 1365.
                rect.top = (int)((nHeight - nWidth / fScale)/2);
                rect.bottom -= rect.top;
            }

            bmBg = BitmapFactory.decodeResource(getResources(), R.drawable.about_art);
            canvas.drawBitmap(bmBg, null, rect, null);

            // This fallback is shown if the package lookup throws.
            String strVersionName = "1.0";
            PackageManager pm = getPackageManager();
            try{
                PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
                strVersionName = pi.versionName;
            } catch(PackageManager.NameNotFoundException e){
                e.printStackTrace();
            }

            // The text height is one fiftieth of the longer side, using integer division; a
            // 1920-wide view gives 38.
            if (nWidth > nHeight){
                mPaint.setTextSize(nWidth / 50);
            }
            else{
                mPaint.setTextSize(nHeight / 50);
            }
            // The text is centered on the view's midline because the paint uses Align.CENTER, and
            // its baseline sits at 60% of the height.
            canvas.drawText("点点书架 for Android 版本v" + strVersionName + " （id:" + NorlazaService.uid + "）", nWidth * 0.5f, nHeight * 0.6f, mPaint);
        }
    }
}
