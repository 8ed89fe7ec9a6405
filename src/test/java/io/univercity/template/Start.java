/*
 * Runs the app end to end under Robolectric: it starts the shared stub API server, resolves the
 * launcher activity from the manifest as the home screen would, builds it, and follows the first
 * activity it starts into the main screen. For each page of that screen's ViewPager it selects the
 * page, lets background work settle, prints the visible texts and web content as an indented tree,
 * and writes a 1080 by 1920 PNG into target.
 */
package io.univercity.template;

import static io.univercity.template.TestSupport.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start here, where Robolectric is its host: starts the stub API server, then the
 * launcher activity from the manifest as Android would, and prints and screenshots each tab of the
 * screen it opens. Run with {@code mvn -B -q test -Dtest=Start}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        System.out.println("Stub API server at " + TestSupport.server().url());
        String appPackage = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(appPackage);
        Class<? extends Activity> launcher = null;
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0)) {
            // setPackage already limits the query, and the name check keeps only activities whose
            // class lies under the app's package; if several match, the last one found is used.
            if (info.activityInfo.name.startsWith(appPackage)) {
                launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            }
        }
        System.out.println("Launching " + launcher.getName());
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        // The launcher is treated as a splash screen: the next activity it starts, awaited while
        // the looper runs, names the main screen's class and is passed on as that screen's intent.
        Intent next = await(() -> shadowOf(splash).getNextStartedActivity());
        Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().visible().get();
        System.out.println("Opened " + main.getClass().getSimpleName());

        ViewPager pager = main.findViewById(R.id.pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i, false);
            // The real sleep gives background threads time to deliver, then await(() -> true)
            // idles the main looper once so what they posted is run before printing.
            Thread.sleep(1500);
            await(() -> true);
            System.out.println("\n=== Tab " + pager.getAdapter().getPageTitle(i));
            View page = ((android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, i)).getView();
            RecyclerView list = page.findViewById(android.R.id.list);
            if (list != null) {
                list.scrollToPosition(0);
                await(() -> true);
            }
            print(page, "  ");
            screenshot(main.getWindow().getDecorView(), new File("target/tab-" + i + "-" + pager.getAdapter().getPageTitle(i) + ".png"));
        }
    }

    private static void print(View view, String indent) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) {
            // Web content is taken from the last loadDataWithBaseURL data the shadow recorded,
            // with runs of whitespace folded to one space so the HTML prints on one line.
            System.out.println(indent + "WebView: " + shadowOf((WebView) view).getLastLoadDataWithBaseURL().data.replaceAll("\\s+", " "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children of views whose class name ends in Component get two more spaces, so
                // each card's texts print nested under it; other groups pass the indent through
                // unchanged.
                print(((ViewGroup) view).getChildAt(i), view.getClass().getSimpleName().endsWith("Component") ? indent + "  " : indent);
            }
        }
    }

    private static void screenshot(View root, File file) throws Exception {
        // Exact measure specs and layout fix the size whatever the emulated display is, and the
        // bitmap has the same size so the draw fills it.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  (screenshot " + file + ")");
    }
}
