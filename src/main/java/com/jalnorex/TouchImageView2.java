package com.jalnorex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Image view drawn on a SurfaceView by a SnapThread. Touch gestures move mMatrix at once and set
 * mTargetX, mTargetY and mTargetScale; checkBounds then adjusts the targets and the thread eases
 * the matrix toward them.
 */
class TouchImageView2 extends SurfaceView implements SurfaceHolder.Callback {

    private SnapThread thread;
    
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleDetector;
    public Matrix mMatrix;
    
    private Bitmap mBitmap;
    
    public float defaultZoomScale = 1.0f;
    private int defaultX = 0;
    private int defaultY = 0;
    
    /**
     * Stays -1 until surfaceChanged reports a size, so a bitmap set before then gets negative
     * default scale and offsets.
     */
    private int mCanvasHeight = -1;
    private int mCanvasWidth = -1;
    
    /**
     * Target translation and scale that updatePhysics moves mMatrix toward. Gesture listeners and
     * checkBounds write these.
     */
    private int mTargetX = 0;
    private int mTargetY = 0;
    private float mTargetScale = 1.0f;

    /**
     * Constructs a TouchImageView2.
     *
     * @param context the Context
     * @param attrs additional attributes specified in XML
     */
    public TouchImageView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // register our interest in hearing about changes to our surface
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        
        mGestureDetector = new GestureDetector(new GestureListener());
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        
        mMatrix = new Matrix();
        
        setFocusable(true);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {

        return thread.doKeyDown(keyCode, msg);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {

        return thread.doKeyUp(keyCode, msg);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        
        if (mBitmap == null) return false;
        
        /*
         * Let the ScaleGestureDetector inspect all events.
         */
        mScaleDetector.onTouchEvent(ev);
        
        // Scrolls and taps are skipped while a pinch is in progress, so a pinch does not also pan
        // the image.
        if (!mScaleDetector.isInProgress()) mGestureDetector.onTouchEvent(ev);
        
        // Runs after the gesture has moved the matrix, so the targets are checked against the new
        // position.
        checkBounds();
        
        // ACTION_DOWN pauses the snap animation so it does not fight the finger. ACTION_UP resumes
        // it so the matrix eases toward the targets checkBounds just set.
        if (ev.getAction() == MotionEvent.ACTION_UP) thread.unpause();
        else if (ev.getAction() == MotionEvent.ACTION_DOWN) thread.pause();
        
        return true;
    }
    
    /**
     * A new bitmap with the same width and height keeps the current zoom and pan. Otherwise the
     * matrix is reset to fit the canvas. A null bitmap clears the image and leaves the matrix as
     * it is.
     */
    public void setImageBitmap(Bitmap bm) {
        
        if (bm != null) {
            boolean allowReset = true;
            
            if (mBitmap != null && bm.getWidth() == mBitmap.getWidth() && bm.getHeight() == mBitmap.getHeight()) {
                allowReset = false;
            }
            
            if (allowReset) {
                // Fits the whole image and keeps its aspect ratio. For example, a 480x800 canvas
                // and a 960x720 bitmap give min(0.5, 1.11) = 0.5, so the image is shown at
                // 480x360.
                defaultZoomScale = Math.min((float)mCanvasWidth/(float)bm.getWidth(), (float)mCanvasHeight/(float)bm.getHeight());
                // Centres the scaled image. With the numbers above, defaultX = (480-480)/2 = 0 and
                // defaultY = (800-360)/2 = 220.
                defaultX = (int)(((float)mCanvasWidth - (float)bm.getWidth()*(float)defaultZoomScale)/2);
                defaultY = (int)(((float)mCanvasHeight - (float)bm.getHeight()*(float)defaultZoomScale)/2);
                
                mMatrix.setScale(defaultZoomScale, defaultZoomScale);
                mMatrix.postTranslate(defaultX, defaultY);
            }
        }
        
        mBitmap = bm;
    }
    
    
    /**
     * Sets the targets so the image snaps back into view. Below the fit scale it returns to the
     * default fit. If a side is smaller than the canvas it is centred. Otherwise no edge may leave
     * a gap. Only the fit branch changes mTargetScale, so otherwise a zoom target set by a gesture
     * stays.
     */
    private void checkBounds() {
        // Only MSCALE_X is read, so this assumes a uniform scale with no rotation or skew, as
        // every matrix op in this class produces.
        float[] v = new float[9];
        mMatrix.getValues(v);
        
        float scale = v[Matrix.MSCALE_X];
        float x = v[Matrix.MTRANS_X];
        float y = v[Matrix.MTRANS_Y];
        float height = mBitmap.getHeight()*scale;
        float width = mBitmap.getWidth()*scale;
        
        if (scale < defaultZoomScale) {
            mTargetScale = defaultZoomScale;
            mTargetX = defaultX;
            mTargetY = defaultY;
        }
        else {
            // A left edge inside the canvas snaps to 0. A right edge short of the canvas snaps so
            // the right edge meets it.
            if (x > 0) mTargetX = 0;
            else if (x + width < mCanvasWidth) mTargetX = (int)(mCanvasWidth - width);
            
            if (y > 0) mTargetY = 0;
            else if (y + height < mCanvasHeight) mTargetY = (int)(mCanvasHeight - height);
            // A side smaller than the canvas is centred instead.
            if (width < mCanvasWidth) mTargetX = (int)(((float)mCanvasWidth - width)/2);
            if (height < mCanvasHeight) mTargetY = (int)(((float)mCanvasHeight - height)/2);
        }
    }
    
    /* Callback invoked when the window containing this view loses/regains focus */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        
        if (!hasWindowFocus) thread.pause();
    }

    /* Callback invoked when the surface dimensions change. */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        
        // Only the defaults are recomputed here. The matrix is not reset, so the current zoom is
        // kept after a resize.
        mCanvasWidth = width;
        mCanvasHeight = height;
        
        if (mBitmap != null) {
            synchronized(mBitmap) {
                defaultZoomScale = Math.min((float)mCanvasWidth/(float)mBitmap.getWidth(), (float)mCanvasHeight/(float)mBitmap.getHeight());
                defaultX = (int)(((float)mCanvasWidth - (float)mBitmap.getWidth()*(float)defaultZoomScale)/2);
                defaultY = (int)(((float)mCanvasHeight - (float)mBitmap.getHeight()*(float)defaultZoomScale)/2);

                
            }
        }
    }

    /*
     * Callback invoked when the Surface has been created and is ready to be
     * used.
     */
    public void surfaceCreated(SurfaceHolder holder) {
       
        Log.w("TouchImageView", "surfaceCreated");
        
        // A drawing thread is started on the new holder when there is none or surfaceDestroyed
        // has told the old one to stop; otherwise the running thread is kept.
        if (thread == null || !thread.mRun) {
            thread = new SnapThread(holder, getContext(), new Handler() {
                @Override
                public void handleMessage(Message m) {
                
                }
            });
            
            thread.setRunning(true);
            thread.start();
        }
    }

    /*
     * Callback invoked when the Surface has been destroyed and must no longer
     * be touched. WARNING: after this method returns, the Surface/Canvas must
     * never be touched again!
     */
    public void surfaceDestroyed(SurfaceHolder holder) {

        Log.w("TouchImageView", "surfaceDestroyed");
        
        // tell the drawing loop to stop
        thread.setRunning(false);
        try { thread.join(); } catch (InterruptedException e) { }
    }
    
    public float getScale() {
        float[] v = new float[9];
        mMatrix.getValues(v);
        
        return v[Matrix.MSCALE_X];
    }
    
    public Bitmap getBitmap() {
        return mBitmap;
    }
    
    /**
     * Thread to handle time-related updates
     */
    class SnapThread extends Thread {
    /** Whether the drawing loop should keep running */
        private volatile boolean mRun = false;

        private SurfaceHolder mSurfaceHolder;
        private Paint mPaint;

        /** The animation state. One of READY, RUNNING, PAUSE */
        private int mMode;
        
        private long mLastTime;

        public static final int STATE_PAUSE = 2;
        public static final int STATE_READY = 3;
        public static final int STATE_RUNNING = 4;
        
        public SnapThread(SurfaceHolder surfaceHolder, Context context,
                Handler handler) {
            // get handles to some important objects
            mSurfaceHolder = surfaceHolder;
          
            // set up Paint to draw the Drawables
            mPaint = new Paint();
            mPaint.setFilterBitmap(true);
        }
        
        public void doStart() {

            // Locks on mSurfaceHolder, the same lock run() holds while drawing, so state and clock
            // change between frames.
            synchronized(mSurfaceHolder) {
                // reset the clock and let the animation run
                mLastTime = System.currentTimeMillis();
                setState(STATE_RUNNING);
            }
        }
        
        public void pause() {

            synchronized(mSurfaceHolder) {
                if (mMode == STATE_RUNNING) setState(STATE_PAUSE);
            }
        }
        
        @Override
        public void run() {
            
            while (mRun) {
                Canvas c = null;
                
                try {
                    // lockCanvas can return null, for example once the surface is gone. The
                    // finally block only posts a non-null canvas.
                    c = mSurfaceHolder.lockCanvas(null);
                    synchronized (mSurfaceHolder) {
                        if (mMode == STATE_RUNNING) updatePhysics();
                        
                        doDraw(c);
                    }
                } finally {
                    // do this in a finally so that if an exception is thrown
                    // during the above, we don't leave the Surface in an
                    // inconsistent state

                    if (c != null) mSurfaceHolder.unlockCanvasAndPost(c);
                }
            }
        }
    
        /**
         * Used to signal the thread whether it should be running or not.
         * Passing true allows the thread to run; passing false will shut it
         * down if it's already running. Calling start() after this was most
         * recently called with false will result in an immediate shutdown.
         *
         * @param b true to run, false to shut down
         */
        public void setRunning(boolean b) {
            mRun = b;
        }
  
        /**
         * Uses the same lock as the render loop. Callers on the UI thread may already hold it, and
         * the lock is re-entrant.
         */
        public void setState(int mode) {
            
            synchronized (mSurfaceHolder) {
                mMode = mode;
            }
        }
            
        public void setSurfaceSize(int width, int height) {
            // synchronized to make sure these all change atomically

            synchronized (mSurfaceHolder) {

                // These write the enclosing view's fields, not fields of the thread.
                mCanvasWidth = width;
                mCanvasHeight = height;
            }
        }

        public void unpause() {
            // Move the real time clock up to now

            synchronized (mSurfaceHolder) {
                mLastTime = System.currentTimeMillis();
            }
            setState(STATE_RUNNING);
        }
    
        /**
         * DPAD_UP, DPAD_DOWN or S starts the thread from READY, or resumes it from PAUSE. While
         * running, the listed D-pad keys are consumed without action.
         */
        boolean doKeyDown(int keyCode, KeyEvent msg) {
            boolean okStart = false;
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) okStart = true;
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) okStart = true;
            if (keyCode == KeyEvent.KEYCODE_S) okStart = true;

            synchronized (mSurfaceHolder) {
                
                if (okStart && mMode == STATE_READY) {
                    doStart();
                    return true;
                } else if (mMode == STATE_PAUSE && okStart) {
                    unpause();
                    return true;
                }
        
                if (mMode == STATE_RUNNING) {
                    
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) return true;
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) return true;
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) return true;
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) return true;
                }

                return false;
            }
        }
          
        boolean doKeyUp(int keyCode, KeyEvent msg) {
            boolean handled = false;

            // Takes and releases the lock and does nothing else. Key-up events are never reported
            // as handled.
            synchronized (mSurfaceHolder) {
            }
            return handled;
        }
        
        private void doDraw(Canvas canvas) {
            if (canvas == null) return;
            canvas.drawColor(Color.BLACK);
            
            if (mBitmap != null) {
                float[] v = new float[9];
                mMatrix.getValues(v);
                float scale = v[Matrix.MSCALE_X];
                
                synchronized (mBitmap) {
                    // A negative scale triggers a reset to the fit defaults. That frame draws only
                    // the black background.
                    if (mBitmap != null && scale < 0) {
                        defaultZoomScale = Math.min((float)mCanvasWidth/(float)mBitmap.getWidth(), (float)mCanvasHeight/(float)mBitmap.getHeight());
                        defaultX = (int)(((float)mCanvasWidth - (float)mBitmap.getWidth()*(float)defaultZoomScale)/2);
                        defaultY = (int)(((float)mCanvasHeight - (float)mBitmap.getHeight()*(float)defaultZoomScale)/2);
            
                        mMatrix.setScale(defaultZoomScale, defaultZoomScale);
                        mMatrix.postTranslate(defaultX, defaultY);
                    } else {
                        canvas.drawBitmap(mBitmap, mMatrix, mPaint);
                    }
                    
                }
            }
        }
    
    
        /**
         * Moves the matrix toward the target scale and translation in
         * proportion to the elapsed time, and pauses once the target is
         * reached.
         */
        private void updatePhysics() {
            long now = System.currentTimeMillis();
            
            // Elapsed time in tenths of a second, used as the fraction of the remaining gap
            // covered this frame. For example, 16 ms gives 0.16 of the gap. Any pause longer than
            // 100 ms makes the factor above 1, so the step overshoots.
            float elapsed = (float)((now - mLastTime)/100.0);
            
            float[] v = new float[9];
            mMatrix.getValues(v);
            
            float dx = 0;
            float dy = 0;
            float dscale = 0;
            
            float scale = v[Matrix.MSCALE_X];
            float x = v[Matrix.MTRANS_X];
            float y = v[Matrix.MTRANS_Y];
            
            if (mTargetX != x) dx = (float)mTargetX - x;
            if (mTargetY != y) dy = (float)mTargetY - y;
            if (mTargetScale != scale) dscale = mTargetScale - scale;
            
            // Done is judged from the remaining gap before this step. The pause takes effect after
            // this frame's move. Whole-pixel truncation means gaps under 1 px count as zero.
            if ((int)dx == 0 && (int)dy == 0 && Math.abs(dscale)/scale < 0.01) setState(STATE_PAUSE);
            
            dx = elapsed*dx;
            dy = elapsed*dy;
            dscale = elapsed*dscale; 
    
            
            // The matrix is rebuilt from scratch with the new scale and translation, so any other
            // matrix terms are dropped.
            mMatrix.setScale(scale + dscale, scale + dscale);
            mMatrix.postTranslate(x + dx, y + dy);
            
            mLastTime = now;
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        
        @Override
        public boolean onDown(MotionEvent e) {
            
            // Returns true on down so the detector goes on to report scroll and double-tap events.
            return true;
        }
        
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                float distanceY) {
            
            // Moves the image with the finger at once. The targets follow the new position so the
            // thread does not pull it back.
            mMatrix.postTranslate(-distanceX, -distanceY);
            
            float[] v = new float[9];
            mMatrix.getValues(v);
            
            mTargetScale = v[Matrix.MSCALE_X];
            mTargetX = (int)v[Matrix.MTRANS_X];
            mTargetY = (int)v[Matrix.MTRANS_Y];
            
            return true;
        }
        
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            
            return true;
        }
        
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            
            float scale = getScale();
            
            // Integer truncation. The view zooms out to the fit only once the whole-number part of
            // the scale is greater than the default's. For example, a scale of 1.9 with a default
            // of 1.2 compares 1 with 1, so it zooms in again.
            if ((int)scale > (int)defaultZoomScale) {
                mTargetX = defaultX;
                mTargetY = defaultY;
                mTargetScale = defaultZoomScale;
            } else {
                // A copy is used so only the targets change. The thread animates the 3x zoom about
                // the tap point.
                Matrix m = new Matrix(mMatrix);
                
                m.postScale(3.0f, 3.0f, e.getX(), e.getY());
                
                float[] v = new float[9];
                m.getValues(v);
                
                mTargetScale = v[Matrix.MSCALE_X];
                mTargetX = (int)v[Matrix.MTRANS_X];
                mTargetY = (int)v[Matrix.MTRANS_Y];
                
                mMatrix.getValues(v);
                Log.e("zoomin","target: " + mTargetX + "," + mTargetY + "," + mTargetScale + " current: " + v[Matrix.MTRANS_X] + "," + v[Matrix.MTRANS_Y] + "," + v[Matrix.MSCALE_X]);
            }
            
            return true;
        }
    }
    
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            
            // The pinch scales about the canvas centre, not about the gesture focus.
            mMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), (float)mCanvasWidth/2.0f, (float)mCanvasHeight/2.0f);
            
            float[] v = new float[9];
            mMatrix.getValues(v);
            
            mTargetScale = v[Matrix.MSCALE_X];
            mTargetX = (int)v[Matrix.MTRANS_X];
            mTargetY = (int)v[Matrix.MTRANS_Y];
            
            return true;
        }
    }
}
