package io.univercity.template;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.trello.rxlifecycle.components.support.RxFragment;

/**
 * <p>
 * A simple, refreshable {@link RecyclerView} fragment.
 */

public class RefreshableRecyclerFragment extends RxFragment implements Refreshable {

  /**
   * TimeInterpolator used when showing the load indicator
   */
  private static final TimeInterpolator SHOW_INTERPOLATOR = new DecelerateInterpolator();
  /**
   * TimeInterpolator used when hiding the load indicator
   */
  private static final TimeInterpolator HIDE_INTERPOLATOR = new AccelerateInterpolator();

  /**
   * ProgressBar displayed during the loading process
   */
  private ProgressBar progressBar;

  /**
   * Whether or not this fragment is refreshing
   */
  private boolean isRefreshing;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without this, onCreateOptionsMenu is never called and the refresh action is missing.
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // The layout must provide android.R.id.progress and android.R.id.list.
    View view = inflater.inflate(R.layout.now_cards_recycler, container, false);
    progressBar = ButterKnife.findById(view, android.R.id.progress);

    RecyclerView recyclerView = ButterKnife.findById(view, android.R.id.list);
    setupRecyclerView(recyclerView);
    // With clipping off, items scroll through the bottom padding instead of being cut off at its
    // edge.
    recyclerView.setClipToPadding(false);
    recyclerView.setPadding(0, 0, 0, (int) TypedValue
        .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics()));
    return view;
  }

  /**
   * <p>
   * Setup your {@link RecyclerView} here. Will set a vertical {@link android.support.v7.widget.LinearLayoutManager} as
   * the layout manager, if you want a different manager, override {@link #getLayoutManager(Context)}
   * </p>
   *
   * @param recyclerView
   *     the {@link RecyclerView} to be setup
   */
  protected void setupRecyclerView(RecyclerView recyclerView) {
    recyclerView.setLayoutManager(getLayoutManager(recyclerView.getContext()));
  }

  /**
   * Override this to provide a different layout manager
   *
   * @param context
   *     required context to create new {@link android.support.v7.widget.LinearLayoutManager}s
   * @return the layout manager you want to use in your {@link RecyclerView}
   * @see #setupRecyclerView(RecyclerView)
   */
  protected RecyclerView.LayoutManager getLayoutManager(Context context) {
    return new LinearLayoutManager(context);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Only a fresh creation loads automatically, and it allows cached data (forceLoad false). A
    // restored fragment does not load here.
    if (savedInstanceState == null) { // if we don't have any state
      conditionalLoad(false); // then load without forcing
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_refresh, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      case R.id.action_refresh:
        // The menu action forces a load, bypassing any cache.
        refresh();
        handled = true;
        break;
      default:
        handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @Override
  public void refresh() {
    conditionalLoad(true);
  }

  /**
   * Marks the fragment as refreshing and triggers the loading process
   *
   * @param forceLoad
   *     specifies whether or not you want to force a load
   */
  protected void conditionalLoad(boolean forceLoad) {
    isRefreshing = true;
    load(forceLoad);
  }

  /**
   * Trigger loading of data. By default the progress bar is displayed
   * @param forceLoad if true, you should not attempt a load from a cache
   */
  protected void load(boolean forceLoad) {
    // Overrides should call super to show the indicator, then call refreshed() once data arrives
    // to hide it.
    showProgressBar();
  }

  /**
   * The fragment has been refreshed - hides the progress bar
   */
  protected void refreshed() {
    hideProgressBar();
  }

  private void showProgressBar() {
    // Made visible first, since an earlier hide may have left it GONE.
    progressBar.setVisibility(View.VISIBLE);
    // Stops a hide that is still running, so the show starts from the current scale and alpha.
    progressBar.animate().cancel();
    // The animator keeps its listener, so the hide's listener is dropped before it can end the show.
    progressBar.animate().scaleX(1f).scaleY(1f).alpha(1f).setInterpolator(SHOW_INTERPOLATOR)
        .setDuration(300).setListener(null);
  }

  private void hideProgressBar() {
    progressBar.animate().cancel();
    // Shrinks to 10% and fades out over 300 ms, accelerating. Show reverses this to full size,
    // decelerating.
    progressBar.animate().scaleX(.1f).scaleY(.1f).alpha(0f).setInterpolator(HIDE_INTERPOLATOR)
        .setDuration(300).setListener(new Animator.AnimatorListener() {
      // A cancelled animation still reports onAnimationEnd. This flag keeps that end from setting
      // the view GONE.
      boolean isCancelled;

      @Override
      public void onAnimationStart(Animator animation) {
        // Reset on each start so the flag reflects only the current run.
        isCancelled = false;
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        if (!isCancelled) {
          progressBar.setVisibility(View.GONE);
        }
      }

      @Override
      public void onAnimationCancel(Animator animation) {
        isCancelled = true;
      }

      @Override
      public void onAnimationRepeat(Animator animation) {
      }
    });
  }

}
