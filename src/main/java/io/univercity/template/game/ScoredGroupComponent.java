/*
 * Shows one group's title and point total in a row. Once the layout's children are inflated, its
 * two text views are bound by id. takeItem then fills them from a score and ignores a null score.
 */
package io.univercity.template.game;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import io.univercity.api.app.AppGroup;

public class ScoredGroupComponent extends LinearLayout {
    @Bind(android.R.id.title)
    TextView title;

    @Bind(android.R.id.text2)
    TextView score;

    public ScoredGroupComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Binding waits until onFinishInflate because the child views do not exist during the
        // constructor.
        ButterKnife.bind(this);
    }

    public void takeItem(AppGroup.Score item) {
        if (item != null) {
            title.setText(item.title);
            // For example, a score of 12 is shown as "12 points".
            score.setText(item.getScore() + " points");
        }
    }
}
