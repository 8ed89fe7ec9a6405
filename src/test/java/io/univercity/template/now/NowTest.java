/*
 * Tests the Now tab and the cards it shares with the game tab: news, program items, the login card
 * and, once logged in, the group and score cards. setUp opens a visible tabbed screen. now()
 * fetches the fragment at pager position 0, cards() copies the adapter's items into a list,
 * count() tallies exact classes, and card() waits for the four program items, finds a card kind's
 * position, scrolls there and returns its view. Login is driven through the card by typing into
 * the input and clicking the primary button, with confirmation codes read from the stub server.
 */
package io.univercity.template.now;

import static io.univercity.template.TestSupport.await;
import static io.univercity.template.TestSupport.find;
import static io.univercity.template.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import io.univercity.api.app.AppGroup;
import io.univercity.api.auth.TokenContainer;
import io.univercity.api.news.NewsItem;
import io.univercity.api.persist.Cardable;
import io.univercity.api.program.ProgramItem;
import io.univercity.template.R;
import io.univercity.template.TabbedActivity;
import io.univercity.template.TestSupport;
import io.univercity.template.UnivercityApplication;
import io.univercity.template.app.UserGroupComponent;
import io.univercity.template.auth.LoginComponent;
import io.univercity.template.game.ScannerFragment;
import io.univercity.template.game.ScoredGroupComponent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** J3 to J6: the Now tab's cards, the login, the group card and the score card. */
@RunWith(RobolectricTestRunner.class)
public class NowTest {
    private TabbedActivity activity;
    private ViewPager pager;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        activity = Robolectric.buildActivity(TabbedActivity.class).setup().visible().get();
        pager = activity.findViewById(R.id.pager);
    }

    private NowFragment now() {
        // instantiateItem is called each time, so every call reaches the fragment the pager
        // currently holds for position 0.
        return (NowFragment) pager.getAdapter().instantiateItem(pager, 0);
    }

    private List<Cardable> cards(NowAdapter adapter) {
        List<Cardable> cards = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            cards.add(adapter.getItem(i));
        }
        return cards;
    }

    private static int count(List<Cardable> cards, Class<?> type) {
        int n = 0;
        for (Cardable card : cards) {
            // getClass() == type matches exact classes only, so subclasses of the given type are
            // not counted.
            n += card.getClass() == type ? 1 : 0;
        }
        return n;
    }

    /** The card of that kind, scrolled into view once the fetched items are in. */
    private <T extends View> T card(NowFragment fragment, Class<T> view, Class<?> kind) throws Exception {
        NowAdapter adapter = fragment.getAdapter(null);
        // Waiting for all four program items first keeps the position found below from coming from
        // a list that is still filling.
        await(() -> count(cards(adapter), ProgramItem.class) == 4);
        // The first index holding that exact class is returned; null keeps await polling, and the
        // Integer result is unboxed on assignment.
        int position = await(() -> {
            for (int i = 0; i < adapter.getItemCount(); i++) {
                if (adapter.getItem(i).getClass() == kind) {
                    return i;
                }
            }
            return null;
        });
        RecyclerView list = fragment.getView().findViewById(android.R.id.list);
        // A RecyclerView binds only views near its scroll position, so scrolling makes the card's
        // view exist before find searches for it.
        list.scrollToPosition(position);
        return await(() -> find(list, view));
    }

    @Test
    public void nowShowsLatestNewsCurrentAndComingItemsAndTheLoginCard() throws Exception {
        NowAdapter adapter = now().getAdapter(null);
        // One news card and four program items show that both fetches have landed.
        await(() -> count(cards(adapter), ProgramItem.class) == 4 && count(cards(adapter), NewsItem.class) == 1);
        List<Cardable> cards = cards(adapter);
        assertEquals(1, count(cards, LoginComponent.Cardable.class));
        // indexOf uses equals, so the stored item finds its card; the reference kept in news is
        // later compared by identity.
        Cardable news = cards.get(cards.indexOf(NewsItem.get("quiz-winners").toBlocking().single()));
        assertTrue(((ProgramItem) cards.get(cards.indexOf(ProgramItem.get("campus-tour").toBlocking().single()))).isCurrent());
        for (Cardable card : cards) {
            assertFalse(card instanceof ProgramItem && ((ProgramItem) card).hasEnded());
        }

        now().onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        // the news card is fetched again and stays
        await(() -> !cards(adapter).contains(null) && cards(adapter).get(cards(adapter).indexOf(news)) != news);
        // The counts after refresh match those before, so refreshing added no duplicate cards.
        assertEquals(1, count(cards(adapter), NewsItem.class));
        assertEquals(4, count(cards(adapter), ProgramItem.class));
    }

    private void submit(LoginComponent login, String text) throws Exception {
        ((EditText) login.findViewById(android.R.id.input)).setText(text);
        login.findViewById(android.R.id.primary).performClick();
    }

    @Test
    public void loginWithTheCodeReplacesTheLoginCardWithGroupAndScore() throws Exception {
        NowFragment fragment = now();
        LoginComponent login = card(fragment, LoginComponent.class, LoginComponent.Cardable.class);
        submit(login, "bram@example.org");
        TextView button = login.findViewById(android.R.id.primary);
        // After the address is accepted, the same primary button reads Confirm for the second
        // step.
        await(() -> "Confirm".contentEquals(button.getText()));
        // A wrong code must leave an error on the TextInputLayout instead of logging in.
        submit(login, "000000x");
        TextInputLayout field = login.findViewById(android.R.id.inputArea);
        await(() -> field.getError() != null);
        assertEquals("Wrong confirmation code", field.getError().toString());

        // lastCode returns the code the stub server issued to that address, so this submit
        // confirms.
        submit(login, TestSupport.server().lastCode("bram@example.org"));
        NowAdapter adapter = fragment.getAdapter(null);
        // Logging in swaps the login card for exactly one score card and one group card in the
        // same adapter.
        await(() -> count(cards(adapter), AppGroup.Score.class) == 1 && count(cards(adapter), AppGroup.class) == 1);
        assertEquals(0, count(cards(adapter), LoginComponent.Cardable.class));
        // The token read back from preferences must carry the user and group identifiers the
        // server returned.
        TokenContainer saved = TokenContainer.getLast(UnivercityApplication.preferences(activity));
        assertEquals("bram", saved.userId);
        assertEquals("team-blue", saved.groupId);
        assertTrue(UnivercityApplication.service(activity).isLoggedIn());
    }

    @Test
    public void loginOnOneTabLeavesNoLoginCardOnTheOtherAfterRefresh() throws Exception {
        // The game fragment at position 4 has its own adapter, and after a refresh it must show a
        // login card too.
        ScannerFragment game = (ScannerFragment) pager.getAdapter().instantiateItem(pager, 4);
        game.refresh();
        NowAdapter gameCards = game.getAdapter(null);
        await(() -> count(cards(gameCards), LoginComponent.Cardable.class) == 1);

        LoginComponent login = card(now(), LoginComponent.class, LoginComponent.Cardable.class);
        submit(login, "bram@example.org");
        await(() -> "Confirm".contentEquals(((TextView) login.findViewById(android.R.id.primary)).getText()));
        submit(login, TestSupport.server().lastCode("bram@example.org"));
        await(() -> UnivercityApplication.service(activity).isLoggedIn());

        // Only this refresh touches the game tab after the login on Now, and it alone must drop
        // the login card and add the score.
        game.refresh();
        await(() -> count(cards(gameCards), AppGroup.Score.class) == 1);
        assertEquals(0, count(cards(gameCards), LoginComponent.Cardable.class));
    }

    @Test
    public void unknownUserShowsTheErrorUnderTheField() throws Exception {
        LoginComponent login = card(now(), LoginComponent.class, LoginComponent.Cardable.class);
        submit(login, "nobody@example.org");
        TextInputLayout field = login.findViewById(android.R.id.inputArea);
        await(() -> field.getError() != null);
        // An unknown address leaves the button on Register and keeps the typed text in the field.
        assertEquals("Register", ((TextView) login.findViewById(android.R.id.primary)).getText().toString());
        assertEquals("nobody@example.org", ((EditText) login.findViewById(android.R.id.input)).getText().toString());
    }

    @Test
    public void groupCardListsLeadersAndMembersAndCallsThem() throws Exception {
        // The helper logs in without the card, so the refresh is what makes the adapter show the
        // group card.
        TestSupport.login(activity, "bram@example.org");
        now().refresh();
        UserGroupComponent group = card(now(), UserGroupComponent.class, AppGroup.class);
        await(() -> texts(group).contains("Team Blue"));
        // The second child, whose text1 later shows the leader, stays gone until the primary
        // button is clicked.
        assertEquals(View.GONE, group.getChildAt(1).getVisibility());

        group.findViewById(android.R.id.primary).performClick();
        List<String> shown = texts(group);
        assertTrue(shown.containsAll(java.util.Arrays.asList("Anna de Vries", "Bram Jansen")));
        TextView leader = group.getChildAt(1).findViewById(android.R.id.text1);
        assertEquals("Anna de Vries", leader.getText().toString());
        // The leader's name is drawn in the brand_accent color.
        assertEquals(activity.getResources().getColor(R.color.brand_accent), leader.getCurrentTextColor());

        // The idle runs pending main-thread work before the icon in the third child is clicked.
        await(() -> true);
        group.getChildAt(2).findViewById(android.R.id.icon).performClick();
        Intent dial = await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Only the tel: scheme and the number's prefix are checked, not the full number.
        assertTrue(dial.getData().toString().startsWith("tel:+316"));

        // a bare group, as a login through the card gives, is fetched in full and can be opened
        AppGroup bare = new AppGroup();
        bare.identifier = "team-blue";
        // takeItem gets a group holding nothing but its identifier; the wait ends when the primary
        // button is visible, which needs the fetched group.
        group.takeItem(bare);
        await(() -> group.findViewById(android.R.id.primary).getVisibility() == View.VISIBLE);
    }

    @Test
    public void scoreShowsOnNowAndGameTabs() throws Exception {
        TestSupport.login(activity, "bram@example.org");
        now().refresh();
        ScoredGroupComponent score = card(now(), ScoredGroupComponent.class, AppGroup.Score.class);
        // The score text comes from the stub server's data for this user's group.
        await(() -> texts(score).contains("120 points"));
        assertTrue(texts(score).contains("Team Blue"));

        ScannerFragment game = (ScannerFragment) pager.getAdapter().instantiateItem(pager, 4);
        game.refresh();
        // The game adapter must also hold an AppGroup.Score after its own refresh; false keeps
        // await polling.
        await(() -> {
            for (int i = 0; i < game.getAdapter(null).getItemCount(); i++) {
                if (game.getAdapter(null).getItem(i) instanceof AppGroup.Score) {
                    return true;
                }
            }
            return false;
        });
    }
}
