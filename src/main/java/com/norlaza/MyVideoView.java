/*
 * Video player view that stacks a SurfaceView under an auto-hiding control layer holding a centred
 * play/pause button and a bottom seek bar. play builds a MediaPlayer and prepares it
 * asynchronously; onPrepared shows the surface, whose creation attaches the display, starts
 * playback and launches a thread that refreshes the bar every 30 ms until mPlayState becomes
 * stopped. A touch on the view shows the controls and schedules them to hide after 1500 ms. A tap
 * on the bar seeks, and mSeekCompleted blocks further seeks until the player reports completion.
 * stopPlay, onStop and onDestroy end the polling thread by setting the stopped state.
 */
package com.norlaza;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norlaza.Shelf.R;

import java.io.IOException;

class MyVideoView extends FrameLayout {

    SurfaceView   mSurfaceView;
    MyButton      mBtnPlay;
    /**
     * Length in ms taken from the player; updateProgress divides the current position by it, and a
     * tap on the bar scales its percentage by it.
     */
    int           mDuration;
    FrameLayout   mControlView;
    ProgressPane  mProgressPane;
    /**
     * Also set true by setMediaPlayer, so a newly adopted player can be seeked at once.
     */
    boolean       mSeekCompleted;
    int           mVideoWidth;
    int           mVideoHeight;
    private Handler mHandler=new Handler();

    /**
     * Seek bar whose progress is an integer out of mMaxProgress, drawn with a 10px inset on each
     * side, a yellow buffered region and a slider bitmap centred on the progress point.
     */
    class MyProgressBar extends View {

        /**
         * Progress resolution: setProgress(float) maps a 0..1 fraction onto 0..1000, so 0.25
         * becomes 250.
         */
        private int     mMaxProgress = 1000;
        /**
         * Percent from 0 to 100 of the media that has been buffered.
         */
        private int     mBufferedPercent = 0;
        Bitmap          bmProgress = BitmapFactory.decodeResource(
                            getResources(), R.drawable.progress);
        
        Bitmap          bmProgress_hi = BitmapFactory.decodeResource(
                                    getResources(), R.drawable.progress_hi);

        Bitmap          bmSlider = BitmapFactory.decodeResource(getResources(), R.drawable.slider);
        int             mProgress = 0;
        
        public MyProgressBar(Context context) {
            super(context);
        }

        void setBufferedPercent(int percent) {
            mBufferedPercent = percent;
        }

        /**
         * The float is a fraction from 0 to 1, not a percent: 0.3337 gives Math.round(333.7) =
         * 334.
         */
        void setProgress(float percent) {
            int nProgress = Math.round(mMaxProgress * percent);
            setProgress(nProgress);
        }

        void setProgress(int progress) {
            // Redraws only when the value changes, because the poll thread calls this about every
            // 30 ms; postInvalidate is used because that thread is not the UI thread.
            if (mProgress != progress) {
                mProgress = progress;
                postInvalidate();
            }
        }

        // Draws the bitmap stretched across rect, keeping its 3px left and right edges unscaled
        void drawProgress(Canvas canvas, Bitmap bm, Rect rect) {
            
            Rect    src = new Rect();
            Rect    dst = new Rect(rect);

            int     nBmWidth = bm.getWidth();
            int     nBmHeight = bm.getHeight();

            // Left cap: the first 3 source columns are drawn into exactly 3 destination pixels.
            src.set(0, 0, 3, nBmHeight);
            dst.right = dst.left + 3;

            canvas.drawBitmap(bm, src, dst, null);

            // Middle: source columns 3 to width-3 are stretched to fill the rect minus both caps.
            src.left = 3;
            src.right = nBmWidth - 3;
            dst.left = dst.right;
            dst.right = rect.right - 3;

            canvas.drawBitmap(bm, src, dst, null);

            // Right cap: the last 3 columns. With a rect under 6px wide the caps would overlap;
            // onDraw draws the highlight only when nPWidth exceeds 6.
            src.left = src.right;
            src.right += 3;
            dst.left = dst.right;
            dst.right += 3;

            canvas.drawBitmap(bm, src, dst, null);
        }

        @Override
        public void onDraw(Canvas canvas) {
            // Leaves 10px at each end for the slider to overhang the track.
            int nWidth = getWidth() - 20;
            int nHeight = getHeight();
            // Filled width in pixels: a 220px view gives nWidth 200, and progress 250 of 1000
            // gives nPWidth 50.
            int nPWidth = Math.round((float) nWidth * mProgress / mMaxProgress);
            int nPHeight = bmProgress.getHeight();

            int nPTop = (nHeight - nPHeight) / 2;
            Rect rect = new Rect(10, nPTop, nWidth + 10, nPTop + nPHeight);
            drawProgress(canvas, bmProgress, rect);
            
            
            // Buffered width from percent: 40% of 200 gives 80px. The yellow fill is drawn only
            // where it reaches past the played part.
            int nBufferedWidth = (int) (mBufferedPercent * nWidth / 100.f);
            if (nBufferedWidth > nPWidth) {
                canvas.save();
                // The clip runs from x 20 to 10 plus the buffered width, so the yellow starts 10px
                // inside the track.
                rect.right = rect.left + nBufferedWidth; 
                rect.left += 10;
                canvas.clipRect(rect);
                canvas.drawColor(Color.YELLOW);
                canvas.restore();
                // Puts the left edge back to 10 for the highlight drawn next; the right edge is
                // reset there.
                rect.left -= 10;
            }

            if (nPWidth > 6) {
                rect.right = nPWidth+10;
                drawProgress(canvas, bmProgress_hi, rect);
            }

            // Centres the slider horizontally on the progress point, with its top at y 0.
            canvas.drawBitmap(bmSlider, nPWidth + 10 - bmSlider.getWidth() / 2, 0, null);

        }
        
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (mSeekCompleted) {
                    int x = (int) event.getX();
                    int nWidth = getWidth();
                    float fPercent=0;
                    // Maps x to a 0..100 percent, clamping inside the 10px insets. On a 220px bar,
                    // x 120 gives (110*100)/200 = 55%.
                    if (x <= 10) {
                        fPercent = 0.f;
                    } else {
                        if (x >= nWidth-10) fPercent = 100.f;
                        else {
                            fPercent=(x - 10) * 100.f / (nWidth - 20);
                        }
                    }
                    // Target in ms: a 60000 ms video at 55% gives 33000.
                    int nPos=Math.round(mDuration*fPercent/100.f);
                    Log.d("SeekTo", String.valueOf(nPos));
                    
                    // Cleared before seeking so further taps are ignored until onSeekComplete
                    // calls setSeekCompleted.
                    mSeekCompleted = false;
                    // The seek target is 200 ms earlier than the tapped point.
                    mp.seekTo(nPos-200);
                }
                
            }

            // Always consumes the event, including moves and lifts, so the whole gesture stays
            // with the bar.
            return true;
        }

    }
    
    /**
     * Dark translucent strip that holds the bar, 30px tall and vertically centred with 10px side
     * margins.
     */
    class ProgressPane extends LinearLayout {

        MyProgressBar mProgress;
        
        public ProgressPane(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; this enables the background fill below.
            setWillNotDraw(false);
            mProgress = new MyProgressBar(context);
            addView(mProgress);
            LinearLayout.LayoutParams  lp = new LinearLayout.LayoutParams(
                                                 LinearLayout.LayoutParams.MATCH_PARENT,
                                                 30);
            lp.gravity=Gravity.CENTER_VERTICAL;
            lp.setMargins(10, 0, 10, 0);
            mProgress.setLayoutParams(lp);
        }
        
        void setBufferedPercent(int percent) {
            mProgress.setBufferedPercent(percent);
        }
        
        void setProgress(float percent) {
            mProgress.setProgress(percent);
        }
        
        void setProgress(int nProgress) {
            mProgress.setProgress(nProgress);
        }
        
        @Override
        public void onDraw(Canvas canvas) {
            canvas.drawColor(0xCC111111);
        }
        
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Returns false so touches that miss the bar fall through to the video view.
            return false;
        }
        
    }

    class MyButton extends ImageView {
        public MyButton(Context context, int nResId) {
            super(context);
            setImageResource(nResId);
        }

        @Override
        protected void onMeasure(int w, int h) {

            super.onMeasure(w, h);
        }

        @Override
        public void onDraw(Canvas canvas) {

            super.onDraw(canvas);
        }
    }

    /**
     * Polled by the progress thread: playing refreshes the bar, any other state skips it, and
     * stopped ends the loop.
     */
    enum PlayState {
        stopped, playing, paused
    }

    PlayState   mPlayState = PlayState.stopped;
    MediaPlayer mp;
    
    /**
     * Adds the layers in order: the surface at the back, then the control frame holding the 70px
     * bottom progress pane and the centred button. Both the surface and the controls start
     * invisible.
     */
    public MyVideoView(Context context) {
        super(context);
        // Seeking is allowed until a seek is issued, and again once the player reports it complete.
        mSeekCompleted=true;
        mSurfaceView = new SurfaceView(context);
        addView(mSurfaceView);
        LayoutParams lp=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mSurfaceView.setLayoutParams(lp);
        // Stays hidden until a player is prepared; making it visible creates the surface, which
        // fires surfaceCreated below.
        mSurfaceView.setVisibility(View.INVISIBLE);
        
        mControlView = new FrameLayout(context);
        mControlView.setVisibility(View.INVISIBLE);
        mControlView.setLayoutParams(lp);
        addView(mControlView);
        
        mProgressPane=new ProgressPane(context);
        lp=new LayoutParams(
            LayoutParams.MATCH_PARENT,
            70);
        lp.gravity=Gravity.BOTTOM;
        mProgressPane.setLayoutParams(lp);
        mControlView.addView(mProgressPane);
        
        mBtnPlay = new MyButton(context, R.drawable.btn_play);
        lp=new LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT);
        lp.gravity=Gravity.CENTER;
        mBtnPlay.setLayoutParams(lp);
        // Toggles play and pause, then hides the controls at once; the button icon is refreshed
        // only on the next touch, through updateButton.
        mBtnPlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(mp!=null) {
                    if (mp.isPlaying())  mp.pause();
                    else mp.start();
                    hideControlView();
                };
            }
        });
        mControlView.addView(mBtnPlay);
        
        SurfaceHolder.Callback callback=new SurfaceHolder.Callback() {
            
            @Override
            public void surfaceDestroyed(SurfaceHolder sh) {
                if(mp!=null) {
                    mp.setDisplay(null);
                }
            }
            
            @Override
            public void surfaceCreated(SurfaceHolder sh) {
                if(mp!=null) {
                    mp.setDisplay(sh);
                    mp.start();
                    mPlayState=PlayState.playing;
                    new Thread() {
                        
                        @Override
                        public void run() {
                             // Reads mPlayState as written on the UI thread; the 30 ms sleep gives
                             // about 33 refreshes a second.
                             while (mPlayState != PlayState.stopped) {
                                 if (mPlayState == PlayState.playing) {
                                     updateProgress();
                                 }
                                try {
                                    Thread.sleep(30);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                             }
                        };
                        
                    }.start();
                }
            }
            
            @Override
            public void surfaceChanged(SurfaceHolder sh, int format, int width,
                    int height) {
                
            }
        };
        mSurfaceView.getHolder().addCallback(callback);
    }

    Bitmap getSurfaceCache() {
    	
    	return mSurfaceView.getDrawingCache();
    }
    
    /**
     * Called off the UI thread by the polling loop. At 15000 of 60000 ms the fraction is 0.25, so
     * progress becomes 250. If mDuration is 0, the float division gives Infinity or NaN rather
     * than throwing.
     */
    void updateProgress(){
        if(mp!=null) {
            float fPercent=(float)mp.getCurrentPosition()/mDuration;
            mProgressPane.setProgress(fPercent);
        }
        
    }
    
    void setBufferedPercent(int percent) {
        mProgressPane.setBufferedPercent(percent);
    }

    /**
     * Takes a player from outside, reads its duration and size, resets the buffered fill to 0 and
     * re-enables seeking; with null it only clears the reference.
     */
    void setMediaPlayer(MediaPlayer mp) {
        this.mp=mp;
        if(mp!=null) {
            mDuration=mp.getDuration();
            mVideoWidth =mp.getVideoWidth();
            mVideoHeight =mp.getVideoHeight();
            mProgressPane.setBufferedPercent(0);
            setSeekCompleted();
        }
    }
    
    /**
     * Insets only the surface inside this frame; the control layer keeps its full size.
     */
    void setMargin(Rect margin) {
        FrameLayout.LayoutParams lp=(FrameLayout.LayoutParams) mSurfaceView.getLayoutParams();
        lp.setMargins(margin.left, margin.top, margin.right, margin.bottom);
        requestLayout();
    }
    
    void setSeekCompleted() {
        mSeekCompleted=true;
    }
    
    /**
     * Applies the passed visibility to the surface only while a player exists. Hiding the surface
     * destroys it, and showing it again recreates it, which restarts playback in surfaceCreated.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if(mp!=null) {
            mSurfaceView.setVisibility(visibility);
        }
    }
    
    /**
     * Posted through mHandler by onTouchEvent so that the controls hide after the delay.
     */
    Runnable hideThread=new Runnable() {
		public void run() {
			hideControlView();
		}
    };

    void play(Uri uri) {
        // Any previous player is released before a new one is built, and its surface hidden so
        // that showing it in onPrepared creates it anew for the new player.
        stopPlay();
        mSurfaceView.setVisibility(View.INVISIBLE);
        mp = new MediaPlayer();
        // Failures here are only printed; the listeners are still set and prepareAsync still runs.
        try {
            mp.setDataSource(getContext(), uri);
        } catch (IllegalArgumentException e1) {
            e1.printStackTrace();
        } catch (SecurityException e1) {
            e1.printStackTrace();

        } catch (IllegalStateException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            // Runs once preparation finishes. The duration read here feeds seeking and progress,
            // and showing the surface leads to surfaceCreated, which starts playback.
            public void onPrepared(MediaPlayer mp) {
                mDuration=mp.getDuration();
                mVideoWidth =mp.getVideoWidth();
                mVideoHeight =mp.getVideoHeight();
                mSurfaceView.setVisibility(View.VISIBLE);
                requestLayout();
            }
        });
        mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            public void onSeekComplete(MediaPlayer mp) {
                setSeekCompleted();
            }
        });
        
        try {
            // Returns at once; readiness arrives later through onPrepared.
            mp.prepareAsync();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Setting stopped first ends the polling loop. mp is nulled after release so that later calls
     * such as updateProgress skip it.
     */
    void stopPlay() {
        if(mp!=null) {
            mPlayState=PlayState.stopped;
            mp.setDisplay(null);
            mp.release();
            mp=null;
        }
    }
    
    void hideControlView() {
        mControlView.setVisibility(View.INVISIBLE);
        requestLayout();
    }
 
    /**
     * Shows the pause icon while playing and the play icon otherwise.
     */
    void updateButton() {
        if(mp!=null) {
            if(mp.isPlaying()) {
                mBtnPlay.setImageResource(R.drawable.btn_pause);
            }
            else {
                mBtnPlay.setImageResource(R.drawable.btn_play);
            }
        }
    }
    
    /**
     * Each touch shows the controls and restarts the 1500 ms hide timer: removing the pending
     * callback first means a touch at 1000 ms pushes hiding to 2500 ms. Returning false means only
     * the down event of a gesture reaches here.
     */
    public boolean onTouchEvent(MotionEvent event) {
        updateButton();
        mControlView.setVisibility(View.VISIBLE);
        requestLayout();
        mHandler.removeCallbacks(hideThread);
        mHandler.postDelayed(hideThread,1500);
        return false;
    }

    public void onStart() {
    };

    public void onResume() {
    };

    /**
     * mPlayState is left as it is, so the poll thread keeps refreshing the bar at the paused
     * position.
     */
    public void onPause() {
        if(mp != null) {
            mp.pause();
        }
    };

    /**
     * Only ends polling; the player is kept until onDestroy releases it through stopPlay.
     */
    public void onStop() {
        if(mp != null) {
            mPlayState=PlayState.stopped;
        }
    };
    
    public void onDestroy() {
        stopPlay();
    }
    
}
