// Stand-in for Google Cloud Messaging's GcmPubSub (not served by any registry; a push service is
// not rebuilt): subscribe records the topic in the "gcm_pubsub" preferences.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class GcmPubSub {
    private final SharedPreferences preferences;

    private GcmPubSub(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("gcm_pubsub", Context.MODE_PRIVATE);
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context);
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        if (registrationToken == null || !topic.startsWith("/topics/")) {
            throw new IOException("Invalid token or topic " + topic);
        }
        Set<String> topics = new HashSet<>(preferences.getStringSet("topics", new HashSet<String>()));
        topics.add(topic);
        preferences.edit().putStringSet("topics", topics).apply();
    }
}
