/*
 * Shows adapter-supplied item views as a horizontally paged grid inside a single RelativeLayout
 * child, placing each item by its margins. Items fill the grid column by column, rowsPerPage to a
 * column and itemsPerRow columns to a page. Only items whose columns fall within the viewport,
 * widened by a third of its width on each side, exist as children; the rest sit in per-class pools
 * for reuse. setAdapter resets geometry and the item window, and onLayout records the viewport
 * width and posts a forced rebuild. Every scroll change runs updateView, which also takes the
 * current page from the viewport centre and notifies the PageChangeListener, while a touch release
 * snaps the scroll to a page.
 */
package com.belratix.base.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;

import com.belratix.app.controllers.helpers.TutorialParser;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class S8ScrollView extends HorizontalScrollView {

    /**
     * When false, onInterceptTouchEvent never intercepts, so child views keep the touches.
     */
    public boolean scrollingEnabled = true;
    
    /**
     * setAdapter reports the page count when it changes, and updateView reports the current page
     * when it changes.
     */
    public static interface PageChangeListener {
        public void onNumberOfPageChanged(int numberOfPages);
        public void onCurrentPageChanged(int currentPage);
    }

    /**
     * Sizes and paddings are in density-independent units and are multiplied by display density in
     * setAdapter; itemsPerRow is the number of columns per page.
     */
    public static interface Adapter {
        public int rowsPerPage();
        public int itemsPerRow();
        public float getItemWidth();
        public float getItemHeight();
        public float getHorizontalSpacing();
        public float getVerticalSpacing();
        public float getContentPaddingLeft();
        public float getContentPaddingRight();
        public float getContentPaddingTop();
        public float getContentPaddingBottom();
        
        public int getNumberOfItems();
        public void setupView(int position, View view);
        /**
         * The returned class needs a public constructor taking only a Context, because updateView
         * creates instances through it by reflection when its pool for that class is empty.
         */
        public Class<? extends View> getItemViewClass(int position);
    }
    
    // posts view updates after layout
    private static final Handler handler = new Handler();

    protected RelativeLayout contentView = null;
    protected Adapter adapter = null;
    protected PageChangeListener pageChangeListener = null;
    /**
     * Viewport width in pixels, zero until the first layout; contentWidth and contentHeight below
     * are in pixels too.
     */
    protected float scrollWidth = 0.0f;
    protected float contentWidth = 0.0f;
    protected float contentHeight = 0.0f;
    protected int numberOfColumns = 0;
    protected int numberOfPages = 0;
    protected int currentPage = -1;
    protected int initialPage = -1;
    protected int rowsPerPage = 0;
    protected int itemsPerRow = 0;
    protected int numberOfItemsPerPage = 0;
    /**
     * Width kept populated before and after the viewport, a third of the viewport each, set in
     * onLayout.
     */
    protected float bufferPrev = 0.0f;
    protected float bufferNext = 0.0f;
    
    protected float itemWidth = 0.0f;
    protected float itemHeight = 0.0f;
    protected float horizontalSpacing = 0.0f;
    /**
     * Half of horizontalSpacing, used by getColumnAt to split each gap between its two
     * neighbouring columns.
     */
    protected float horizontalSpacingH = 0.0f;
    protected float verticalSpacing = 0.0f;
    
    protected float contentPaddingLeft = 0.0f;
    protected float contentPaddingRight = 0.0f;
    protected float contentPaddingTop = 0.0f;
    protected float contentPaddingBottom = 0.0f;
    
    protected float scale = 0.0f;
    /**
     * Adapter indices of the first and last items held in currentItemViews, or -1 when the window
     * must be built from scratch.
     */
    protected int startPosition  = -1;
    protected int endPosition = -1;
    
    /**
     * Page at ACTION_DOWN, compared on ACTION_UP to tell a fling within one page from a drag
     * across pages.
     */
    protected int touchDownPage = -1;
    
    /**
     * Live item views in ascending adapter index from startPosition to endPosition; an entry is
     * null when its view could not be created.
     */
    protected LinkedList<View> currentItemViews = null;
    /**
     * Idle views pooled by runtime class, so a view is reused only for an item that asks for the
     * same class.
     */
    protected Map<Class<? extends View>, List<View>> recycledItemViews = null;
    
    protected GestureDetector gestureDetector;
    /**
     * Set by the gesture listener and cleared on every ACTION_UP.
     */
    protected boolean flingNext;
    protected boolean flingPrev;

    public S8ScrollView(Context context) {
        super(context);
        initialize();
    }

    public S8ScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }
    
    protected void initialize() {
        // Falls back to 1 so the getters that divide pixel sizes by scale never divide by zero.
        scale = getResources().getDisplayMetrics().density;
        if (scale <= 0) {
            scale = 1;
        }
        
        contentView = new RelativeLayout(getContext());
        addView(contentView);
        
        currentItemViews = new LinkedList<View>();
        recycledItemViews = new HashMap<Class<? extends View>, List<View>>();
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2,
                    float velocityX, float velocityY) {
                // Negative velocity means the finger moved left, which advances to the next page;
                // any other fling goes back.
                if(velocityX < 0) {
                    flingNext = true;
                } else {
                    flingPrev = true;
                }
                return super.onFling(e1, e2, velocityX, velocityY);
            }
        });
        flingNext = false;
        flingPrev = false;
    }
    
    public ViewGroup getContentView() {
        return contentView;
    }
    
    public int getScrollWidth() {
        return (int)(scrollWidth / scale);
    }
    
    public int getContentWidth() {
        return (int)(contentWidth / scale);
    }
    
    public int getContentHeight() {
        return (int)(contentHeight / scale);
    }
    
    public int getNumberOfPages() {
        return numberOfPages;
    }
    
    public int getCurrentPage() {
        return currentPage;
    }
    
    public int getNumberOfItemsPerPage() {
        return numberOfItemsPerPage;
    }
    
    protected float getPosition(int page) {
        // Scroll offset where a page starts, a page being itemsPerRow columns of item plus gap;
        // with 3 columns of width 100 and gap 20, page 2 starts at 720. Content padding is not
        // included.
        return page == 0 ? 0 : itemsPerRow * page * (itemWidth + horizontalSpacing);
    }

    /**
     * Returns the last page whose start is at or before the position: with starts 0, 360 and 720,
     * position 500 gives 1, and any position past the last start gives the last page.
     */
    protected int getPage(float position) {
        if (position <= 0)
            return 0;
        else {
            int page = 0;
            for (; page < numberOfPages; page++) {
                if (getPosition(page) > position)
                    break;
            }
            return page-1;
        }
    }
    
    public void scrollToPrevPage(boolean animated) {
        if (this.currentPage > 0)
        scrollToPage(currentPage - 1, animated);
    }

    public void scrollToNextPage(boolean animated) {
        if (this.currentPage < this.numberOfPages - 1)
        scrollToPage(currentPage + 1, animated);
    }

    public void scrollToPage(int page, boolean animated) {
        // Out-of-range pages are ignored, which also covers calls made while there are no pages.
        if (page < 0 || page >= this.numberOfPages) {
            return;
        }
        
        if (animated) {
            smoothScrollTo((int) this.getPosition(page), 0);
        } else {
            this.scrollTo((int) this.getPosition(page), 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While TutorialParser reports a tutorial in progress, touches are dropped before any
        // scrolling.
        if(TutorialParser.getInstance().isUserInTutorial())
            return false;
        super.onTouchEvent(ev);
        
        gestureDetector.onTouchEvent(ev);
        // On release the view snaps: if the page is unchanged since ACTION_DOWN, a fling moves one
        // page in its direction and otherwise the current page is restored; after a drag that
        // changed the page, it settles on the page now under the viewport centre.
        if(ev.getAction() == MotionEvent.ACTION_UP) {
            if(touchDownPage == currentPage) {
                if(flingNext) {
                    scrollToNextPage(true);
                } else if(flingPrev) {
                    scrollToPrevPage(true);
                } else {
                    scrollToPage(this.currentPage, true);
                }
            } else {
                scrollToPage(this.currentPage, true);
            }
            flingNext = false;
            flingPrev = false;
        }
        
        return false;
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        gestureDetector.onTouchEvent(ev);
        if(ev.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownPage = this.currentPage;
        }
        return scrollingEnabled ? super.onInterceptTouchEvent(ev) : false;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Every scroll change, including those from scrollTo and smoothScrollTo, refreshes the
        // item window and the current page.
        updateView(l, false);
    }
    
    public void setPageChangeListener(PageChangeListener pageChangeListener) {
        this.pageChangeListener = pageChangeListener;
    }

    protected void recycleView(View view) {
        if(view == null)
            return;
        Class<? extends View> viewCls = view.getClass();
        List<View> viewList = recycledItemViews.get(viewCls);
        if(viewList == null) {
            viewList = new LinkedList<View>();
            recycledItemViews.put(viewCls, viewList);
        }
        // Null views are ignored above, so empty slots are never pooled.
        viewList.add(view);
    }
    
    protected View retrieveRecycledViews(Class<? extends View> viewCls) {
        if(viewCls == null)
            return null;
        List<View> viewList = recycledItemViews.get(viewCls);
        if(viewList == null || viewList.size() == 0) {
            return null;
        } else {
            // Pooled views are handed out oldest first.
            return viewList.remove(0);
        }
    }

    public void setAdapter(Adapter adapter, int initialPage, int animationId) {
        // An id of 0 skips the animation; otherwise it runs on the content view with its duration
        // forced to 250 ms.
        if (animationId != 0) {
            Animation animation = AnimationUtils.loadAnimation(getContext(),animationId);
            animation.setDuration(250);
            contentView.startAnimation(animation);
        }
        
        this.adapter = adapter;
        startPosition = -1;
        endPosition = -1;
        
        // All current views go to the pools before the content is cleared, so the new adapter can
        // reuse any whose class it asks for.
        for(View view : currentItemViews) {
            recycleView(view);
        }
        currentItemViews.clear();
        contentView.removeAllViews();
        int orignalNumOfPages = numberOfPages;

        if (this.adapter != null) {
            this.itemWidth = adapter.getItemWidth() * this.scale;
            this.itemHeight = adapter.getItemHeight() * this.scale;
            this.horizontalSpacing = adapter.getHorizontalSpacing() * this.scale;
            this.horizontalSpacingH = this.horizontalSpacing / 2;
            this.verticalSpacing = adapter.getVerticalSpacing() * this.scale;
            this.contentPaddingLeft = adapter.getContentPaddingLeft() * this.scale;
            this.contentPaddingRight = adapter.getContentPaddingRight() * this.scale;
            this.contentPaddingTop = adapter.getContentPaddingTop() * this.scale;
            this.contentPaddingBottom = adapter.getContentPaddingBottom() * this.scale;

            this.rowsPerPage = adapter.rowsPerPage();
            // Non-positive counts fall back to one row and three columns, keeping the divisions
            // below nonzero.
            if(this.rowsPerPage <= 0) this.rowsPerPage = 1;
            this.itemsPerRow = adapter.itemsPerRow();
            if(this.itemsPerRow <= 0) this.itemsPerRow = 3;
            this.numberOfItemsPerPage = rowsPerPage * itemsPerRow;
            this.numberOfColumns = (int) Math.ceil((float) adapter.getNumberOfItems() / rowsPerPage);
            // Pages round up: 10 items at 2 rows by 3 columns fill 6 per page, so 2 pages.
            this.numberOfPages = (int) Math.ceil((float) adapter.getNumberOfItems() / numberOfItemsPerPage);
            // The last page counts as full even when partly empty; 2 pages of 3 columns at width
            // 100 and gap 20 give 720 - 20 = 700 plus both paddings.
            this.contentWidth = numberOfPages * itemsPerRow * (itemWidth + horizontalSpacing) - horizontalSpacing + contentPaddingLeft + contentPaddingRight;
            this.contentHeight = rowsPerPage * itemHeight + (rowsPerPage - 1) * verticalSpacing + contentPaddingTop + contentPaddingBottom;
            
            contentView.setMinimumWidth((int) contentWidth);
            contentView.setMinimumHeight((int) contentHeight);
        } else {
            this.itemWidth = 0.0f;
            this.itemHeight = 0.0f;
            this.horizontalSpacing = 0.0f;
            this.horizontalSpacingH = 0.0f;
            this.verticalSpacing = 0.0f;

            this.rowsPerPage = 0;
            this.itemsPerRow = 0;
            this.numberOfColumns = 0;
            this.numberOfPages = 0;
            this.numberOfItemsPerPage = 0;
            this.contentWidth = 0.0f;
            this.contentHeight = 0.0f;

            contentView.setMinimumWidth(0);
            contentView.setMinimumHeight(0);
        }

        // Reset so the next updateView reports its page through onCurrentPageChanged even if it
        // equals the old one.
        currentPage = -1;
        if (orignalNumOfPages != numberOfPages && pageChangeListener != null) {
            pageChangeListener.onNumberOfPageChanged(numberOfPages);
        }
        
        this.initialPage = initialPage;
        // Scrolling back to 0 reaches updateView through onScrollChanged; when already at 0 there
        // is no scroll change, so updateView is called directly.
        if (getScrollX() != 0) {
            scrollToPage(0, false);
        }
        else {
            updateView(0, false);
        }
        
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int rWidth = getWidth();
        // Buffers and the forced rebuild change only when the width changes. The rebuild is posted
        // so it runs after this layout pass, at the offset the view is scrolled to.
        if (this.scrollWidth != rWidth) {
            this.scrollWidth = rWidth;
            this.bufferPrev = rWidth / 3.0f;
            this.bufferNext = rWidth / 3.0f;
            
            handler.post(new Runnable() {
                public void run() {
                    updateView(getScrollX(), true);
                }
            });
        }
        
        // Reposted on every layout until the posted runnable has scrolled and reset initialPage to
        // -1.
        if (this.initialPage >= 0) {
            handler.post(new Runnable() {
                public void run() {
                    scrollToPage(initialPage, false);
                    initialPage = -1;
                }
            });
        }

    }
    
    protected int getColumnAt(int x) {
        // Shifting by half a gap gives each column the half gaps on both sides: with padding 0,
        // width 100 and gap 20, offsets 110 to 229 map to column 1. Negative results clamp to
        // column 0.
        int c = (int) (x - this.contentPaddingLeft + horizontalSpacingH);
        
        return c < 0 ? 0 : (int) (c / (itemWidth + horizontalSpacing));
    }
    
    protected void updateView(int x, boolean isForced) {
        // With no items nothing is built or reported, so getPage never runs with zero pages.
        if (this.adapter == null || adapter.getNumberOfItems() == 0)
            return;
        
        int originalPage = this.currentPage;
        this.currentPage = this.getPage(x + this.scrollWidth/2);
        if (originalPage != this.currentPage && pageChangeListener != null) {
            pageChangeListener.onCurrentPageChanged(this.currentPage);
        }

        
        // Item p sits in column p / rowsPerPage, row p % rowsPerPage. With 2 rows, width 100, gap
        // 20, a 360 pixel viewport and 120 pixel buffers at offset 0, columns 0 to 4 are covered,
        // giving items 0 to 9 before clamping to the last item.
        int startColumn = getColumnAt(x - (int) bufferPrev);
        int newStartPosition = startColumn * rowsPerPage;
        if (newStartPosition < 0)
            newStartPosition = 0;
        int endColumn = getColumnAt((int) (scrollWidth + bufferNext) + x);
        int newEndPosition = (endColumn + 1) * rowsPerPage - 1;
        if (newEndPosition >= adapter.getNumberOfItems()) {
            newEndPosition = adapter.getNumberOfItems()-1;
        }

        // The window is rebuilt only when its first index moves or a rebuild is forced.
        if (newStartPosition != startPosition || isForced) {
            if (isForced) {
                // A forced rebuild empties the window and then takes the from-scratch branch.
                while(!currentItemViews.isEmpty()) {
                    recycleView(currentItemViews.remove(0));
                }
                startPosition = -1;
                endPosition = -1;
            }
            try {
                if (this.startPosition < 0) {
                    // setup all the new views.
                    for (int p=newStartPosition; p<=newEndPosition; p++) {
                        Class<? extends View> viewCls = adapter.getItemViewClass(p);
                        View view = retrieveRecycledViews(viewCls);
                        if(view == null) {
                            try {
                                Constructor<? extends View> cons = viewCls.getConstructor(new Class<?>[] { Context.class });
                                // If the constructor cannot be found or fails, the view stays
                                // null; it is still stored, and the placement loop leaves its grid
                                // slot empty.
                                view = cons.newInstance(getContext());
                            } catch (Exception e) {
                            }
                        }
                        adapter.setupView(p, view);
                        currentItemViews.addLast(view);
                    }
                } else if (newStartPosition > this.startPosition) {
                    // remove and recycle the old views based on forward direction
                    for (int p=this.startPosition; p<=newStartPosition-1 && !currentItemViews.isEmpty(); p++) {
                        recycleView(currentItemViews.removeFirst());
                    }
                    
                    for (int p=Math.max(this.endPosition+1, newStartPosition); p<=newEndPosition; p++) {
                        Class<? extends View> viewCls = adapter.getItemViewClass(p);
                        View view = retrieveRecycledViews(viewCls);
                        if(view == null) {
                            try {
                                Constructor<? extends View> cons = viewCls.getConstructor(new Class<?>[] { Context.class });
                                view = cons.newInstance(getContext());
                            } catch (Exception e) {
                            }
                        }
                        adapter.setupView(p, view);
                        currentItemViews.addLast(view);
                    }
                } else {
                    // remove and recycle the old views based on backward direction
                    for (int p=this.endPosition; p>=newEndPosition+1 && !currentItemViews.isEmpty(); p--) {
                        recycleView(currentItemViews.removeLast());
                    }
                    for (int p=Math.min(this.startPosition-1, newEndPosition); p>=newStartPosition; p--) {
                        Class<? extends View> viewCls = adapter.getItemViewClass(p);
                        View view = retrieveRecycledViews(viewCls);
                        if(view == null) {
                            try {
                                Constructor<? extends View> cons = viewCls.getConstructor(new Class<?>[] { Context.class });
                                view = cons.newInstance(getContext());
                            } catch (Exception e) {
                                Log.e("Storm8", "create market item view error", e);
                            }
                        }
                        adapter.setupView(p, view);
                        currentItemViews.addFirst(view);
                    }
                }
                
                // relocate the related views
                contentView.removeAllViews();
                int r = 0, c = startColumn;
                for (View view : currentItemViews) {
                    if (view == null) {
                        // The item keeps its grid slot, left empty.
                        r++; r%= rowsPerPage;
                        if(r == 0) c++;
                        continue;
                    }
                    
                    RelativeLayout.LayoutParams lp;
                    if(view.getLayoutParams() != null) {
                        // Copying the view's own params keeps its width and height; only the
                        // margins are overwritten.
                        lp = new RelativeLayout.LayoutParams(view.getLayoutParams());
                    } else {
                        lp = new RelativeLayout.LayoutParams((int)itemWidth, (int)itemHeight);
                    }
                    // Column 3 with padding 10, width 100 and gap 20 gets a left margin of 10 + 3
                    // * 120 = 370.
                    lp.leftMargin = (int) (contentPaddingLeft + c * (itemWidth + horizontalSpacing));
                    lp.topMargin = (int)(contentPaddingTop + r * (itemHeight + verticalSpacing));
                    view.setLayoutParams(lp);
                    contentView.addView(view);

                    // incrementally update the grid
                    r++; r%= rowsPerPage;
                    if(r == 0) c++;
                }
            } catch (Exception e) {
            }

            // Stored last because the branches above compare the new bounds with the previous
            // ones.
            this.startPosition = newStartPosition;
            this.endPosition = newEndPosition;
        }
    }
    
    public List<View> getItemViews(){
        // Returns the list itself, so changes made through it alter the live window.
        return currentItemViews;
    }
}
