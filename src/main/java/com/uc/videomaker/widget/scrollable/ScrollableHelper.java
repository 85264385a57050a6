/*
 * Answers two questions for ScrollableLayout about whichever view the current ViewProvider
 * supplies: is it scrolled to its top, and how should it be flung. The provider is asked on every
 * call, so swapping it redirects later checks at once. Each view type has its own rule, and a
 * missing provider or view counts as at the top.
 */
package com.uc.videomaker.widget.scrollable;

import android.annotation.SuppressLint;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ScrollView;

@SuppressWarnings("unused")
public class ScrollableHelper {

  private ViewProvider provider;

  public void setCurrentScrollableContainer(ViewProvider provider) {
    this.provider = provider;
  }

  private View getScrollableView() {
    if (provider == null) {
      return null;
    }
    return provider.getView();
  }

  /**
   * @return if scrollable view is scrolled to top.
   */
  public boolean isScrollableAtTop() {
    View scrollableView = getScrollableView();
    if (scrollableView == null) {
      return true;
    }

    // AdapterView is tested first, so a list never reaches the later checks; any type other than
    // these four throws.
    if (scrollableView instanceof AdapterView) {
      return isAdapterViewAtTop((AdapterView<?>) scrollableView);
    }
    if (scrollableView instanceof ScrollView) {
      return isScrollViewAtTop((ScrollView) scrollableView);
    }
    if (scrollableView instanceof RecyclerView) {
      return isRecyclerViewAtTop((RecyclerView) scrollableView);
    }
    if (scrollableView instanceof WebView) {
      return isWebViewAtTop((WebView) scrollableView);
    }
    throw new IllegalStateException("scrollableView must be a instance of " +
            "AdapterView|ScrollView|RecyclerView");
  }

  private static boolean isRecyclerViewAtTop(RecyclerView recyclerView) {
    if (recyclerView != null) {
      // An empty RecyclerView, or one that cannot scroll further up (direction -1), counts as at
      // top.
      return !(recyclerView.getChildCount() > 0
              && recyclerView.canScrollVertically(-1));
    }
    return false;
  }

  private static boolean isAdapterViewAtTop(AdapterView<?> adapterView) {
    if (adapterView != null) {
      int position = adapterView.getFirstVisiblePosition();
      View view = adapterView.getChildAt(0);
      // With no child the list counts as at top; otherwise the first item must be position 0 with
      // its top edge exactly at 0, so a first item scrolled up by one pixel fails.
      return null == view || (position == 0 && view.getTop() == 0);
    }
    return false;
  }

  private static boolean isScrollViewAtTop(ScrollView scrollView) {
    if (scrollView != null) {
      return scrollView.getScrollY() <= 0;
    }
    return false;
  }

  private static boolean isWebViewAtTop(WebView webView) {
    if (webView != null) {
      return webView.getScrollY() <= 0;
    }
    return false;
  }

  /**
   * Passes a fling to the scrollable view: list views take a distance over a duration in
   * milliseconds, the other types take only the vertical velocity. A null or unsupported view is
   * left alone.
   */
  @SuppressLint("NewApi")
  public void flingScrollableView(int velocity, int distance, int duration) {
    View scrollableView = getScrollableView();
    if (scrollableView instanceof AbsListView) {
      ((AbsListView) scrollableView).smoothScrollBy(distance, duration);
    } else if (scrollableView instanceof ScrollView) {
      ((ScrollView) scrollableView).fling(velocity);
    } else if (scrollableView instanceof RecyclerView) {
      ((RecyclerView) scrollableView).fling(0, velocity);
    } else if (scrollableView instanceof WebView) {
      ((WebView) scrollableView).flingScroll(0, velocity);
    }
  }

  /**
   * Provider of the ScrollableView to {@link ScrollableLayout}, returns the view that can be scrolled.
   */
  public interface ViewProvider {
    View getView();
  }
}
