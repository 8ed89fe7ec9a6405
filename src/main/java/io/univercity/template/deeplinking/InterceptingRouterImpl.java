/*
 * Routes a URL either to an in-app detail screen or to an external viewer. intercept sorts the URL
 * as relative, as on the API host under /api/v1, or as other. The first two go through
 * interceptInternal. interceptInternal uses getRoutableData's regex to pull out a content type and
 * identifier, then opens the screen for that type. Other URLs go to whatever installed app accepts
 * an ACTION_VIEW intent. The boolean result tells the caller whether the URL was handled.
 */
package io.univercity.template.deeplinking;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import io.univercity.template.info.InformationItemActivity;
import io.univercity.template.location.MapActivity;
import io.univercity.template.news.NewsItemActivity;
import io.univercity.template.program.ProgramItemActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

public class InterceptingRouterImpl implements InterceptingRouter {
    /**
     * Group 1 is the content type and group 2 is the identifier. The lazy group and the optional
     * suffix strip a trailing .xml or .json. For example, "/api/v1/updates/42.json" gives
     * ("updates", "42") and "/api/v1/locations/a/b" gives ("locations", "a/b").
     */
    private static final Pattern ROUTABLE = Pattern
            .compile("/api/v1/(information_items|programs|program_items|locations|updates)/(.*?)(?:\\.xml|\\.json)?$");

    /**
     * This is the API host name; only absolute URLs on exactly this host are routed inside the
     * app.
     */
    private final String host;

    /** Creates an instance of {@link InterceptingRouterImpl} */
    public InterceptingRouterImpl(String host) {
        this.host = host;
    }

    @Override
    public boolean intercept(Activity activity, String url) {
        // The default stays true only for the branch that starts an external viewer without an
        // exception.
        boolean consumed = true;

        Uri uri = Uri.parse(url);

        Timber.d("[route] intercepting %s, relative: %s, path: %s", url, uri.isRelative(), uri.getPath());

        // Relative URLs and absolute URLs on the API host with an /api/v1 path are routed inside the
        // app. These return false when the regex does not match. Any other URL goes to an
        // ACTION_VIEW intent and counts as consumed when an app takes it.
        if (uri.isRelative()) {
            consumed = interceptInternal(activity, url);
        } else if (TextUtils.equals(uri.getHost(), host) && uri.getPath() != null && uri.getPath().startsWith("/api/v1")) {
            consumed = interceptInternal(activity, url);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No installed app takes the link, so it is left unconsumed.
                consumed = false;
            }
        }

        return consumed;
    }

    protected boolean interceptInternal(Activity activity, String url) {
        // An empty URL, a URL the regex does not match, or an unknown type all leave this false.
        boolean consumed = false;

        if (!TextUtils.isEmpty(url)) {
            Pair<String, String> routableData = getRoutableData(url);
            if (routableData != null) {
                final String type = routableData.first;
                final String identifier = routableData.second;

                switch (type) {
                    case "updates":
                        activity.startActivity(NewsItemActivity.createIntent(activity, identifier));
                        consumed = true;
                        Timber.i("[route] %s -> %s", type, identifier);
                        break;
                    case "program_items":
                        activity.startActivity(ProgramItemActivity.createIntent(activity, identifier));
                        consumed = true;
                        break;
                    case "locations":
                        activity.startActivity(MapActivity.createIntent(activity, identifier));
                        consumed = true;
                        Timber.i("[route] %s -> %s", type, identifier);
                        break;
                    case "information_items":
                        activity.startActivity(InformationItemActivity.createIntent(activity, identifier));
                        consumed = true;
                        Timber.i("[route] %s -> %s", type, identifier);
                        break;
                    // "programs" is reported as handled, but no screen is started.
                    case "programs":
                        consumed = true;
                        Timber.i("[route] %s -> %s", type, identifier);
                        break;
                    default:
                        break;
                }
            }
        }

        return consumed;
    }

    /**
     * The regex is applied with find() to the whole URL string, so the /api/v1 part can sit
     * anywhere before the end. It returns null when nothing matches.
     */
    public static Pair<String, String> getRoutableData(String url) {
        Matcher matcher = ROUTABLE.matcher(url);

        if (matcher.find()) {
            return new Pair<>(matcher.group(1), matcher.group(2));
        }

        return null;
    }
}
