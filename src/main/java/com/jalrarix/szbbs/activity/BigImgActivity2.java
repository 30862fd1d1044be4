/*
 * Shows a post's images full screen in a swipeable pager, with a thumbnail gallery and a page
 * counter that a single tap fades in and out. One touch listener on the pager sends each event to
 * the pan/tap detector, the pinch detector and the pager itself. The flags mOnScale and
 * mOnPagerScoll keep these from fighting: a pinch blocks panning and paging, and a page drag
 * blocks pinching and panning. The pager adapter keeps soft references to live pages by position,
 * so the current page's view can be found for zooming and cleanup.
 */
package com.jalrarix.szbbs.activity;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.TextView;

import com.jalrarix.szbbs.adapter.ImageAdapter;
import com.jalrarix.szbbs.model.Post;
import com.jalrarix.szbbs.mutitouch.GestureDetector;
import com.jalrarix.szbbs.mutitouch.ImageViewTouch;
import com.jalrarix.szbbs.mutitouch.PagerAdapter;
import com.jalrarix.szbbs.mutitouch.ScaleGestureDetector;
import com.jalrarix.szbbs.mutitouch.ViewPager;

import java.lang.ref.SoftReference;
import java.util.WeakHashMap;

public class BigImgActivity2 extends ResourceActivity {

    private final static String TAG = BigImgActivity2.class.getSimpleName();
    private final static boolean DEBUG = false;
    private ImagePagerAdapter mPagerAdapter;
    private ScaleGestureDetector mScaleGestureDetector;
    private GestureDetector mGestureDetector;
    private boolean mOnScale = false;
    private boolean mOnPagerScoll = false;
    private ViewPager mViewPager;
    private TextView mPageShow;
    private Gallery gallery;
    private int mPosition;
    private boolean mControlsShow = false;

    private ViewGroup mHeader;
    private Post post;
    private boolean mPaused;

    private static final int SHOW_HIDE_CONTROL_ANIMATION_TIME = 500;

    private static final int PAGER_MARGIN_DP = 40;

    /**
     * Reads the post and the starting index from the intent. It then wires the gallery, pager and
     * touch handling, jumps to that index and starts with the controls hidden.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewpager);

        post = (Post) getIntent().getSerializableExtra("post");
        mPosition = getIntent().getIntExtra("pos", 0);

        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        mHeader = (ViewGroup) findViewById(R.id.ll_header);
        mPageShow = (TextView) findViewById(R.id.tv_page);
        gallery = (Gallery) findViewById(R.id.gallery);

        ImageAdapter adapter = new ImageAdapter(this);
        adapter.addAll(post.getImageUrls());
        gallery.setAdapter(adapter);
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Moves the pager to the tapped thumbnail; the pager's onPageSelected then syncs
                // mPosition and the gallery.
                mViewPager.setCurrentItem(position);
                updateShowInfo();
            }
        });

        final float density = getResources().getDisplayMetrics().density;
        // Converts the dp margin to pixels and rounds it, e.g. 40 dp at density 1.5 gives
        // 40*1.5+0.5 = 60.5, cast to 60 px.
        final int pagerMargin = (int) (PAGER_MARGIN_DP * density + 0.5f);
        mViewPager.setPageMargin(pagerMargin);
        mViewPager.setPageMarginDrawable(new ColorDrawable(Color.BLACK));

        mPagerAdapter = new ImagePagerAdapter();
        mViewPager.setAdapter(mPagerAdapter);

        mViewPager.setOnPageChangeListener(mPageChangeListener);

        setupOnTouchListeners(mViewPager);
        mViewPager.setCurrentItem(mPosition);

        updateShowInfo();
        hideControls();
    }

    /**
     * Formats the counter from the zero-based mPosition, e.g. index 0 of 5 images shows "1/5".
     * With no images the text is left as it was.
     */
    private void updateShowInfo() {
        if (post.getImageUrls().size() > 0) {
            mPageShow.setText(String.format("%d/%d", mPosition + 1, post.getImageUrls().size()));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mPaused = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        mPaused = true;
    }

    /**
     * The pinch detector is only created on API levels that have multitouch, and the same level
     * check guards its use in onTouch.
     */
    private void setupOnTouchListeners(View rootView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
            mScaleGestureDetector = new ScaleGestureDetector(BigImgActivity2.this,
                    new MyOnScaleGestureListener());
        }
        mGestureDetector = new GestureDetector(BigImgActivity2.this, new MyGestureListener());
        View.OnTouchListener rootListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Taps and pans are ignored while a pinch is active or the pager is being dragged.
                if (!mOnScale && !mOnPagerScoll) {
                    mGestureDetector.onTouchEvent(event);
                }
                // Pinch input is withheld only while the pager scrolls, so a pinch can start over
                // a still page.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1 && !mOnPagerScoll) {
                    mScaleGestureDetector.onTouchEvent(event);
                }
                ImageViewTouch imageView = getCurrentImageView();
                if (!mOnScale && imageView != null) {
                    Matrix m = imageView.getImageViewMatrix();
                    RectF rect = new RectF(0, 0, imageView.mBitmapDisplayed.getBitmap()
                            .getWidth(), imageView.mBitmapDisplayed.getBitmap().getHeight());
                    // Maps the bitmap's bounds through the view matrix into view coordinates. For
                    // example, a 1000 px wide bitmap at 2x with a -500 translation spans -500 to
                    // 1500, which on a 720 px view overflows both sides, so the event goes to
                    // panning, not to the pager.
                    m.mapRect(rect);
                    // only let the pager scroll when the image is not wider than the view on both sides
                    if (!(rect.right > imageView.getWidth() + 0.1
                            && rect.left < -0.1)) {
                        try {
                            mViewPager.onTouchEvent(event);
                        } catch (ArrayIndexOutOfBoundsException e) {
                        }
                    }
                }
                // Always consumes the event, so the pager only sees touches passed to it above.
                return true;
            }
        };
        rootView.setOnTouchListener(rootListener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the activity is stopped, every touch is swallowed before it reaches any view.
        if (mPaused) {
            return true;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    protected void onDestroy() {
        // Only the current page is recycled here; pages dropped earlier were recycled in
        // destroyItem.
        ImageViewTouch imageView = getCurrentImageView();
        if (imageView != null) {
            imageView.mBitmapDisplayed.recycle();
            imageView.clear();
        }
        super.onDestroy();
    }

    private ImageViewTouch getCurrentImageView() {
        // Null when the current position has no page (no images) or its soft reference was
        // cleared. destroyItem removes the entry.
        SoftReference<ImageViewTouch> page = mPagerAdapter.views.get(mViewPager.getCurrentItem());
        return page == null ? null : page.get();

    }

    /**
     * The animation fills after, so the views keep full alpha. mControlsShow is what single tap
     * reads to toggle between this and hideControls.
     */
    private void showControls() {
        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setDuration(SHOW_HIDE_CONTROL_ANIMATION_TIME);
        gallery.startAnimation(alphaAnimation);
        mHeader.startAnimation(alphaAnimation);
        mControlsShow = true;

        gallery.setVisibility(View.VISIBLE);
        mHeader.setVisibility(View.VISIBLE);
    }

    private void hideControls() {
        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setDuration(SHOW_HIDE_CONTROL_ANIMATION_TIME);
        gallery.startAnimation(alphaAnimation);
        mHeader.startAnimation(alphaAnimation);
        mControlsShow = false;

        gallery.setVisibility(View.GONE);
        mHeader.setVisibility(View.GONE);
    }

    /**
     * Keeps the pager's scroll state in mOnPagerScoll for the touch listener, and syncs the
     * gallery and counter on each page change.
     */
    ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position, int prePosition) {
            ImageViewTouch preImageView = null;
            try {
                // A position with no stored page makes get() on null throw; the catch turns that
                // into no reset.
                preImageView = mPagerAdapter.views.get(prePosition).get();
            } catch (Exception e) {
                preImageView = null;
            }
            if (preImageView != null) {
                // Resets the page being left to its base zoom, so it is not still zoomed when
                // swiped back to.
                preImageView.setImageBitmapResetBase(preImageView.mBitmapDisplayed.getBitmap(),
                        true);
            }
            mPosition = position;
            gallery.setSelection(position, true);
            updateShowInfo();
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            mOnPagerScoll = true;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Only a drag raises the flag; settling and idle both clear it, so pinch and pan are
            // allowed again once the finger lifts.
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                mOnPagerScoll = true;
            } else if (state == ViewPager.SCROLL_STATE_SETTLING) {
                mOnPagerScoll = false;
            } else {
                mOnPagerScoll = false;
            }
        }
    };

    private class ImagePagerAdapter extends PagerAdapter {

        /**
         * Filled in instantiateItem and emptied in destroyItem, keyed by page position.
         * getCurrentImageView and onPageSelected look pages up here.
         */
        public WeakHashMap<Integer, SoftReference<ImageViewTouch>> views = new WeakHashMap<Integer, SoftReference<ImageViewTouch>>();

        @Override
        public int getCount() {
            return post.getImageUrls().size();
        }

        /**
         * Builds a full-size black zoomable view for the position. It loads the image URL with
         * "small_client/" removed and a default drawable as placeholder, then adds the view to the
         * pager.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            ImageViewTouch imageView = new ImageViewTouch(BigImgActivity2.this);

            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));
            imageView.setBackgroundColor(Color.BLACK);
            imageView.setFocusableInTouchMode(true);

            String url = post.getImageUrls().get(position);
            if (url.endsWith("small_client/")) {
                setTouchImage(imageView, url.replace("small_client/", ""), R.drawable.img_img_default);
            } else {
                setTouchImage(imageView, url.replace("small_client/", ""), R.drawable.img_img_default);
            }

            ((ViewPager) container).addView(imageView);
            views.put(Integer.valueOf(position), new SoftReference<ImageViewTouch>(imageView));
            return imageView;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            // Frees the page's bitmap before the view leaves the pager, and drops its map entry so
            // lookups return null.
            ImageViewTouch imageView = (ImageViewTouch) object;
            imageView.mBitmapDisplayed.recycle();
            imageView.clear();
            ((ViewPager) container).removeView(imageView);
            views.remove(Integer.valueOf(position));
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are matched to views by identity, since instantiateItem returns the view
            // itself.
            return view == (ImageViewTouch) object;
        }

        @Override
        public Parcelable saveState() {
            // No pager state is saved, so restoreState has nothing to read.
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

    }

    private class MyOnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        /**
         * The last scale and focus point from onScale, kept so onScaleEnd can clamp and settle the
         * zoom.
         */
        float currentScale;

        float currentMiddleX;

        float currentMiddleY;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Setting mOnScale stops panning and paging in the touch listener until shortly after
            // the pinch ends.
            mOnScale = true;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector, float x, float y) {
            ImageViewTouch imageView = getCurrentImageView();
            // Multiplies the current scale by the step factor, e.g. 1.5 * 1.2 = 1.8, and zooms
            // about the gesture's focus point.
            float scale = imageView.getScale() * detector.getScaleFactor();
            currentScale = scale;
            currentMiddleX = x;
            currentMiddleY = y;
            if (detector.isInProgress()) {
                imageView.zoomToNoCenter(scale, x, y);
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            ImageViewTouch imageView = getCurrentImageView();
            // Pulls an out-of-range zoom back into bounds with an animation. For example, 6 with
            // max 4 animates a relative scale of 6/4 = 1.5 down to 1, then sets 4 exactly. A value
            // below the minimum animates from it up to the minimum.
            if (currentScale > imageView.mMaxZoom) {
                imageView.zoomToNoCenterWithAni(currentScale / imageView.mMaxZoom, 1f,
                        currentMiddleX, currentMiddleY);
                currentScale = imageView.mMaxZoom;
                imageView.zoomToNoCenterValue(currentScale, currentMiddleX, currentMiddleY);
            } else if (currentScale < imageView.mMinZoom) {
                imageView.zoomToNoCenterWithAni(currentScale, imageView.mMinZoom, currentMiddleX,
                        currentMiddleY);
                currentScale = imageView.mMinZoom;
                imageView.zoomToNoCenterValue(currentScale, currentMiddleX, currentMiddleY);
            } else {
                imageView.zoomToNoCenter(currentScale, currentMiddleX, currentMiddleY);
            }
            imageView.center(true, true);
            // ensure we don't scroll the viewpager while scaling
            imageView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Cleared 300 ms after the pinch ends, so the fingers lifting do not start a
                    // page swipe or a pan.
                    mOnScale = false;
                }
            }, 300);
        }

    }

    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            if (mOnScale) {
                return true;
            }
            if (mPaused) {
                return false;
            }
            ImageViewTouch imageView = getCurrentImageView();
            // Distances are previous minus current position, so they are negated to move the image
            // with the finger; center then realigns it on both axes.
            imageView.panBy(-distanceX, -distanceY);

            imageView.center(true, true);

            imageView.center(true, true);
            return true;
        }

        @Override
        public boolean onUp(MotionEvent e) {
            return super.onUp(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A confirmed single tap toggles the gallery and header.
            if (mControlsShow) {
                hideControls();
            } else {
                showControls();
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mPaused) {
                return false;
            }
            ImageViewTouch imageView = getCurrentImageView();
            // A base zoom below 1 means the image was shrunk to fit. Double tap then switches
            // between 1x and 3x at the tap point, with 2x as the switch point.
            if (imageView.mBaseZoom < 1f) {
                if (imageView.getScale() > 2f) {
                    imageView.zoomTo(1f);
                } else {
                    imageView.zoomToPoint(3f, e.getX(), e.getY());
                }
            } else {
                // Otherwise it uses the midpoint of the zoom range as the switch point, e.g. min 1
                // and max 4 give 2.5. Above it, double tap zooms out to the minimum; at or below
                // it, it zooms to the maximum at the tap point.
                float scale = (imageView.mMinZoom + imageView.mMaxZoom) / 2;
                if (imageView.getScale() > scale) {
                    imageView.zoomTo(imageView.mMinZoom);
                } else {
                    imageView.zoomToPoint(imageView.mMaxZoom, e.getX(), e.getY());
                }
            }
            return true;
        }

    }

    @Override
    public String getPageName() {
        return "大图页";
    }
}
