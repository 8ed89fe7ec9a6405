/*
 * Orders the cards of the now list and tells a SortedList whether two entries are the same card
 * and whether a card must be rebound. Nulls sort last. A program item is placed against a news
 * item by whether it is current, other mixed kinds go by rank and then class name, and cards of
 * one class go by time. The last news item is set from outside and affects both ranking and which
 * entry counts as last.
 */
package io.univercity.template.now;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.util.SortedListAdapterCallback;

import io.univercity.api.app.AppGroup;
import io.univercity.api.news.NewsItem;
import io.univercity.api.persist.Cardable;
import io.univercity.api.program.ProgramItem;
import io.univercity.api.util.Objects;
import io.univercity.template.auth.LoginComponent;

public class CardableListAdapterCallback extends SortedListAdapterCallback<Cardable> {
    /**
     * Set by NowAdapter.add(NewsItem) before that item is inserted. Assigning it does not re-sort
     * entries already in the list.
     */
    private NewsItem lastNewsItem;

    public CardableListAdapterCallback(final RecyclerView.Adapter adapter) {
        super(adapter);
    }

    @Override
    public int compare(final Cardable o1, final Cardable o2) {
        int result = 0;

        if (o1 == null) {
            // A null entry sorts after any non-null entry, and two nulls compare equal.
            result = o2 == null ? 0 : 1;
        }
        else if (o2 == null) {
            result = -1;
        }
        else {
            Class<? extends Cardable> class1 = o1.getClass();
            Class<? extends Cardable> class2 = o2.getClass();

            if (class1 != class2) {

                if (o1 instanceof ProgramItem && class2 == NewsItem.class) {
                    // A current program item comes before a news item. The next branch is the same
                    // rule with the arguments swapped, which keeps compare(a, b) the negation of
                    // compare(b, a).
                    result = ((ProgramItem) o1).isCurrent() ? -1 : lastNewsItem != null && !Objects.equals(lastNewsItem.getIdentifier(), o1.getIdentifier()) ? -1 : 1;
                }
                else if (class1 == NewsItem.class && o2 instanceof ProgramItem) {
                    result = ((ProgramItem) o2).isCurrent() ? 1 : lastNewsItem != null && !Objects.equals(lastNewsItem.getIdentifier(), o2.getIdentifier()) ? 1 : -1;
                }
                else {
                    /*
                     * If there is not a sensible comparison, we use the last news item to drive the decision:
                     * program items, then the last news item, then the other cards, each kind together.
                     */
                    result = Integer.compare(rank(o1), rank(o2));
                    if (result == 0) {
                        // Equal ranks fall back to the full class name. Example: a news item that
                        // is not the last one against an AppGroup both have rank 2, and
                        // io.univercity.api.app.AppGroup sorts before
                        // io.univercity.api.news.NewsItem, so the group card comes first.
                        result = class1.getName().compareTo(class2.getName());
                    }
                }
            }
            else {
                if (o1 instanceof ProgramItem && o2 instanceof ProgramItem) {
                    if (Objects.equals(o1.getIdentifier(), o2.getIdentifier())) {
                        // The same identifier compares equal, so SortedList finds the existing
                        // card instead of placing a second one by time.
                        return result;
                    }

                    ProgramItem pi1 = (ProgramItem) o1;
                    ProgramItem pi2 = (ProgramItem) o2;

                    // Different program items are ordered by start, then by end. When both match,
                    // the pair falls through to the createdAt rule below.
                    result = pi1.start.compareTo(pi2.start);

                    if (result != 0) {
                        return result;
                    }

                    result = pi1.end.compareTo(pi2.end);

                    if (result != 0) {
                        return result;
                    }
                }

                if(o1 instanceof  NewsItem && o2 instanceof  NewsItem && Objects.equals(o1.getIdentifier(), o2.getIdentifier())) {
                    // bypass
                }
                else if(o1 instanceof AppGroup.Score && o2 instanceof AppGroup.Score) {
                    // bypass
                }

                /*
                 * We want at most one group card, but only this is enforced when adding end-points.
                 */
                else if(o1.getClass() == AppGroup.class && o2.getClass() == AppGroup.class && Objects.equals(o1.getIdentifier(), o2.getIdentifier())) {
                    // bypass
                }
                else if(o1 instanceof LoginComponent.Cardable && o2 instanceof LoginComponent.Cardable) {
                    // bypass
                }
                else {
                    // Same-class fallback: because o2 is compared with o1, newer createdAt comes
                    // first. Pairs caught by the empty branches above keep 0.
                    result = o2.getCreatedAt().compareTo(o1.getCreatedAt());
                }
            }
        }

        return result;
    }

    private int rank(final Cardable cardable) {
        // Program items get 0, the last news item gets 1 and everything else gets 2. Lower ranks
        // sort first.
        return cardable instanceof ProgramItem ? 0 : isLastNewsItem(cardable) ? 1 : 2;
    }

    @Override
    public boolean areContentsTheSame(final Cardable oldItem, final Cardable newItem) {
        boolean same = true;

        if (oldItem != null && newItem != null) {
            // Two present items are the same only when updatedAt matches and neither is dirty, so
            // a dirty card is always rebound. Two nulls count as the same; a single null counts as
            // different.
            same = Objects.equals(oldItem.getUpdatedAt(), newItem.getUpdatedAt()) && !oldItem.isDirty() && !newItem.isDirty();
        }
        else if (newItem != oldItem) {
            same = false;
        }

        return same;
    }

    @Override
    public boolean areItemsTheSame(final Cardable item1, final Cardable item2) {
        // The same card needs both the same identifier and the exact same class, so a news item
        // and a program item that share an identifier stay separate cards.
        return item1 != null && item2 != null && Objects.equals(item1.getIdentifier(), item2.getIdentifier()) && item1.getClass().equals(item2.getClass());
    }

    public boolean hasLastNewsItem() {
        return lastNewsItem != null;
    }

    public boolean isLastNewsItem(final Cardable cardable) {
        return hasLastNewsItem() && Objects.equals(cardable.getIdentifier(), lastNewsItem.getIdentifier());
    }

    public void setLastNewsItem(final NewsItem lastNewsItem) {
        this.lastNewsItem = lastNewsItem;
    }
}
