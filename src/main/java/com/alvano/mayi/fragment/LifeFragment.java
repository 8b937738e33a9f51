/*
 * Shows a screen with an auto-scrolling image carousel on top and ten image tiles below, filled
 * from slide and fruit lists that the application object holds. onViewCreated builds one ImageView
 * per slide, gives them to MyLifeAdapter starting at index initPositon, draws the indicator dots
 * with point(), loads the tile images, and starts a Timer thread that advances currentPosition and
 * posts to mHandler, which moves the pager on the UI thread. MyLifeHandler is passed to the
 * application through setLifeHandler, and a message with what == 0 rebuilds the same views from
 * freshly read data. Touch and lifecycle callbacks switch isContinue to pause or resume the
 * scrolling, and onDestroy cancels and nulls the timer so that the loop ends.
 */
package com.alvano.mayi.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alvano.mayi.R;
import com.alvano.mayi.adapter.MyLifeAdapter;
import com.alvano.mayi.application.AntApplication;
import com.alvano.mayi.bean.FruitBean;
import com.alvano.mayi.bean.FruitItemBean;
import com.alvano.mayi.bean.LifeSlidesBean;
import com.alvano.mayi.tools.imgcache.ImageLoader;
import com.alvano.mayi.view.FruitView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LifeFragment extends Fragment implements View.OnClickListener {

    private View root;
    private ViewGroup group;
    private ViewPager mViewPager;
    private List<View> mSlideViews;
    private ImageView[] tips;
    private Handler mHandler;
    /**
     * The slide on screen is the pager position modulo the slide count, as onPageSelected computes
     * it. For example, with 3 slides, 10000 % 3 = 1, so the second slide and dot are shown first.
     */
    private static final int initPositon = 10000;
    /**
     * Static, so every instance of this fragment shares it. The Timer thread increments it,
     * onPageSelected overwrites it with the page the user reached, and onDestroyView and onDestroy
     * reset it to initPositon.
     */
    private static int currentPosition = initPositon;
    /**
     * Volatile because the Timer thread polls it as its loop condition while onDestroy sets it to
     * null on the main thread. A null value ends the loop the next time the thread wakes.
     */
    private volatile Timer timer;
    /**
     * Gate for auto-scrolling. It is false while a finger is down or moving, while the fragment is
     * paused, and after the view or fragment is destroyed.
     */
    private boolean isContinue = true;
    private ImageLoader mImageLoader;
    private AntApplication application;
    private RelativeLayout top_rel;

    private MyLifeHandler handler;

    /**
     * Orders items by ascending sort number. The comparison subtracts the two numbers, so a
     * negative result means lhs comes first.
     */
    public class SortComparator implements Comparator<FruitItemBean> {
        @Override
        public int compare(FruitItemBean lhs, FruitItemBean rhs) {
            return lhs.getSort_no() - rhs.getSort_no();
        }
    }

    private List<LifeSlidesBean> slidesBeans = new ArrayList<LifeSlidesBean>();
    private List<FruitBean> fruitBeans = new ArrayList<FruitBean>();
    private List<FruitItemBean> fruitItemBeans = new ArrayList<FruitItemBean>();
    /**
     * Screen width in pixels, read once in onViewCreated. The carousel container is sized from it.
     */
    private int with = 0;

    /**
     * Holds the ten tiles in a fixed order. Tile i shows fruitItemBeans item i, and onClick uses
     * the tile's index in this list to bound-check the click.
     */
    private List<ImageView> imgView = new ArrayList<ImageView>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateAndSetupView(inflater, container, savedInstanceState, R.layout.life_layout);
    }

    /**
     * Stores the inflated view in root, which onViewCreated and MyLifeHandler later search for
     * child views. If the view already has a parent, it is detached before being returned.
     */
    private View inflateAndSetupView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutResourceId) {
        this.root = inflater.inflate(layoutResourceId, container, false);
        final ViewGroup parent = (ViewGroup) root.getParent();
        if (parent != null) parent.removeView(root);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        application = (AntApplication) getActivity().getApplication();
        handler = new MyLifeHandler();
        // Hands this fragment's handler to the application, so that code holding the application
        // can ask for a reload with message 0.
        application.setLifeHandler(handler);
        mImageLoader = new ImageLoader(getActivity());
        with = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        top_rel = (RelativeLayout) root.findViewById(R.id.top_rel);
        group = (ViewGroup) root.findViewById(R.id.viewGroup);
        mViewPager = (ViewPager) root.findViewById(R.id.viewpager);
        ImageView fruit4 = (ImageView) root.findViewById(R.id.fruit4);
        imgView.add(0,fruit4);
        ImageView fruit5 = (ImageView) root.findViewById(R.id.fruit5);
        imgView.add(1,fruit5);
        ImageView fruit6 = (ImageView) root.findViewById(R.id.fruit6);
        imgView.add(2,fruit6);
        ImageView fruit7 = (ImageView) root.findViewById(R.id.fruit7);
        imgView.add(3,fruit7);
        ImageView fruit8 = (ImageView) root.findViewById(R.id.fruit8);
        imgView.add(4,fruit8);
        ImageView fruit9 = (ImageView) root.findViewById(R.id.fruit9);
        imgView.add(5,fruit9);
        ImageView fruit10 = (ImageView) root.findViewById(R.id.fruit10);
        imgView.add(6,fruit10);
        ImageView fruit11 = (ImageView) root.findViewById(R.id.fruit11);
        imgView.add(7,fruit11);
        ImageView fruit12 = (ImageView) root.findViewById(R.id.fruit12);
        imgView.add(8,fruit12);
        ImageView more = (ImageView) root.findViewById(R.id.more);
        imgView.add(9,more);
        fruit4.setOnClickListener(this);
        fruit5.setOnClickListener(this);
        fruit6.setOnClickListener(this);
        fruit7.setOnClickListener(this);
        fruit8.setOnClickListener(this);
        fruit9.setOnClickListener(this);
        fruit10.setOnClickListener(this);
        fruit11.setOnClickListener(this);
        fruit12.setOnClickListener(this);
        more.setOnClickListener(this);
        mViewPager.setOnTouchListener(new MyTouchListener());
        // Either list may be null. In that case its part of the screen is simply not built.
        slidesBeans = application.getLifeSlidesBeans();

        fruitBeans = application.getFruitBeans();
        // Only the first group's items fill the tiles, so a non-null list must have at least one
        // element here.
        if (fruitBeans != null)
            fruitItemBeans = fruitBeans.get(0).getFruitItemBeans();

        // The list is kept across view recreations and cleared, so slides from an earlier view are
        // not added twice.
        if (mSlideViews != null) {
            mSlideViews.clear();
        } else
            mSlideViews = new ArrayList<View>();
        if (slidesBeans != null) {
            for (int i = 0; i < slidesBeans.size(); i++) {
                ImageView itemView = new ImageView(getActivity());
                int displayWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(displayWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                itemView.setLayoutParams(params);
                itemView.setScaleType(ImageView.ScaleType.FIT_XY);
                mImageLoader.DisplayImage(slidesBeans.get(i).getImages(), itemView);
                mSlideViews.add(itemView);
            }
        }
        // 设置适配器
        if (mSlideViews.size() > 0) {
            mViewPager.setAdapter(new MyLifeAdapter(mSlideViews, getActivity(), slidesBeans));
            // Starts at the large initial index. point() marks the dot of the slide shown there.
            mViewPager.setCurrentItem(initPositon);
            mViewPager.setOnPageChangeListener(new MyPageChangeListener());
            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) top_rel.getLayoutParams();
            // The division happens before the multiplication. For example, a width of 1080 gives
            // 1080 / 5 * 2 = 432 pixels of height, which is two fifths of the width.
            linearParams.height = with / 5 * 2;
            linearParams.width = with;
            top_rel.setLayoutParams(linearParams);
            point();
        }
        if (fruitItemBeans != null) {
            for (int i = 0; i < fruitItemBeans.size(); i++) {
                // Assumes at most ten items, one for each tile in imgView. Item i goes to tile i.
                setImage(fruitItemBeans.get(i), imgView.get(i));
            }
        }
        // 处理消息
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                mViewPager.setCurrentItem(currentPosition);
            }
        };
        // Only one timer is made per fragment instance. If the view is recreated while the
        // fragment lives on, the existing loop keeps running.
        if (timer == null) {
            // 定时任务，每隔4秒滚动一次 viewpager
            timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    try {
                        // This loop runs on the Timer thread until onDestroy drops the timer. It
                        // wakes every 4 s, adds 1 to currentPosition while isContinue is set, and
                        // posts to mHandler 2 s later.
                        while (timer != null) {
                            sleep(4000);
                            if (isContinue) {
                                currentPosition++;
                                // Two seconds later the pager moves to the incremented index. For
                                // example, 10000 becomes 10001, which is the next slide.
                                // onPageSelected then writes that same value back.
                                mHandler.sendEmptyMessageDelayed(0, 2000);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            };
            // The task runs once after 2 s and repeats by looping inside run(), not by being
            // rescheduled.
            timer.schedule(task, 2000);
        }
    }

    @Override
    public void onClick(View v) {
        // Each tile opens FruitView with a one-element list under the key "fruit". The item is
        // taken from the tile's fixed index; a tile past the end of the list opens nothing.
        if (fruitItemBeans == null || imgView.indexOf(v) >= fruitItemBeans.size()) {
            return;
        }
        Intent intent;
        FruitItemBean fruitItemBean;
        ArrayList<FruitItemBean> selectedItems;
        // The tile ids map to list indexes 0 to 9, in the same order the tiles were added to
        // imgView.
        switch (v.getId()) {
            case R.id.fruit4:
                intent = new Intent(getActivity(), FruitView.class);
                fruitItemBean = fruitItemBeans.get(0);
                selectedItems = new ArrayList<FruitItemBean>();
                selectedItems.add(fruitItemBean);
                intent.putParcelableArrayListExtra("fruit", selectedItems);
                startActivity(intent);
                break;
            case R.id.fruit5:
                intent = new Intent(getActivity(), FruitView.class);
                fruitItemBean = fruitItemBeans.get(1);
                selectedItems = new ArrayList<FruitItemBean>();
                selectedItems.add(fruitItemBean);
                intent.putParcelableArrayListExtra("fruit", selectedItems);
                startActivity(intent);
                break;
            case R.id.fruit6:
                intent = new Intent(getActivity(), FruitView.class);
                fruitItemBean = fruitItemBeans.get(2);
                selectedItems = new ArrayList<FruitItemBean>();
                selectedItems.add(fruitItemBean);
                intent.putParcelableArrayListExtra("fruit", selectedItems);
                startActivity(intent);
                break;
            case R.id.fruit7:
                intent = new Intent(getActivity(), FruitView.class);
                fruitItemBean = fruitItemBeans.get(3);
                selectedItems = new ArrayList<FruitItemBean>();
                selectedItems.add(fruitItemBean);
                intent.putParcelableArrayListExtra("fruit", selectedItems);
                startActivity(intent);
                break;
            case R.id.fruit8:
                intent = new Intent(getActivity(), FruitView.class);
                fruitItemBean = fruitItemBeans.get(4);
                selectedItems = new ArrayList<FruitItemBean>();
                selectedItems.add(fruitItemBean);
                intent.putParcelableArrayListExtra("fruit", selectedItems);
                startActivity(intent);
                break;
            case R.id.fruit9:
                intent = new Intent(getActivity(), FruitView.class);
                fruitItemBean = fruitItemBeans.get(5);
                selectedItems = new ArrayList<FruitItemBean>();
                selectedItems.add(fruitItemBean);
                intent.putParcelableArrayListExtra("fruit", selectedItems);
                startActivity(intent);
                break;
            case R.id.fruit10:
                intent = new Intent(getActivity(), FruitView.class);
                fruitItemBean = fruitItemBeans.get(6);
                selectedItems = new ArrayList<FruitItemBean>();
                selectedItems.add(fruitItemBean);
                intent.putParcelableArrayListExtra("fruit", selectedItems);
                startActivity(intent);
                break;
            case R.id.fruit11:
                intent = new Intent(getActivity(), FruitView.class);
                fruitItemBean = fruitItemBeans.get(7);
                selectedItems = new ArrayList<FruitItemBean>();
                selectedItems.add(fruitItemBean);
                intent.putParcelableArrayListExtra("fruit", selectedItems);
                startActivity(intent);
                break;
            case R.id.fruit12:
                intent = new Intent(getActivity(), FruitView.class);
                fruitItemBean = fruitItemBeans.get(8);
                selectedItems = new ArrayList<FruitItemBean>();
                selectedItems.add(fruitItemBean);
                intent.putParcelableArrayListExtra("fruit", selectedItems);
                startActivity(intent);
                break;
            case R.id.more:
                intent = new Intent(getActivity(), FruitView.class);
                fruitItemBean = fruitItemBeans.get(9);
                selectedItems = new ArrayList<FruitItemBean>();
                selectedItems.add(fruitItemBean);
                intent.putParcelableArrayListExtra("fruit", selectedItems);
                startActivity(intent);
                break;
        }
    }

    /**
     * Returns false, so the ViewPager still receives and handles the swipe itself. Any action
     * other than down, move or up, including cancel, leaves the flag as it was.
     */
    class MyTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                // 触摸时暂停自动轮播，抬起后恢复
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    isContinue = false;
                    break;
                case MotionEvent.ACTION_UP:
                    isContinue = true;
                    break;
                default:
                    break;
            }
            return false;
        }
    }


    // 页面切换监听
    class MyPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        // 新页面被选中时调用
        @Override
        public void onPageSelected(int position) {
            // Maps the large pager position back to a slide index for the dots. For example,
            // position 10004 with 3 slides focuses dot 2. Storing the position makes the timer
            // continue from the page the user left on.
            setImageBackground(position % mSlideViews.size());
            currentPosition = position;
        }
    }

    // 切换指示点的选中状态
    private void setImageBackground(int selectedIndex) {
        // tips has one entry per slide, as built by point(), so selectedIndex falls within 0 to
        // length-1 when it comes from onPageSelected.
        for (int i = 0; i < tips.length; i++) {
            if (i == selectedIndex) {
                tips[i].setBackgroundResource(R.mipmap.page_indicator_focused);
            } else {
                tips[i].setBackgroundResource(R.mipmap.page_indicator_unfocused);
            }
        }
    }

    /**
     * Creates one dot for each slide and clears the old dots first, so calling it again does not
     * add duplicates. The dot of the slide shown at initPositon is focused. The sizes and margins
     * are raw pixels.
     */
    private void point() {
        tips = new ImageView[mSlideViews.size()];
        if (group != null) {
            group.removeAllViews();
        }
        ImageView imageView;
        for (int i = 0; i < tips.length; i++) {
            imageView = new ImageView(getActivity());
            // Each dot is a 7-by-7 pixel image with 8 pixels of margin on the right and bottom.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(7, 7);
            params.setMargins(0, 0, 8, 8);
            imageView.setLayoutParams(params);
            tips[i] = imageView;
            if (i == initPositon % tips.length) {
                tips[i].setBackgroundResource(R.mipmap.page_indicator_focused);
            } else {
                tips[i].setBackgroundResource(R.mipmap.page_indicator_unfocused);
            }

            group.addView(imageView);
        }
    }

    /**
     * An interruption ends the wait early. The stack trace is printed, and the caller's loop then
     * continues as if the full time had passed.
     */
    private void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        // Lets the timer loop start advancing the carousel again once the fragment is visible.
        isContinue = true;
        super.onResume();
    }

    @Override
    public void onPause() {
        // Stops currentPosition from advancing while the fragment is in the background. The timer
        // thread itself keeps sleeping and waking.
        isContinue = false;
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        isContinue = false;
        // The reset means a recreated view starts at initPositon, which matches the dot that
        // point() focuses.
        currentPosition = initPositon;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        isContinue = false;
        currentPosition = initPositon;
        // 停止自动轮播的线程
        if (timer != null) {
            // cancel() stops the Timer from running further tasks. Setting the field to null is
            // what ends the running loop when it next checks the condition, up to 4 s later.
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

    /**
     * Asks the loader for an image one third of the display width. For example, a width of 1080
     * gives 360.
     */
    private void setImage(FruitItemBean fruitItemBean, ImageView view) {
        int displayWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        mImageLoader.DisplayImageLin(fruitItemBean.getProfile_image(), view, displayWidth / 3);
    }

    /**
     * Runs on the UI thread because it is created in onViewCreated. Only what == 0 is acted on: it
     * rereads both lists from the application and rebuilds the tiles, slides, adapter and dots the
     * same way onViewCreated does. It calls getActivity(), so it needs the fragment to be
     * attached.
     */
    public final class MyLifeHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                slidesBeans = application.getLifeSlidesBeans();
                fruitBeans = application.getFruitBeans();
                if (fruitBeans != null) {
                    // As in onViewCreated, only the first group is used, and its items are matched
                    // to tiles by index.
                    fruitItemBeans = fruitBeans.get(0).getFruitItemBeans();
                    for (int i=0;i<fruitItemBeans.size();i++) {
                        setImage(fruitItemBeans.get(i), imgView.get(i));
                    }
                }
                if (mSlideViews != null) {
                    mSlideViews.clear();
                } else
                    mSlideViews = new ArrayList<View>();
                if (slidesBeans != null) {
                    for (int i = 0; i < slidesBeans.size(); i++) {
                        ImageView itemView = new ImageView(getActivity());
                        int displayWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
                        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(displayWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                        itemView.setLayoutParams(params);
                        itemView.setScaleType(ImageView.ScaleType.FIT_XY);
                        mImageLoader.DisplayImage(slidesBeans.get(i).getImages(), itemView);
                        mSlideViews.add(itemView);
                    }
                }
                // 设置适配器
                if (mSlideViews.size() > 0) {
                    // A new adapter replaces the old one, and the pager jumps back to initPositon.
                    // point() then rebuilds the dots to match the new slide count.
                    mViewPager.setAdapter(new MyLifeAdapter(mSlideViews, getActivity(), slidesBeans));
                    mViewPager.setCurrentItem(initPositon);
                    mViewPager.setOnPageChangeListener(new MyPageChangeListener());
                    LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) top_rel.getLayoutParams();
                    linearParams.height = with / 5 * 2;
                    linearParams.width = with;
                    top_rel.setLayoutParams(linearParams);
                    point();
                }
                if (fruitItemBeans != null) {
                    for (int i = 0; i < fruitItemBeans.size(); i++) {
                        setImage(fruitItemBeans.get(i), imgView.get(i));
                    }
                }
            }
        }
    }
}
