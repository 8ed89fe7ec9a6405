/*
 * Shows a newest-first list of news cards and opens the detail screen when a card's button is
 * tapped. Loading first emits cached items, unless forced, and then items fetched from the service
 * and stored. Every item is added to the adapter's sorted list, which orders and de-duplicates the
 * rows itself. The fragment acts as the callback for every card, and it saves the adapter's items
 * in its state bundle and restores them from it. Stream errors arrive as notifications and go
 * through one error handler, which either leaves the screen on not-found or ends the refresh.
 */
package io.univercity.template.news;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.support.v7.util.SortedList;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.util.SortedListAdapterCallback;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import io.univercity.api.UnivercityApiHelper;
import io.univercity.api.news.NewsItem;
import io.univercity.api.news.NewsItems;
import io.univercity.api.news.NewsService;
import io.univercity.api.persist.Cardable;
import io.univercity.api.persist.exceptions.NetworkException;
import io.univercity.api.persist.exceptions.NotFoundException;
import io.univercity.api.util.Objects;
import io.univercity.template.R;
import io.univercity.template.Refreshable;
import io.univercity.template.RefreshableRecyclerFragment;
import io.univercity.template.UnivercityApplication;

import java.util.ArrayList;

import rx.Notification;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;

import timber.log.Timber;

public class LatestNewsFragment extends RefreshableRecyclerFragment implements Refreshable, ShowNewsCallback {

    private NewsItemAdapter adapter;
    private NewsService service;

    /**
     * Gives the fragment a non-null, empty arguments bundle, so code reading arguments does not
     * have to handle null.
     */
    public static LatestNewsFragment newInstance() {
        LatestNewsFragment result = new LatestNewsFragment();
        result.setArguments(new Bundle());
        return result;
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // The items go into the sorted list, so items that reload later merge with these instead
        // of appearing twice.
        if (savedInstanceState != null) {
            NewsItemAdapter adapter = getAdapter(getActivity());
            if (adapter != null) {
                adapter.restoreInstanceState(savedInstanceState.getParcelable("state_adapter"));
            }
        }
    }

    /**
     * Creates the adapter lazily, and only when a context is given, so before attachment this can
     * return null. Every caller checks for that. The same instance survives view recreation
     * because it is held in a field.
     */
    public NewsItemAdapter getAdapter(Context applicationContext) {
        if (adapter == null && applicationContext != null) {
            adapter = new NewsItemAdapter(this);
        }
        return adapter;
    }

    @Override protected void setupRecyclerView(RecyclerView recyclerView) {
        super.setupRecyclerView(recyclerView);

        // This call always passes a non-null context, so the adapter exists from here on.
        NewsItemAdapter adapter = getAdapter(getActivity().getApplicationContext());
        if (adapter != null) {
            // Rows restored before the view existed are shown on the new list.
            adapter.notifyDataSetChanged();
        }
        recyclerView.setAdapter(adapter);
        // load reads this field, so it relies on the view having been set up first.
        service = UnivercityApplication.service(getActivity()).create(NewsService.class);
    }

    @Override protected void load(boolean force) {
        super.load(force);

        // Forcing replaces the cached source with an empty one, so only fresh server data arrives.
        // Errors from the cache are swallowed, so a cache failure never blocks the network fetch.
        // concat subscribes to the server call only after the cache source completes.
        Observable.concat(
                force ? Observable.<NewsItem>empty() : NewsItem.all().onErrorResumeNext(Observable.<NewsItem>empty()),
                UnivercityApiHelper.store(service.all())
                        .flatMap(new Func1<NewsItems, Observable<NewsItem>>() {
                            @Override public Observable<NewsItem> call(NewsItems newsItems) {
                                return Observable.from(newsItems);
                            }
                        })
        )
                .materialize()
                .filter(new Func1<Notification<NewsItem>, Boolean>() {
                    @Override public Boolean call(Notification<NewsItem> notification) {
                        return notification != null;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<Notification<NewsItem>>bindToLifecycle())
                .subscribe(new Action1<Notification<NewsItem>>() {
                               @Override public void call(Notification<NewsItem> newsItemNotification) {
                                   dematerializeNewsItem(newsItemNotification);
                               }
                           }, new Action1<Throwable>() {
                               @Override public void call(Throwable throwable) {
                                   onError(throwable);
                               }
                           },
                        new Action0() {
                            @Override
                            public void call() {
                                refreshed();
                            }
                        });
    }

    @SuppressWarnings("Convert2MethodRef")
    final void dematerializeNewsItem(Notification<NewsItem> material) {
        // The OnCompleted notification has neither a value nor a throwable, so it is ignored here.
        // The real completion is handled by the subscriber's completion callback.
        if (material.hasValue()) {
            Timber.v("[news] %s", material.toString());
            NewsItemAdapter adapter = getAdapter(getActivity());
            if (adapter != null) {
                // The sorted list picks the position and notifies the adapter itself, so no manual
                // notify call is needed.
                adapter.cardables.add(material.getValue());
            }
        }
        else if (material.hasThrowable()) {
            onError(material.getThrowable());
        }
    }

    protected void onError(Throwable throwable) {
        Timber.e(throwable, "[map] while loading %s", throwable);
        // A not-found error closes the screen and reports it, but only while the fragment is
        // attached. Otherwise getActivity and getView could be null.
        if (throwable instanceof NotFoundException) {
            if (isAdded() && !isDetached()) {
                getActivity().onBackPressed();
                final View view = getView();
                assert view != null;
                Snackbar.make(view, R.string.error_not_found, Snackbar.LENGTH_SHORT).show();
            }
        }
        else {
            if (throwable instanceof NetworkException) {
            }
            // Any other error still ends the refresh so the loading indicator does not hang.
            refreshed();
        }
    }

    @Override protected void refreshed() {
        super.refreshed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // If the activity is already gone, cleanup is skipped, because both the adapter lookup and
        // the watcher need a context.
        Context context = getActivity();
        if (context != null) {
            NewsItemAdapter adapter = getAdapter(context);
            if (adapter != null) {
                adapter.onDestroy();
            }
            // Hands this destroyed fragment to the application's refWatcher.
            UnivercityApplication.refWatcher(context).watch(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        NewsItemAdapter adapter = getAdapter(getActivity());
        if (adapter != null) {
            // Stored under the same key that onViewStateRestored reads back.
            outState.putParcelable("state_adapter", adapter.saveInstanceState());
        }
    }

    @Override
    public void news(String identifier) {
        // Starts the detail activity only while attached, since getActivity would otherwise be
        // null.
        if (isAdded() && !isDetached()) {
            getActivity().startActivity(
                    NewsItemActivity.createIntent(getActivity(), identifier));
        }
    }

    /**
     * Backs the list with a SortedList of cards, so the order and the row notifications come from
     * the list callbacks below. The first position gets a distinct layout and component.
     */
    private static class NewsItemAdapter extends RecyclerView.Adapter<NewsItemAdapter.ViewHolder> {
        private final ShowNewsCallback newsCallback;
        private final SortedList<Cardable> cardables;

        public NewsItemAdapter(ShowNewsCallback newsCallback) {
            this.newsCallback = newsCallback;
            this.cardables = new SortedList<>(Cardable.class,
                    new SortedListAdapterCallback<Cardable>(this) {
                        @Override public int compare(Cardable o1, Cardable o2) {
                            // Nulls sort last. Non-null cards sort by creation time in descending
                            // order. For example, a card created later than another makes
                            // o2.compareTo(o1) negative, so it sorts first and the newest card
                            // lands at position 0.
                            return (o1 == null) ? (o2 == null) ? 0 : 1 : (o2 == null) ? -1 : o2.getCreatedAt().compareTo(o1.getCreatedAt());
                        }

                        @Override public boolean areContentsTheSame(Cardable oldItem, Cardable newItem) {
                            // Both null counts as the same. One null counts as different. For two
                            // cards, differing update times or a dirty flag on either card forces
                            // a rebind of the row.
                            boolean same = true;
                            if (oldItem != null && newItem != null) {
                                if (!Objects.equals(oldItem.getUpdatedAt(), newItem.getUpdatedAt()) ||
                                        oldItem.isDirty() || newItem.isDirty()) {
                                    same = false;
                                }
                            }
                            else if (newItem != oldItem) {
                                same = false;
                            }
                            return same;
                        }

                        @Override public boolean areItemsTheSame(Cardable item1, Cardable item2) {
                            // A card that arrives again with the same identifier, class and
                            // creation time replaces the existing row instead of adding a second
                            // one.
                            return (item1 != null && item2 != null)
                                    && Objects.equals(item1.getIdentifier(), item2.getIdentifier())
                                    && item1.getClass().equals(item2.getClass());
                        }
                    });
        }

        @Override public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every row shares the card layout. Its stub is filled in with the layout for the row
            // type.
            CardView cardView = (CardView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.now_card, parent, false);

            ViewHolder viewHolder = null;
            if (viewType == R.id.view_type_card_news) {
                viewHolder = makeNewsCard(cardView, false);
            } else if (viewType == R.id.view_type_card_news_last) {
                viewHolder = makeNewsCard(cardView, true);
            }
            // Stays null for any view type other than the two news types. getItemViewType only
            // produces those two.
            return viewHolder;
        }

        private ViewHolder makeNewsCard(CardView cardView, boolean lastOrPriority) {
            final ViewStub stub = (ViewStub) cardView.findViewById(R.id.card_stub);
            stub.setLayoutResource(
                    lastOrPriority ?
                            R.layout.now_card_news_item_last : R.layout.now_card_news_item);
            // After inflation, the stub's layout becomes the card's first child, which
            // onBindViewHolder then casts to the matching component.
            stub.inflate();
            return new ViewHolder(cardView);
        }

        @Override public void onBindViewHolder(ViewHolder holder, int position) {
            final int type = getItemViewType(position);
            // The casts rely on the card's first child being the component inflated for this type,
            // and on every card being a NewsItem.
            if (type == R.id.view_type_card_news_last) {
                setNewsItem(
                        (PriorityNewsItemComponent) ((CardView) holder.itemView).getChildAt(0),
                        (NewsItem) getItem(position));
            }
            else if (type == R.id.view_type_card_news) {
                setNewsItem(
                        (NewsItemComponent) ((CardView) holder.itemView).getChildAt(0),
                        (NewsItem) getItem(position));
            }
        }

        private void setNewsItem(PriorityNewsItemComponent itemView, NewsItem item) {
            itemView.takeUpdate(item);
            itemView.setCallback(newsCallback);
        }

        private void setNewsItem(NewsItemComponent itemView, NewsItem item) {
            itemView.takeItem(item);
            itemView.setCallback(newsCallback);
        }

        private Cardable getItem(int position) {
            return cardables.get(position);
        }

        @Override public int getItemCount() {
            return cardables.size();
        }

        @Override public int getItemViewType(int position) {
            int viewType;

            // Only position 0 gets the priority layout. Because of the descending sort, that is
            // the newest item.
            switch (position) {
                case 0:
                    viewType = R.id.view_type_card_news_last;
                    break;
                default:
                    viewType = R.id.view_type_card_news;
                    break;
            }

            return viewType;
        }

        public void restoreInstanceState(Parcelable parcelable) {
            // Expects the Bundle made by saveInstanceState, read under the same key.
            ArrayList<Cardable> pCardables = ((Bundle) parcelable)
                    .getParcelableArrayList("state_cardables");
            if (pCardables != null) {
                cardables.addAll(pCardables);
                Timber.d("[adapter] restoring %s items", pCardables.size());
            }
        }

        public Parcelable saveInstanceState() {
            ArrayList<Cardable> pCardables = new ArrayList<>();
            // Null entries are skipped, so the saved list holds only real cards.
            for (int i = 0, size = cardables.size(); i < size; i++) {
                Cardable item = cardables.get(i);
                if (item != null) {
                    pCardables.add(item);
                }
            }
            Bundle state = new Bundle();
            state.putParcelableArrayList("state_cardables", pCardables);

            return state;
        }

        public void onDestroy() {}

        static class ViewHolder extends RecyclerView.ViewHolder {

            public ViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
}
