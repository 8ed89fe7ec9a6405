/*
 * Builds the local broadcast intent, with action "registrationComplete", that is sent once GCM
 * registration finishes.
 */
package io.univercity.template.gcm;

import android.content.Intent;

public class QuickstartPreferences {

    public static Intent getRegistrationCompleteBroadcast() {
        return new Intent("registrationComplete");
    }
}
