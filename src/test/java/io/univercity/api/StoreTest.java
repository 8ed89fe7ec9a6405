/*
 * Checks storage through UnivercityApiHelper.store. Each list service fetched from the shared test
 * server must land in SQLite and read back through the models' static queries. That includes the
 * links among program, day programs, items and locations. Other tests feed hand-written XML
 * through SERVICE_XML to check update rules, empty lists, a kept subscription flag, a Parcel round
 * trip and the database backup. setUp initialises the database before each test.
 */
package io.univercity.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Looper;

import io.univercity.api.app.AppUserLocation;
import io.univercity.api.information.InformationItem;
import io.univercity.api.information.InformationItems;
import io.univercity.api.information.InformationService;
import io.univercity.api.location.Location;
import io.univercity.api.location.LocationService;
import io.univercity.api.location.Locations;
import io.univercity.api.news.NewsItem;
import io.univercity.api.news.NewsItems;
import io.univercity.api.news.NewsService;
import io.univercity.api.persist.PostProcessable;
import io.univercity.api.persist.Storable;
import io.univercity.api.persist.UnivercityStorage;
import io.univercity.api.program.DayProgram;
import io.univercity.api.program.Program;
import io.univercity.api.program.ProgramItem;
import io.univercity.api.program.ProgramService;
import io.univercity.api.program.Programs;
import io.univercity.api.search.SearchIndex;
import io.univercity.api.search.SearchIndexList;
import io.univercity.api.search.SearchService;
import io.univercity.template.TestSupport;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import rx.Observable;

/** A1 and A5: what the list services fetch is kept in SQLite and read back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StoreTest {
    private Application context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        UnivercityStorage.setupDatabase(context);
    }

    @Test
    public void eachListServiceIsFetchedAndKept() throws Exception {
        // TestSupport.server supplies the fixture server; the assertions below depend on its
        // content.
        UnivercityApi api = UnivercityApiHelper.create(context, TestSupport.server().url(), "id", "secret");
        // Each call blocks until the fetched list is stored, so the reads below see all five
        // lists.
        UnivercityApiHelper.store(api.create(NewsService.class).all()).toBlocking().single();
        UnivercityApiHelper.store(api.create(InformationService.class).all()).toBlocking().single();
        UnivercityApiHelper.store(api.create(LocationService.class).all()).toBlocking().single();
        UnivercityApiHelper.store(api.create(ProgramService.class).all()).toBlocking().single();
        UnivercityApiHelper.store(api.create(SearchService.class).index()).toBlocking().single();

        assertEquals("Welcome to Introduction Week!", NewsItem.get("welcome").toBlocking().single().title);
        assertTrue(InformationItem.get("root").toBlocking().single().isAListOfItems);
        // The fixture holds exactly two locations.
        assertEquals(2, Location.all().count().toBlocking().single().intValue());
        assertEquals("market-square", ProgramItem.get("opening-market").toBlocking().single().location().identifier);
        // More than five entries only requires a non-trivial index.
        assertTrue(SearchIndex.all().count().toBlocking().single() > 5);

        Program program = Program.get("intro").toBlocking().single();
        assertEquals(3, program.dayPrograms().count().toBlocking().single().intValue());
        // The program's item count equals the count of all stored items, so every stored item
        // belongs to "intro".
        assertEquals(ProgramItem.all().count().toBlocking().single(), program.programItems().count().toBlocking().single());
        DayProgram day = program.dayPrograms().toBlocking().first();
        // Following the link back from a day program reaches the same program.
        assertEquals("intro", day.program().identifier);
    }

    /**
     * Every item built here has identifier n1, so successive stores target one row. Only the title
     * and UpdatedAt vary between calls.
     */
    private static NewsItems news(String title, String updatedAt) throws Exception {
        return UnivercityApiHelper.SERVICE_XML.read(NewsItems.class, "<NewsItems><Update><Identifier>n1</Identifier>"
                + "<Title>" + title + "</Title><Description>d</Description><Url>/api/v1/updates/n1.xml</Url>"
                + "<Content>c</Content><Header>h</Header><HeaderBackground>aGk=</HeaderBackground>"
                + "<CreatedAt>2016-08-24T10:00:00+02:00</CreatedAt><UpdatedAt>" + updatedAt + "</UpdatedAt>"
                + "</Update></NewsItems>");
    }

    @Test
    public void sameUpdatedAtKeepsTheRowAndAChangedOneOverwritesIt() throws Exception {
        UnivercityApiHelper.store(Observable.just(news("first", "2016-08-24T10:00:00+02:00"))).toBlocking().single();
        long id = NewsItem.get("n1").toBlocking().single().getId();

        // Same UpdatedAt as before, so the title "ignored" must not replace "first". The other
        // fields and the row id must stay as they were.
        UnivercityApiHelper.store(Observable.just(news("ignored", "2016-08-24T10:00:00+02:00"))).toBlocking().single();
        NewsItem kept = NewsItem.get("n1").toBlocking().single();
        assertEquals("first", kept.title);
        assertEquals("h", kept.header);
        assertEquals(id, (long) kept.getId());

        // UpdatedAt is one day later, so the title is replaced. The id is unchanged and there is
        // still one row, so the row is updated in place rather than a second one inserted.
        UnivercityApiHelper.store(Observable.just(news("second", "2016-08-25T10:00:00+02:00"))).toBlocking().single();
        NewsItem changed = NewsItem.get("n1").toBlocking().single();
        assertEquals("second", changed.title);
        assertEquals(id, (long) changed.getId());
        assertEquals(1, NewsItem.all().count().toBlocking().single().intValue());
    }

    /**
     * The bounds match what store and SERVICE_XML.read accept for a list type. A root element with
     * no children must parse to a list whose iterator is empty, and storing it must return it
     * still empty.
     */
    private static <V extends PostProcessable<V> & Parcelable & Storable & Iterable<?>> boolean storedEmpty(Class<V> type)
            throws Exception {
        V list = UnivercityApiHelper.SERVICE_XML.read(type, "<List/>");
        return !UnivercityApiHelper.store(Observable.just(list)).toBlocking().single().iterator().hasNext();
    }

    @Test
    public void emptyListsParseAndStore() throws Exception {
        assertTrue(storedEmpty(NewsItems.class) && storedEmpty(InformationItems.class) && storedEmpty(Locations.class)
                && storedEmpty(Programs.class) && storedEmpty(SearchIndexList.class));
    }

    @Test
    public void aRefreshedItemKeepsItsSubscription() throws Exception {
        UnivercityApi api = UnivercityApiHelper.create(context, TestSupport.server().url(), "id", "secret");
        UnivercityApiHelper.store(api.create(ProgramService.class).all()).toBlocking().single();
        // subscribe sets a local flag. The refreshing XML below has no subscription element, yet
        // the stored item must still be subscribed after the new title is taken.
        ProgramItem.get("opening-market").toBlocking().single().subscribe();
        ProgramItem changed = UnivercityApiHelper.SERVICE_XML.read(ProgramItem.class, "<ProgramItem>"
                + "<Identifier>opening-market</Identifier><Url>/api/v1/program_items/opening-market.xml</Url>"
                + "<Title>Moved market</Title><ProgramIdentifier>intro</ProgramIdentifier><Start>2016-08-24T14:00:00+02:00</Start>"
                + "<End>2016-08-24T17:00:00+02:00</End><Content>c</Content><Description>d</Description>"
                + "<CreatedAt>2016-08-20T10:00:00+02:00</CreatedAt><UpdatedAt>2016-08-24T10:00:00+02:00</UpdatedAt></ProgramItem>");
        UnivercityApiHelper.store(Observable.just(changed)).toBlocking().single();
        ProgramItem stored = ProgramItem.get("opening-market").toBlocking().single();
        assertEquals("Moved market", stored.title);
        assertTrue(stored.subscribed);
    }

    @Test
    public void aParcelledLocationKeepsItsCoordinates() throws Exception {
        AppUserLocation location = UnivercityApiHelper.SERVICE_XML.read(AppUserLocation.class,
                "<Location><Latitude>52.09</Latitude><Longitude>5.12</Longitude><UserIdentifier>anna</UserIdentifier></Location>");
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(location, 0);
        // Rewinding to position 0 is needed because writing leaves the position after the data.
        parcel.setDataPosition(0);
        AppUserLocation copy = parcel.readParcelable(AppUserLocation.class.getClassLoader());
        // A delta of 0 means the coordinates must come back exactly.
        assertEquals(52.09, copy.latitude, 0);
        assertEquals(5.12, copy.longitude, 0);
        assertEquals("anna", copy.userIdentifier);
    }

    @Test
    public void backupCopiesTheDatabaseToDownloads() throws Exception {
        UnivercityApiHelper.store(Observable.just(news("first", "2016-08-24T10:00:00+02:00"))).toBlocking().single();
        UnivercityStorage.backup(context);
        File dump = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "db_dump.db");
        // The latest toast is awaited before the sizes are compared; the assertions read the
        // backup's result only after that toast appears.
        TestSupport.await(() -> ShadowToast.getTextOfLatestToast());
        // Equal lengths show the dump is a full copy of the database file.
        assertEquals(context.getDatabasePath(UnivercityStorage.DATABASE_NAME).length(), dump.length());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("DB exported to "));
    }
}
