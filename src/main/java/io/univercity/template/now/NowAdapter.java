/*
 * Feeds the now screen's RecyclerView from a SortedList of cards, whose order and change
 * notifications come from CardableListAdapterCallback. getItemViewType picks a resource-id view
 * type for each card. onCreateViewHolder inflates the shared card layout and fills its stub with
 * that type's layout. onBindViewHolder hands the inner view its item and presenter. The add
 * methods replace earlier news, login, score and group cards, and prune drops program items that
 * have ended. The whole list is saved to and restored from a Bundle.
 */
package io.univercity.template.now;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.util.SortedList;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import io.univercity.api.UnivercityApi;
import io.univercity.api.app.AppGroup;
import io.univercity.api.auth.AppUser;
import io.univercity.api.news.NewsItem;
import io.univercity.api.persist.Cardable;
import io.univercity.api.program.ProgramItem;
import io.univercity.template.R;
import io.univercity.template.app.UserGroupComponent;
import io.univercity.template.app.UserGroupComponentPresenter;
import io.univercity.template.auth.AuthenticatedCallback;
import io.univercity.template.auth.LoginComponent;
import io.univercity.template.auth.LoginComponentPresenter;
import io.univercity.template.game.ScoredGroupComponent;
import io.univercity.template.news.NewsItemComponent;
import io.univercity.template.news.NewsItemComponentPresenter;
import io.univercity.template.news.PriorityNewsItemComponent;
import io.univercity.template.program.ActiveProgramItemComponent;
import io.univercity.template.program.FutureProgramItemComponent;
import io.univercity.template.program.ProgramItemComponentPresenter;
import io.univercity.template.rx.IntentPublisher;
import io.univercity.template.rx.SnackbarBuilderPublisher;

import java.util.ArrayList;

import timber.log.Timber;

public class NowAdapter extends RecyclerView.Adapter<NowAdapter.ViewHolder> {
    private final Context context;

    private final NewsItemComponentPresenter newsItemComponentPresenter;
    private final ProgramItemComponentPresenter programItemComponentPresenter;
    private final UserGroupComponentPresenter userGroupComponentPresenter;

    private final LoginComponentPresenter loginComponentPresenter;
    private final AuthenticatedCallback callback;

    private final CardableListAdapterCallback listCallback;
    private final SortedList<Cardable> cardables;

    public NowAdapter(final Context context, final UnivercityApi service, final SharedPreferences prefs, final IntentPublisher intentPublisher, final SnackbarBuilderPublisher publisher, final AuthenticatedCallback callback) {

        // Only the application context is stored. The presenters receive the context exactly as it
        // was passed in.
        this.context = context.getApplicationContext();

        newsItemComponentPresenter = new NewsItemComponentPresenter(context, service, intentPublisher);
        programItemComponentPresenter = new ProgramItemComponentPresenter(context, service, intentPublisher, publisher);
        userGroupComponentPresenter = new UserGroupComponentPresenter(context, service);

        // A successful login reaches authenticated here before the outer callback is told.
        loginComponentPresenter = new LoginComponentPresenter(context, service, prefs).setDelegatedCallback(this::authenticated);
        this.callback = callback;

        // listCallback gets this adapter so that every SortedList change is reported to the
        // RecyclerView. It has to exist before cardables, which uses it for ordering.
        this.listCallback = new CardableListAdapterCallback(this);
        this.cardables = new SortedList<>(Cardable.class, listCallback);
    }

    @Override
    public NowAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

        final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        final CardView cardView = (CardView) layoutInflater.inflate(R.layout.now_card, parent, false);

        return viewType == R.id.view_type_card_login ? makeLoginCard(cardView) :

            viewType == R.id.view_type_card_news ? makeNewsCard(cardView, false) :
            viewType == R.id.view_type_card_news_last ? makeNewsCard(cardView, true) :

            viewType == R.id.view_type_card_program_item_current ? makeProgramItemCard(cardView, true) :
            viewType == R.id.view_type_card_program_item_upcoming ? makeProgramItemCard(cardView, false) :

            viewType == R.id.view_type_card_score ? makeScoreCard(cardView) :
            viewType == R.id.view_type_card_group ? makeUserGroupCard(cardView) :

                null;
    }

    private ViewHolder makeLoginCard(final CardView cardView) {
        ViewStub stub = (ViewStub) cardView.findViewById(R.id.card_stub);

        stub.setLayoutResource(R.layout.now_card_login);

        // inflate swaps the stub for the chosen layout at the stub's position in the card.
        // ViewHolder reads the card's first child, so the stub has to be that child. The other
        // make methods repeat these steps with their own layout.
        stub.inflate();

        return new NowAdapter.ViewHolder(cardView);
    }

    private ViewHolder makeNewsCard(final CardView cardView, final boolean lastOrPriority) {
        ViewStub stub = (ViewStub) cardView.findViewById(R.id.card_stub);

        stub.setLayoutResource(lastOrPriority ? R.layout.now_card_news_item_last : R.layout.now_card_news_item);

        stub.inflate();

        return new NowAdapter.ViewHolder(cardView);
    }

    private ViewHolder makeProgramItemCard(final CardView cardView, final boolean isCurrent) {
        ViewStub stub = (ViewStub) cardView.findViewById(R.id.card_stub);

        stub.setLayoutResource(isCurrent ? R.layout.now_card_program_item_current : R.layout.now_card_program_item_upcoming);

        stub.inflate();

        return new NowAdapter.ViewHolder(cardView);
    }

    private ViewHolder makeUserGroupCard(final CardView cardView) {
        ViewStub stub = (ViewStub) cardView.findViewById(R.id.card_stub);

        stub.setLayoutResource(R.layout.now_card_user_group);

        stub.inflate();

        return new NowAdapter.ViewHolder(cardView);
    }

    private ViewHolder makeScoreCard(final CardView cardView) {
        ViewStub stub = (ViewStub) cardView.findViewById(R.id.card_stub);

        stub.setLayoutResource(R.layout.now_card_scored_group);

        stub.inflate();

        return new NowAdapter.ViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(final NowAdapter.ViewHolder holder, final int position) {

        // The view type decides both which component class the inner view is cast to and which
        // item class is read from the list.
        final int type = getItemViewType(position);

        if (type == R.id.view_type_card_news_last) {
            // Each cast assumes that the layout inflated for this view type has that component as
            // its root.
            setNewsItem((PriorityNewsItemComponent) holder.innerView, (NewsItem) getItem(position));
        }
        else if (type == R.id.view_type_card_news) {
            setNewsItem((NewsItemComponent) holder.innerView, (NewsItem) getItem(position));
        }
        else if (type == R.id.view_type_card_program_item_current) {
            setProgramItem((ActiveProgramItemComponent) holder.innerView, (ProgramItem) getItem(position));
        }
        else if (type == R.id.view_type_card_program_item_upcoming) {
            setProgramItem((FutureProgramItemComponent) holder.innerView, (ProgramItem) getItem(position));
        }
        else if (type == R.id.view_type_card_login) {
            ((LoginComponent) holder.innerView).setCallbacks(loginComponentPresenter);
        }
        else if (type == R.id.view_type_card_score) {
            setScoredGroupComponent((ScoredGroupComponent) holder.innerView, (AppGroup.Score) getItem(position));
        }
        else if (type == R.id.view_type_card_group) {
            setUserGroupComponent((UserGroupComponent) holder.innerView, (AppGroup) getItem(position));
        }
    }

    public void add(final NewsItem item) {
        // Walks backward so that removals don't shift entries still to be visited. An existing
        // news item created after the new one ends the method, and the new item is not added. One
        // created at the same time or earlier is removed. Example: existing at 5 and new at 3
        // gives a positive compareTo, so nothing is added.
        for (int i = getItemCount() - 1; i >= 0; i--) {
            final Cardable cardable = getItem(i);

            if (cardable instanceof NewsItem) {
                if (cardable.getCreatedAt().compareTo(item.getCreatedAt()) >= 1) {
                    return;
                }

                cardables.remove(cardable);
            }
        }

        // setLastNewsItem runs before add so that compare and getItemViewType already treat the
        // new item as last. The same item again, as on a refresh, was removed above and comes back.
        listCallback.setLastNewsItem(item);

        cardables.add(item);
    }

    public void add(final ProgramItem item) {
        // SortedList places the item by compare and treats an entry with the same identifier and
        // class as the same card.
        cardables.add(item);
    }

    public void prune() {

        // Walks backward so that removing an ended program item doesn't skip the one after it.
        for (int i = getItemCount() - 1; i >= 0; i--) {
            Cardable cardable = getItem(i);

            if (cardable instanceof ProgramItem) {
                ProgramItem pi = (ProgramItem) cardable;

                if (pi.hasEnded()) {
                    cardables.remove(pi);
                }
            }
        }
    }

    private void setNewsItem(final PriorityNewsItemComponent itemView, final NewsItem item) {
        itemView.setCallback(newsItemComponentPresenter);
        itemView.takeUpdate(item);
    }

    private void setNewsItem(final NewsItemComponent itemView, final NewsItem item) {
        itemView.setCallback(newsItemComponentPresenter);
        itemView.takeItem(item);
    }

    private void setProgramItem(final ActiveProgramItemComponent itemView, final ProgramItem item) {
        itemView.setCallback(programItemComponentPresenter);
        itemView.takeItem(item);
    }

    private void setProgramItem(final FutureProgramItemComponent itemView, final ProgramItem item) {
        itemView.setCallback(programItemComponentPresenter);
        itemView.takeItem(item);
    }

    private void setScoredGroupComponent(final ScoredGroupComponent itemView, final AppGroup.Score item) {
        itemView.takeItem(item);
    }

    private void setUserGroupComponent(final UserGroupComponent itemView, final AppGroup item) {
        itemView.setCallback(userGroupComponentPresenter);
        itemView.takeItem(item);
    }

    public Cardable getItem(int position) {
        return cardables.get(position);
    }

    @Override
    public int getItemCount() {
        return cardables.size();
    }

    @Override
    public int getItemViewType(int position) {
        final Cardable cardable = getItem(position);

        int viewType;

        if (cardable instanceof LoginComponent.Cardable) {
            viewType = R.id.view_type_card_login;
        }
        else if (cardable instanceof NewsItem) {
            // With no last news item set, every news item gets the last layout. Once one is set,
            // only the item with its identifier does.
            viewType = listCallback.hasLastNewsItem() && !listCallback.isLastNewsItem(cardable) ? R.id.view_type_card_news : R.id.view_type_card_news_last;
        }
        else if (cardable instanceof ProgramItem) {
            viewType = ((ProgramItem) cardable).isCurrent() ? R.id.view_type_card_program_item_current : R.id.view_type_card_program_item_upcoming;
        }
        else if (cardable instanceof AppGroup.Score) {
            viewType = R.id.view_type_card_score;
        }
        else if (cardable instanceof AppGroup) {
            viewType = R.id.view_type_card_group;
        }
        else {
            // A card of any class not covered above fails here, before a holder is ever created
            // for it.
            throw new IllegalStateException("No view type for " + cardable.getClass().getSimpleName());
        }

        return viewType;
    }

    public void authenticated(final AppUser appUser) {
        // After login the login card is removed, and a group card built from the user's group
        // identifier replaces any existing group card. Only then is the outer callback told.
        removeCardsOfType(LoginComponent.Cardable.class);

        final AppGroup appGroup = new AppGroup();
        appGroup.identifier = appUser.groupIdentifier;

        add(appGroup);

        callback.authenticated(appUser);
    }

    private void removeCardsOfType(final Class<? extends Cardable> cardableClass) {
        final int size = cardables.size();

        // Matches are collected first and removed afterwards, because removing inside the index
        // loop would shift positions and skip cards. Only an exact class match counts; subclasses
        // are kept.
        ArrayList<Cardable> removable = new ArrayList<>(size);

        for (int i = 0; i < size; i++) {
            final Cardable cardable = cardables.get(i);

            if (cardable.getClass().equals(cardableClass)) {
                removable.add(cardable);
            }
        }

        for (final Cardable cardable : removable) {
            cardables.remove(cardable);
        }
    }

    public void add(final LoginComponent.Cardable cardable) {
        // A new login card replaces any earlier one.
        removeCardsOfType(LoginComponent.Cardable.class);

        cardables.add(cardable);
    }

    public void add(final AppGroup.Score score) {
        // Keeps one score card. The score's group then replaces any existing group card.
        // A score comes only for a logged-in user, so a login card added before the login goes too.
        removeCardsOfType(AppGroup.Score.class);
        removeCardsOfType(LoginComponent.Cardable.class);

        cardables.add(score);

        add(score.toGroup());
    }

    private void add(final AppGroup appGroup) {
        // Keeps at most one group card by removing any existing one first.
        removeCardsOfType(AppGroup.class);

        cardables.add(appGroup);
    }

    public void onDestroy() {
        // Only the program item presenter is told that the adapter is going away.
        programItemComponentPresenter.onDestroy();
    }

    public void restoreInstanceState(final Parcelable parcelable) {

        // parcelable must be the Bundle returned by saveInstanceState. A missing key gives null,
        // and then nothing is restored. Restored cards are merged into the current list and sorted
        // by listCallback.
        ArrayList<Cardable> pCardables = ((Bundle) parcelable).getParcelableArrayList("state_cardables");

        if(pCardables != null) {
            cardables.addAll(pCardables);

            Timber.v("[adapter] restoring %s items", pCardables.size());
        }
    }

    public Parcelable saveInstanceState() {

        // Copies the cards in their sorted order into a list stored under state_cardables, the key
        // that restoreInstanceState reads.
        ArrayList<Cardable> pCardables = new ArrayList<>();

        final int size = cardables.size();

        for(int i=0;i<size;i++ ) {
            final Cardable cardable = cardables.get(i);

            // Null entries are skipped so that the saved list holds only cards.
            if(cardable != null) {
                pCardables.add(cardable);
            }
        }

        Timber.v("[adapter] storing %s items", pCardables.size());

        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("state_cardables", pCardables);

        return bundle;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final View innerView;

        public ViewHolder(final CardView itemView) {
            super(itemView);

            // The first child is the layout that replaced the stub, and onBindViewHolder casts it
            // to the matching component.
            innerView = itemView.getChildAt(0);
        }
    }
}
