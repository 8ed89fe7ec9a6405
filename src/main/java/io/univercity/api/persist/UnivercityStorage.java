/*
 * Configures the ActiveAndroid database and copies its file to the public Downloads directory.
 * setupDatabase has to run before any Model is read or saved. backup copies on an io thread, emits
 * the byte count of each chunk written, and reports the outcome with a Toast on the main thread.
 */
package io.univercity.api.persist;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class UnivercityStorage {

    /**
     * setupDatabase and backup both use this name, so the backup copies whichever file the app is
     * configured to open.
     */
    public static final String DATABASE_NAME = "io.univercity.api.3";
    public static final int DATABASE_VERSION = 13;

    public static void setupDatabase(Context context) {
        Configuration config = new Configuration.Builder(context).setDatabaseName(DATABASE_NAME)
                .setDatabaseVersion(DATABASE_VERSION)
                .create();
        // The second argument turns on ActiveAndroid logging.
        ActiveAndroid.initialize(config, true);
    }

    public static void backup(Context context) {
        Timber.i("[univercity] Backing up database");
        Observable.<Integer>create(subscriber -> {
                    File source = context.getDatabasePath(DATABASE_NAME);
                    // The dump always goes to db_dump.db in Downloads, and opening it truncates
                    // any earlier dump.
                    String output = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/db_dump.db";
                    Timber.i("Exporting to %s", output);
                    InputStream inputStream = null;
                    OutputStream outputStream = null;
                    try {
                        inputStream = new FileInputStream(source);
                        outputStream = new FileOutputStream(output);
                        byte[] buffer = new byte[8192];
                        int read;
                        // read returns -1 at end of file and, with an 8192-byte buffer, never 0,
                        // so the loop ends only at end of file or on an exception.
                        while ((read = inputStream.read(buffer, 0, buffer.length)) > 0) {
                            outputStream.write(buffer, 0, read);
                            subscriber.onNext(read);
                        }
                        subscriber.onCompleted();
                    } catch (IOException e) {
                        Timber.e(e, "ioexception %s", output);
                        subscriber.onError(e);
                    } finally {
                        // Each stream is closed in its own try, so a failure while closing the
                        // output still lets the input close.
                        if (outputStream != null) try {
                            outputStream.flush();
                            outputStream.close();
                        } catch (IOException e) {Timber.e(e, "ioexception %s", e);}
                        if (inputStream != null) try {
                            inputStream.close();
                        } catch (IOException e) {Timber.e(e, "ioexception %s", e);}
                    }
                })
                .onBackpressureBuffer()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bytesWritten -> Timber.v("wrote " + bytesWritten + " bytes"),
                        t -> Toast.makeText(context, "DB dump ERROR " + t, Toast.LENGTH_LONG).show(),
                        () -> Toast.makeText(context, "DB exported to " + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/db_dump.db", Toast.LENGTH_LONG).show());
    }
}
