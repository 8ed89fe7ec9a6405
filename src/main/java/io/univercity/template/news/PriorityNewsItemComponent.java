/*
 * Shows one news item as a card with a title, a description, an optional header image and a
 * view-more button. onFinishInflate must run before anything else, because it binds the views and
 * wires the button. takeUpdate fills the views and remembers the item's identifier. A button click
 * passes that identifier to the callback given to setCallback.
 */
package io.univercity.template.news;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;

import io.univercity.api.news.NewsItem;
import io.univercity.template.R;

public class PriorityNewsItemComponent extends FrameLayout {
    Button moreButton;

    @Bind(android.R.id.title)
    TextView title;

    @Bind(android.R.id.text2)
    TextView subtitle;

    @Bind(android.R.id.content)
    ImageView content;

    /**
     * Identifier of the item last passed to takeUpdate. It is null before any update or after a
     * null item, and then the button does nothing.
     */
    private String lastIdentifier;

    private ShowNewsCallback callbacks;

    public PriorityNewsItemComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        ButterKnife.bind(this);

        moreButton = ButterKnife.findById(this, R.id.action_view);

        moreButton.setOnClickListener(this::onViewMore);
    }

    final void onViewMore(View view) {
        if (callbacks != null && lastIdentifier != null) {
            callbacks.news(lastIdentifier);
        }
    }

    public void takeUpdate(final NewsItem newsItem) {

        // Cleared first so that a null item can't leave the button pointing at the item shown
        // before.
        lastIdentifier = null;

        if (newsItem != null) {
            title.setText(newsItem.title);
            subtitle.setText(newsItem.description);

            lastIdentifier = newsItem.identifier;

            if (!TextUtils.isEmpty(newsItem.header_background)) {
                // Glide receives the NewsItem object itself as its model, not the
                // header_background string. When header_background is empty, no load starts.
                Glide.with(getContext()).load(newsItem).into(content);
            }
        }


    }

    public void setCallback(final ShowNewsCallback showNewsCallback) {
        callbacks = showNewsCallback;
    }
}
