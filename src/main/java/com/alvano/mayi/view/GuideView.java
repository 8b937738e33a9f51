/*
 * Shows a tall guide image fitted to the screen width inside a ScrollView, with a button that
 * records the first visit in shared preferences and opens MainActivity. Two touch paths track
 * whether the user has reached the bottom: the scroll view's listener polls the scroll position
 * every 50 ms after a finger lift until it stops moving, and the activity's own onTouch checks on
 * down, move and up. Both set isjump when the visible bottom equals the content height.
 */
package com.alvano.mayi.view;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.alvano.mayi.R;

public class GuideView extends Activity implements View.OnTouchListener{

    /**
     * Preferences file and key; the button writes "1" under this key in private mode.
     */
    private final String MAYI_APP_NAME = "ant";
    private final String FIRST_ENTER_KEY = "first_enter";
    private SharedPreferences appPrefs = null;
    private ScrollView scrollView;
    private boolean isjump;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide_layout);
        ImageView img = (ImageView) findViewById(R.id.img);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        Button experience = (Button) findViewById(R.id.experience);
        int displayWidth = getWindowManager().getDefaultDisplay().getWidth();
        Bitmap guideBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.guide);
        int w = guideBitmap.getWidth();
        int h = guideBitmap.getHeight();
        // A 720 px screen and a 1080 x 4000 image give scale 0.667 and an ImageView of 720 x 2666;
        // the bitmap itself is resized only when it is wider than the screen.
        float scale = (float) displayWidth / w;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(displayWidth, (int) (h * scale));
        img.setLayoutParams(params);
        if (displayWidth < w) {
            // Decodes the resource again and shrinks that copy; scaleToWidth recycles the bitmap
            // passed in once the scaled one exists.
            guideBitmap = scaleToWidth(displayWidth,BitmapFactory.decodeResource(getResources(), R.mipmap.guide));
        }
        img.setImageBitmap(guideBitmap);
        appPrefs = getSharedPreferences(MAYI_APP_NAME, MODE_PRIVATE);
        experience.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor prefsEditor = appPrefs.edit();
                prefsEditor.putString(FIRST_ENTER_KEY, "1");
                prefsEditor.apply();
                Intent intent = new Intent(GuideView.this,MainActivity.class);
                // Starting from the application context needs FLAG_ACTIVITY_NEW_TASK; finish then
                // removes the guide from the stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
                finish();
            }
        });
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            private int lastY = 0;
            // Message code that tags the scroll polls so the handler acts only on them.
            private int touchEventId = -9983761;
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    View scroller = (View) msg.obj;
                    if (msg.what == touchEventId) {
                        // An unchanged scroll position across two polls 50 ms apart means a fling
                        // has stopped; otherwise poll again and remember the new position.
                        if (lastY == scroller.getScrollY()) {
                            handleStop(scroller);
                        } else {
                            handler.sendMessageDelayed(handler.obtainMessage(touchEventId, scroller), 50);
                            lastY = scroller.getScrollY();
                        }
                    }
                }

            };
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP){
                    handler.sendMessageDelayed(handler.obtainMessage(touchEventId, v), 50);
                }
                // Returning false leaves the event to the ScrollView so scrolling still works.
                return false;
            }
            private void handleStop(Object view) {
                ScrollView scroller = (ScrollView) view;
                int scrollY = scroller.getScrollY();
                int height = scroller.getHeight();
                int scrollViewMeasuredHeight = scroller.getChildAt(0).getMeasuredHeight();
                // Exact equality: with content 2666 and a viewport of 1200, only scrollY 1466
                // counts as the bottom.
                if (scrollY + height == scrollViewMeasuredHeight) {
                    isjump = true;
                }
            }
        });
    }

    private Bitmap scaleToWidth(int with,Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // A uniform scale keeps the aspect ratio: width 1080 to 720 gives 0.667 on both axes.
        float scale = (float) with / w;
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        //创建绘画，通过矩阵变化Bitmap
        Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
        //回收前一张Bitmap
        if (bitmap != resizeBmp && !bitmap.isRecycled()) {
            // createBitmap can return the source itself when nothing changes, so recycling is
            // skipped in that case.
            bitmap.recycle();
        }
        return resizeBmp;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Stops ancestors from taking over the gesture, so the touched view receives the whole
        // event stream.
        view.getParent().requestDisallowInterceptTouchEvent(true);
        switch (motionEvent.getAction()){
            case MotionEvent.ACTION_DOWN:
                checkReachedBottom(view);
                break;
            case MotionEvent.ACTION_MOVE:
                checkReachedBottom(view);
                break;
            case MotionEvent.ACTION_UP:
                checkReachedBottom(view);
                break;
        }
        // false keeps the event going to the view's own handling.
        return false;
    }

    private void checkReachedBottom(View view) {
        int scrollY = view.getScrollY();
        int height = view.getHeight();
        // Takes the content height from the scrollView field's child but the scroll and height
        // from the touched view, so the touched view is expected to be that scroll view.
        int scrollViewMeasuredHeight = scrollView.getChildAt(0).getMeasuredHeight();
        if (scrollY + height == scrollViewMeasuredHeight) {
            isjump = true;
        }
    }

}
