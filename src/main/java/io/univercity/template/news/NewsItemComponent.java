/*
 * A news card view fills its title, description and header image from a NewsItem and remembers the
 * item's identifier. Its more button reports that identifier to the callback it is given. The
 * views are bound after inflation, so takeItem must come after inflation has finished.
 */
package io.univercity.template.news;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;

import io.univercity.api.news.NewsItem;
import io.univercity.template.R;

public class NewsItemComponent extends LinearLayout {

    private String lastIdentifier;

    @Bind(android.R.id.title) TextView title;
    @Bind(android.R.id.text2) TextView subtitle;
    @Bind(android.R.id.content) ImageView content;
    Button moreButton;

    private ShowNewsCallback callbacks;

    public NewsItemComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();

        // Binding happens here because the child views exist only once inflation is complete.
        ButterKnife.bind(this);

        moreButton = ButterKnife.findById(this, R.id.action_view);
        moreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onViewMore(v);
            }
        });
    }

    final void onViewMore(View view) {
        // A click is ignored until both a callback and an item have been set.
        if (callbacks != null && lastIdentifier != null) {
            callbacks.news(lastIdentifier);
        }
    }

    public void takeItem(NewsItem newsItem) {
        // Cleared first, so passing null leaves the card unable to open a stale item.
        lastIdentifier = null;
        if (newsItem != null) {
            title.setText(newsItem.title);
            subtitle.setText(newsItem.description);
            lastIdentifier = newsItem.identifier;

            if (!TextUtils.isEmpty(newsItem.header_background)) {
                // The NewsItem itself is the image model, so loading only starts when a header
                // background is set.
                Glide.with(getContext())
                        .load(newsItem).into(content);
            }
        }
    }

    public void setCallback(ShowNewsCallback showNewsCallback) {
        this.callbacks = showNewsCallback;
    }
}
