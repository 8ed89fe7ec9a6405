package io.univercity.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import io.univercity.api.information.InformationItem;
import io.univercity.api.information.InformationService;
import io.univercity.api.location.Location;
import io.univercity.api.location.LocationService;
import io.univercity.api.news.NewsItem;
import io.univercity.api.news.NewsItems;
import io.univercity.api.news.NewsService;
import io.univercity.api.persist.UnivercityStorage;
import io.univercity.api.program.DayProgram;
import io.univercity.api.program.Program;
import io.univercity.api.program.ProgramItem;
import io.univercity.api.program.ProgramService;
import io.univercity.api.search.SearchIndex;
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
        UnivercityApi api = UnivercityApiHelper.create(context, TestSupport.server().url(), "id", "secret");
        UnivercityApiHelper.store(api.create(NewsService.class).all()).toBlocking().single();
        UnivercityApiHelper.store(api.create(InformationService.class).all()).toBlocking().single();
        UnivercityApiHelper.store(api.create(LocationService.class).all()).toBlocking().single();
        UnivercityApiHelper.store(api.create(ProgramService.class).all()).toBlocking().single();
        UnivercityApiHelper.store(api.create(SearchService.class).index()).toBlocking().single();

        assertEquals("Welcome to Introduction Week!", NewsItem.get("welcome").toBlocking().single().title);
        assertTrue(InformationItem.get("root").toBlocking().single().isAListOfItems);
        assertEquals(2, Location.all().count().toBlocking().single().intValue());
        assertEquals("market-square", ProgramItem.get("opening-market").toBlocking().single().location().identifier);
        assertTrue(SearchIndex.all().count().toBlocking().single() > 5);

        Program program = Program.get("intro").toBlocking().single();
        assertEquals(3, program.dayPrograms().count().toBlocking().single().intValue());
        assertEquals(ProgramItem.all().count().toBlocking().single(), program.programItems().count().toBlocking().single());
        DayProgram day = program.dayPrograms().toBlocking().first();
        assertEquals("intro", day.program().identifier);
    }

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

        UnivercityApiHelper.store(Observable.just(news("ignored", "2016-08-24T10:00:00+02:00"))).toBlocking().single();
        NewsItem kept = NewsItem.get("n1").toBlocking().single();
        assertEquals("first", kept.title);
        assertEquals(id, (long) kept.getId());

        UnivercityApiHelper.store(Observable.just(news("second", "2016-08-25T10:00:00+02:00"))).toBlocking().single();
        NewsItem changed = NewsItem.get("n1").toBlocking().single();
        assertEquals("second", changed.title);
        assertEquals(id, (long) changed.getId());
        assertEquals(1, NewsItem.all().count().toBlocking().single().intValue());
    }

    @Test
    public void backupCopiesTheDatabaseToDownloads() throws Exception {
        UnivercityApiHelper.store(Observable.just(news("first", "2016-08-24T10:00:00+02:00"))).toBlocking().single();
        UnivercityStorage.backup(context);
        File dump = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "db_dump.db");
        TestSupport.await(() -> ShadowToast.getTextOfLatestToast());
        assertEquals(context.getDatabasePath(UnivercityStorage.DATABASE_NAME).length(), dump.length());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("DB exported to "));
    }
}
