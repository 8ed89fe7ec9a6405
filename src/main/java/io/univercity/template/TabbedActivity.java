/*
 * Builds the main screen as a ViewPager of five fragments tied to a TabLayout, and passes the data
 * Uri of the launching intent, or of a later intent, to DeeplinkIntentSpawner. The adapter and
 * TITLES share one index: page i shows fragment i under title TITLES[i]. The launching Uri is read
 * only when there is no saved state, and every new intent's Uri is read, so rebuilding the
 * activity from saved state does not open the item again.
 */
package io.univercity.template;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import butterknife.ButterKnife;

import io.univercity.template.deeplinking.DeeplinkIntentSpawner;
import io.univercity.template.game.ScannerFragment;
import io.univercity.template.info.InformationItemFragment;
import io.univercity.template.news.LatestNewsFragment;
import io.univercity.template.now.NowFragment;
import io.univercity.template.program.ProgramFragment;

import java.util.List;

/**
 * The main screen: a tab for each screen that needs no identifier. Started with a data Uri, such
 * as content:///program_items/ID or http://HOST/api/v1/updates/ID, it also opens that item.
 */
public class TabbedActivity extends BaseActivity {

    /**
     * The order must match the switch in getItem. The length sets the page count and the offscreen
     * limit.
     */
    private static final int[] TITLES = {R.string.tab_now, R.string.tab_news, R.string.tab_program,
            R.string.tab_info, R.string.tab_game};

    @Override
    protected int getContentViewId() {
        return R.layout.activity_tabbed;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewPager pager = ButterKnife.findById(this, R.id.pager);
        // With the limit equal to the page count, no tab is ever more than the limit away from the
        // current one. Every page's fragment is kept once created rather than torn down on
        // swiping.
        pager.setOffscreenPageLimit(TITLES.length);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // getCount keeps positions in 0..4. Position 4 falls to default and yields the
                // scanner.
                switch (position) {
                    case 0:
                        return NowFragment.newInstance();
                    case 1:
                        return LatestNewsFragment.newInstance();
                    case 2:
                        return ProgramFragment.newInstance();
                    case 3:
                        return InformationItemFragment.newInstance("root", true);
                    default:
                        return ScannerFragment.newInstance();
                }
            }

            @Override
            public int getCount() {
                return TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TITLES[position]);
            }
        });
        TabLayout tabs = ButterKnife.findById(this, R.id.tabs);
        tabs.setupWithViewPager(pager);

        // After recreation from saved state the intent still carries the same Uri. Reading it
        // again would open the item a second time.
        if (savedInstanceState == null) {
            openItem(getIntent().getData());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openItem(intent.getData());
    }

    /**
     * The Uri's last two path segments are the item's type and identifier.
     */
    private void openItem(Uri data) {
        List<String> segments = data == null ? null : data.getPathSegments();
        if (segments != null && segments.size() >= 2) {
            DeeplinkIntentSpawner.spawn(this, segments.get(segments.size() - 2), data.getLastPathSegment());
        }
    }
}
