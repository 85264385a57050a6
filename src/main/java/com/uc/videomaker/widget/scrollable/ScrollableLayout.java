/*
 * Makes a vertical LinearLayout whose first child, the header, scrolls away before the inner
 * scrollable view takes over. onMeasure sets maxY to the header height minus offset and makes the
 * layout that much taller, so scrolling from minY (0) to maxY hides the header while the rest
 * still fills the view. dispatchTouchEvent turns drags into clamped scrollBy calls and releases
 * into Scroller flings. computeScroll advances a fling and, once the header is hidden, hands what
 * is left to the view from ScrollableHelper.
 */
package com.uc.videomaker.widget.scrollable;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build.VERSION_CODES;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Vertical layout whose first child acts as a header that scrolls away
 * before the scrollable content below it takes over the scrolling.
 */
public class ScrollableLayout extends LinearLayout {

  /**
   * Passed as defStyleAttr by the two-argument constructor.
   */
  private static final int INVALID_VALUE = -1;

  private ViewPager viewPager;
  private ScrollableHelper helper;
  private OnScrollListener onScrollListener;
  private VelocityTracker velocityTracker;
  private Scroller scroller;
  /**
   * The max height of container for scrolling.
   */
  private int maxY = 0;

  /**
   * The min height of container for scrolling.
   */
  private int minY = 0;
  /**
   * Last clamped vertical scroll, set only in scrollTo; it equals maxY when the header is fully
   * hidden.
   */
  private int currentY;
  /**
   * Scroller y at the previous computeScroll frame, used to turn downward fling positions into
   * per-frame steps.
   */
  private int lastFlingY;
  /**
   * Header pixels that stay visible when collapsed, since onMeasure subtracts this from maxY.
   */
  private int offset = 0;
  private int childHeight;
  /**
   * The down point drives the slop and direction tests; lastTouchY gives the step between moves.
   */
  private float downX, downY, lastTouchY;
  private boolean ignoreTouch;
  /**
   * Flag indicates whether the last touch down landed within the header.
   */
  private boolean topReached;
  /**
   * The height of a expanded area of {@link ScrollableLayout} in {@link MotionEvent#ACTION_DOWN}.
   */
  private int clickHeadExpand;
  /**
   * The flag if is in click expanded area.
   */
  private boolean inClickExpandRange;
  private ScrollDirection scrollDirection;
  /**
   * Chosen once per gesture after the slop is passed; a horizontal choice stops this layout from
   * scrolling for the rest of the gesture.
   */
  private boolean verticalScroll;
  private boolean directionUndecided;
  private View scrollableChild;
  /**
   * Scaled from ViewConfiguration in the constructor; the velocities are in pixels per second.
   */
  private final int touchSlop, minFlingVelocity, maxFlingVelocity;

  public ScrollableLayout(Context context) {
    this(context, null);
  }

  public ScrollableLayout(Context context, AttributeSet attrs) {
    this(context, attrs, INVALID_VALUE);
  }

  @TargetApi(VERSION_CODES.HONEYCOMB)
  public ScrollableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    setOrientation(LinearLayout.VERTICAL);
    ViewConfiguration configuration = ViewConfiguration.get(context);
    touchSlop = configuration.getScaledTouchSlop();
    minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    initViews(context);
  }

  public void setOnScrollListener(OnScrollListener onScrollListener) {
    this.onScrollListener = onScrollListener;
  }

  public ScrollableHelper getHelper() {
    return helper;
  }

  /**
   * @return true if scroll to bottom.
   */
  public boolean isAtBottom() {
    return currentY == maxY;
  }

  /**
   * Set the height of a expanded area of {@link ScrollableLayout}.
   *
   * @param clickHeadExpand the height of a expanded area.
   */
  public void setClickHeadExpand(int clickHeadExpand) {
    this.clickHeadExpand = clickHeadExpand;
  }

  public void setOffset(int offset) {
    this.offset = offset;
  }

  public int getCurY() {
    return currentY;
  }

  public int getMaxY() {
    return maxY;
  }

  /**
   * Returns true for every event except in the release path below, while still passing each event
   * to the children. deltaX and deltaY are distances from the down point, and deltaY_ is the step
   * since the previous move.
   */
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    float eventX = ev.getX();
    float eventY = ev.getY();
    int deltaX = (int) Math.abs(eventX - downX);
    int deltaY = (int) Math.abs(eventY - downY);
    switch (ev.getAction()) {
      case MotionEvent.ACTION_DOWN:
        ignoreTouch = false;
        directionUndecided = true;
        verticalScroll = true;
        downX = eventX;
        downY = eventY;
        lastTouchY = eventY;
        // The touch is moved into content coordinates by adding the current scroll before the
        // header test: with header 300, scrollY 100 and touch y 150, the sum 250 lies inside the
        // header.
        updateTopState((int) eventY, childHeight, getScrollY());
        updateClickExpandState((int) eventY, childHeight, getScrollY());
        resetVelocityTracker();
        velocityTracker.addMovement(ev);
        // A new touch stops any running fling so the finger takes over.
        scroller.forceFinished(true);
        break;
      case MotionEvent.ACTION_MOVE:
        if (ignoreTouch) {
          break;
        }
        ensureVelocityTracker();
        velocityTracker.addMovement(ev);
        // Positive when the finger moves up, which scrolls the content up.
        float deltaY_ = lastTouchY - eventY;
        if (directionUndecided) {
          if (deltaX > touchSlop && deltaX > deltaY) {
            directionUndecided = false;
            verticalScroll = false; //horizontally
          } else if (deltaY > touchSlop && deltaY > deltaX) {
            directionUndecided = false;
            verticalScroll = true;
          }
        }

        if (verticalScroll
                && deltaY > touchSlop
                && deltaY > deltaX
                && (!isAtBottom() || helper.isScrollableAtTop() || inClickExpandRange)) {

          /*
           * Scroll the layout itself unless it is fully collapsed while the inner
           * scrollable view is not at its top and the touch began outside the
           * expanded click area.
           */
          if (viewPager != null) {
            viewPager.requestDisallowInterceptTouchEvent(true);
          }
          // Adds 0.5 before truncating, so a step of 20.6 becomes 21; scrollBy then clamps it.
          scrollBy(0, (int) (deltaY_ + 0.5));
        }
        lastTouchY = eventY;
        // Once a single step passes the slop, ancestors are told not to intercept the rest of the
        // gesture.
        if (Math.abs(deltaY_) > touchSlop) {
          requestDisallowInterceptTouchEvent(true);
        }
        break;
      case MotionEvent.ACTION_UP:
        if (verticalScroll && deltaY > deltaX && deltaY > touchSlop) {
          boolean consumed = false;
          velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
          // Negated so that a positive value means the finger moved up, toward collapsing the
          // header.
          float velocityY = -velocityTracker.getYVelocity();
          // fling
          if (Math.abs(velocityY) > minFlingVelocity) {
            scrollDirection = velocityY > 0 ? ScrollDirection.UP : ScrollDirection.DOWN;
            // Already at the edge in the fling direction: nothing to fling.
            if ((scrollDirection == ScrollDirection.UP && isAtBottom())
                || (!isAtBottom()
                && getScrollY() == 0
                && scrollDirection == ScrollDirection.DOWN)) {
              consumed = true;
            } else {
              // The bounds are effectively unlimited because scrollTo clamps every frame;
              // computeScroll does the actual moving.
              scroller.fling(
                      0, getScrollY(), 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE,
                      Integer.MAX_VALUE);
              scroller.computeScrollOffset();
              lastFlingY = getScrollY();
              invalidate();
            }
          }
          // When a drag ends on the header or while the header still shows, children get
          // ACTION_CANCEL instead of ACTION_UP, so the drag is not taken as a click; the original
          // action is put back afterwards.
          if (!consumed && (topReached || !isAtBottom())) {
            int action = ev.getAction();
            ev.setAction(MotionEvent.ACTION_CANCEL);
            boolean dd = super.dispatchTouchEvent(ev);
            ev.setAction(action);
            return dd;
          }
          break;
        }
    }
    // All other events, including releases that were not drags, reach the children as they are.
    super.dispatchTouchEvent(ev);
    return true;
  }

  /**
   * Runs each frame while the Scroller is active, driven by invalidate and postInvalidate.
   */
  @Override
  public void computeScroll() {
    super.computeScroll();
    if (scroller.computeScrollOffset()) {
      int currentY = scroller.getCurrY();
      int velocity;
      if (scrollDirection == ScrollDirection.UP) {
        // Header already hidden: the rest of the fling goes to the inner view. For example, final
        // y 900 at current 600 hands over 300 px, and a 1000 ms fling after 400 ms leaves 600 ms.
        if (isAtBottom()) {
          velocity = scroller.getFinalY() - currentY;
          int duration = difference(scroller.getDuration(), scroller.timePassed());
          final int v = scroller != null ? (int) scroller.getCurrVelocity() : 0;
          helper.flingScrollableView(
                  v,
                  velocity,
                  duration
          );
          scroller.forceFinished(true);
          return;
        }
        scrollTo(0, currentY);
      } else {
        // A downward fling moves the layout only while the inner view is at its top or the touch
        // began in the expanded click area. Each step is the change since the last frame, and the
        // fling stops once the header is fully shown at minY.
        if (helper.isScrollableAtTop() || inClickExpandRange) {
          velocity = currentY - lastFlingY;
          scrollTo(0, getScrollY() + velocity);
          if (this.currentY <= minY) {
            scroller.forceFinished(true);
            return;
          }
        }
      }
      // Asks for another frame and records this position for the next step.
      postInvalidate();
      lastFlingY = currentY;
    }
  }

  /**
   * Clamps the target to the minY..maxY range: with scrollY 280, y 50 and maxY 300, the layout
   * moves only 20.
   */
  @Override
  public void scrollBy(int x, int y) {
    int scrollY = getScrollY();
    int unConsumed = y + scrollY;
    int to = unConsumed;

    if (unConsumed >= maxY) {
      to = maxY;
    } else if (unConsumed <= minY) {
      to = minY;
    }
    super.scrollBy(x, to - scrollY);
  }

  @Override
  public void scrollTo(int x, int y) {
    if (y >= maxY) {
      y = maxY;
    } else if (y <= minY) {
      y = minY;
    }
    currentY = y;
    if (onScrollListener != null) {
      onScrollListener.onScroll(y, maxY);
    }
    super.scrollTo(x, y);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    // A height spec of 0 is UNSPECIFIED, so the header is measured at its natural height; that
    // height becomes childHeight and, less offset, maxY.
    scrollableChild = getChildAt(0);
    measureChildWithMargins(
            scrollableChild,
            widthMeasureSpec,
            0, 0, 0
    );

    maxY = scrollableChild.getMeasuredHeight();
    childHeight = scrollableChild.getMeasuredHeight();
    maxY -= offset;

    // The layout is made maxY taller than the parent's size: a parent of 1000 and a maxY of 300
    // give 1300, so after scrolling 300 the content below the header still fills 1000.
    super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(
                    MeasureSpec.getSize(heightMeasureSpec) + maxY,
                    MeasureSpec.EXACTLY
            ) /* Change the height */
    );
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    if (scrollableChild != null) {
      // A clickable View returns true from onTouchEvent, so the header claims touches that land on
      // it.
      if (!scrollableChild.isClickable()) {
        scrollableChild.setClickable(true);
      }
    }
    // The search runs only when bounds change, and findViewPager returns at once after one has
    // been found.
    if (changed) {
      findViewPager();
    }
  }

  private void initViews(Context context) {
    this.setOrientation(LinearLayout.VERTICAL);
    helper = new ScrollableHelper();
    scroller = new Scroller(context);
  }

  private void resetVelocityTracker() {
    if (velocityTracker == null) {
      velocityTracker = VelocityTracker.obtain();
    } else {
      velocityTracker.clear();
    }
  }

  private void ensureVelocityTracker() {
    if (velocityTracker == null) {
      velocityTracker = VelocityTracker.obtain();
    }
  }

  private void updateTopState(int y, int headHeight, int currentScrollY) {
    topReached = (y + currentScrollY) <= headHeight;
  }

  private void updateClickExpandState(int y, int headHeight, int currentScrollY) {
    if (clickHeadExpand <= 0) {
      inClickExpandRange = false;
      return;
    }
    // With header 300 and expand 50, content y values up to 350 count as inside.
    inClickExpandRange = (y + currentScrollY) <= (headHeight + clickHeadExpand);
  }

  /**
   * Searches breadth-first through this layout and all its descendants; the first ViewPager found
   * is kept and never replaced.
   */
  private void findViewPager() {
    if (this.viewPager != null) return;
    Queue<View> childList = new LinkedList<>();
    childList.add(this);
    while (!childList.isEmpty()) {
      View child = childList.poll();
      if (child instanceof ViewPager) {
        this.viewPager = (ViewPager) child;
        break;
      }
      if (!(child instanceof ViewGroup)) continue;
      ViewGroup group = (ViewGroup) child;
      for (int i = 0, count = group.getChildCount(); i < count; i++)
        childList.add(group.getChildAt(i));
    }
  }

  /**
   * Returns x minus v; used for the time left in a fling.
   */
  private int difference(int x, int v) {
    return x - v;
  }

  enum ScrollDirection {
    UP, DOWN,
  }

  public interface OnScrollListener {
    /**
     * On scroll listener for ScrollableLayout.
     *
     * @param currentY current y position.
     * @param maxY     max scrollable y position.
     */
    void onScroll(int currentY, int maxY);
  }
}
