/*
 * Opens the detail screen that matches a deeplink's content type, handing it the item identifier.
 * It handles four types: updates, program_items, locations and information_items. It returns
 * whether the type was handled.
 */
package io.univercity.template.deeplinking;

import android.content.Context;

import io.univercity.template.info.InformationItemActivity;
import io.univercity.template.location.MapActivity;
import io.univercity.template.news.NewsItemActivity;
import io.univercity.template.program.ProgramItemActivity;

import timber.log.Timber;

public class DeeplinkIntentSpawner {
    public static boolean spawn(Context context, String type, String identifier) {
        Timber.i("[deeplink] SPAWN type: %s, identifier: %s", type, identifier);

        // Starts as handled; only the default branch clears it, so an unknown type starts no
        // activity and returns false.
        boolean consumed = true;

        // The type names must match the strings the link sender uses; a null type makes the switch
        // throw a NullPointerException.
        switch (type) {
            case "updates":
                context.startActivity(NewsItemActivity.createIntent(context, identifier));
                break;
            case "program_items":
                context.startActivity(ProgramItemActivity.createIntent(context, identifier));
                break;
            case "locations":
                context.startActivity(MapActivity.createIntent(context, identifier));
                break;
            case "information_items":
                context.startActivity(InformationItemActivity.createIntent(context, identifier));
                break;
            default:
                consumed = false;
                break;
        }

        return consumed;
    }
}
