package io.univercity.template.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import io.univercity.api.devices.DevicesService;
import io.univercity.template.R;
import io.univercity.template.UnivercityApplication;

import java.io.IOException;

import rx.Observable;
import timber.log.Timber;

/**
 * Fetches a GCM token, links it with the backend and subscribes it to topics. Records in default
 * preferences whether this succeeded.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    /**
     * Each entry becomes a "/topics/<name>" subscription, e.g. "global" gives "/topics/global".
     */
    private static final String[] TOPICS = {"global"};

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Timber.d("[gcm] started %s", TAG);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // Locking on the constant string keeps token fetch, server link and topic subscription
            // from interleaving within the process.
            synchronized (TAG) {

                InstanceID instanceID = InstanceID.getInstance(this);

                // Blocking network call. It is allowed here because onHandleIntent runs on a
                // worker thread.
                String token = instanceID.getToken(
                        getString(R.string.gcm_default_sender_id),
                        GoogleCloudMessaging.INSTANCE_ID_SCOPE,
                        null);

                Timber.i("[gcm] got %s", token);
                sendRegistrationToServer(token);

                // Subscribe to topic channels
                subscribeTopics(token);

                // Remember that the generated token has been sent to the server.
                sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
            }
        } catch (Exception e) {
            // Any exception lands here, including an IOException from subscribeTopics, and marks
            // the token as not sent.
            Timber.e(e, "[gcm] failed to complete token refresh %s", e);

            // Remember that the token has not been sent to the server.
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }

        // Notify UI that registration has completed.
        Intent registrationComplete = QuickstartPreferences.getRegistrationCompleteBroadcast();
        // Sent after both success and failure, so listeners must read "sentTokenToServer" to learn
        // the outcome.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }


    /**
     * Links the GCM registration token with the server.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        DevicesService devicesService = UnivercityApplication.service(getApplicationContext())
                .create(DevicesService.class);

        // A failed link call throws from the blocking call below, so the catch in onHandleIntent
        // marks the token as not sent.
        Observable<String> tokenObservable = devicesService.link(token);

        // Blocks this worker thread until the first emission. An empty observable yields null.
        String res = tokenObservable.toBlocking().firstOrDefault(null);

        Timber.w(token, res);
    }

    /**
     * Subscribe to any GCM topics of interest, as defined by the TOPICS constant.
     *
     * @param token GCM token
     * @throws IOException if unable to reach the GCM PubSub service
     */
    private void subscribeTopics(String token) throws IOException {
        for (String topic : TOPICS) {
            GcmPubSub pubSub = GcmPubSub.getInstance(this);
            // A failing subscribe throws IOException. That ends the loop and skips the "sent"
            // preference write.
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

}
