/*
 * Shows one user group as a collapsible list. The header and the content view stay as the first
 * and last children, and one row per leader and member sits between them. takeItem renders a
 * group; when createdAt is null it asks the Callbacks for a fresh copy and renders that instead.
 * Toggling shows or hides every row, and a row's call button publishes a dial intent through the
 * application's IntentPublisher.
 */
package io.univercity.template.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.jakewharton.rxbinding.view.RxView;

import io.univercity.api.app.AppGroup;
import io.univercity.api.app.AppUser;
import io.univercity.template.R;
import io.univercity.template.UnivercityApplication;
import io.univercity.template.rx.IntentPublisher;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class UserGroupComponent extends LinearLayout {

    @Bind(android.R.id.title)
    TextView title;

    @Bind(android.R.id.primary)
    ImageButton toggleExpansionButton;

    boolean expanded;
    List<AppUserListItem> listItemList;

    private Callbacks callback;
    private int expandedHeight;
    private IntentPublisher publisher;
    private int mOriginalHeight;

    public UserGroupComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();

        ButterKnife.bind(this);
        listItemList = new ArrayList<>();

        publisher = UnivercityApplication.intentPublisher(getContext());
    }

    public void takeItem(AppGroup item) {
        if(item == null)
            return;

        // A null createdAt marks a group that is not loaded yet. The refreshed copy comes back
        // into takeItem on the main thread, errors are dropped, and listening stops when this view
        // detaches.
        if(item.createdAt == null) {
            toggleExpansionButton.setVisibility(GONE);

            if(callback != null)
                callback.refresh(item.identifier)
                        .observeOn(AndroidSchedulers.mainThread())
                        .takeUntil(RxView.detaches(this))
                        .subscribe(group -> takeItem(group), e -> {});
        } else {
            title.setText(item.title);
            toggleExpansionButton.setVisibility(VISIBLE);

            // Rows from the previous group are cleared first, so calling takeItem again replaces
            // the rows rather than adding to them.
            removeUsers();

            for(AppUser user : item.leaders)
                addLeader(user);

            for (AppUser member : item.members)
                addMember(member);
        }
    }

    @OnClick(android.R.id.primary)
    public void onToggleExpansion(View view) {
        expanded = !expanded;

        // The toggle's own height is recorded once, on the first toggle. expandedHeight restarts
        // from it and adds each row's height; for example, 40 plus two rows of 60 gives 160.
        if(mOriginalHeight == 0)
            mOriginalHeight = view.getHeight();
        expandedHeight = mOriginalHeight;

        // Skip the header (first) and the content view (last)
        int childCount = getChildCount();
        for(int i = 1; i < childCount - 1; i++) {
            final View child = getChildAt(i);

            child.setVisibility(expanded ? VISIBLE : GONE);

            expandedHeight += child.getHeight();
        }

        toggleExpansionButton.setImageDrawable(
                expanded ?
                getResources().getDrawable(R.drawable.ic_expand_less_black_24dp) :
                getResources().getDrawable(R.drawable.ic_expand_more_black_24dp));
    }

    private void addLeader(AppUser user) {
        Timber.i("[user-group] %s", user);

        View listItem = LayoutInflater
                .from(getContext())
                .inflate(R.layout.list_item_app_user, this, false);
        listItemList.add(new AppUserListItem(listItem, user, publisher));

        // New rows follow the current state, so a group loaded while expanded shows its rows at
        // once.
        listItem.setVisibility(expanded ? VISIBLE : GONE);

        // Index getChildCount() - 1 puts the row just before the last child, which keeps the
        // content view at the end and the rows in the order they were added.
        addView(listItem, getChildCount() - 1);
    }

    private void addMember(AppUser user) {
        Timber.i("[user-group] %s", user);

        View listItem = LayoutInflater
                .from(getContext())
                .inflate(R.layout.list_item_app_user, this, false);
        listItemList.add(new AppUserListItem(listItem, user, publisher));

        listItem.setVisibility(expanded ? VISIBLE : GONE);

        addView(listItem, getChildCount() - 1);
    }

    private void removeUsers() {
        int childCount = getChildCount();

        // The loop walks backwards so that removing a child does not shift the indices still to be
        // visited. Every child except the header and the content view is removed.
        for(int i = childCount - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            int id = child.getId();

            if(id == R.id.header)
                continue;
            if(id == android.R.id.content)
                continue;

            removeViewAt(i);
        }
    }

    public void setCallback(Callbacks callback) {
        this.callback = callback;
    }

    /**
     * One user row. The dial intent is built once in the constructor, so onCall only has to
     * publish it.
     */
    public static class AppUserListItem {
        private final Intent callIntent;
        private final IntentPublisher publisher;

        @Bind(android.R.id.text1)
        TextView name;

        @Bind(android.R.id.text2)
        TextView email;

        @Bind(android.R.id.icon)
        ImageButton callButton;

        public AppUserListItem(View view, AppUser appUser, IntentPublisher publisher) {
            this.publisher = publisher;

            ButterKnife.bind(this, view);
            name.setText(appUser.name);
            email.setText(appUser.email);
            // TextUtils.isEmpty covers both null and empty, so the call button is hidden for users
            // without a phone.
            callButton.setVisibility(TextUtils.isEmpty(appUser.phone) ? GONE : VISIBLE);

            callIntent = new Intent(Intent.ACTION_DIAL);
            // Example: phone 5551234 gives the data URI tel:5551234. ACTION_DIAL opens a dialer
            // with the number filled in; it does not place the call.
            callIntent.setData(Uri.parse(String.format(Locale.US, "tel:%s", appUser.phone)));

            name.setTextColor(view
                    .getResources()
                    .getColor(appUser.isLeader ? R.color.brand_accent : R.color.black_87));
        }

        @OnClick(android.R.id.icon)
        public void onCall(View view) {
            publisher.publish(callIntent);
        }
    }

    public interface Callbacks {
        Observable<AppGroup> refresh(String identifier);
    }
}
