/*
 * Notification ids; push messages take increasing ids from 10, above the fixed ids 5 and 2.
 */
package io.univercity.template.gcm;

import java.util.concurrent.atomic.AtomicInteger;

public class NotificationId {

    public static AtomicInteger PUSH_MESSAGE_ID = new AtomicInteger(10);
    public static int LOCATION_TRACKING_ID = 5;
    public static int ALARM_RECEIVER_ID = 2;

}
