/*
 * Reloads every stored ProgramItem whose subscribed column is true and passes each one to
 * ProgramItemNotifier.set with the receiving context.
 */
package io.univercity.template.program;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.activeandroid.query.Select;

import io.univercity.api.program.ProgramItem;
import io.univercity.api.rx.ObservablePersistenceHelper;

import java.util.List;

public class BootAlarmManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Blocks onReceive until the query emits its first result; a failed query becomes null,
        // and then no item is passed on.
        List<ProgramItem> items = ObservablePersistenceHelper.findAll(ProgramItem.class,new Select()
                .from(ProgramItem.class)
                .where("subscribed = ?",true)
        )
                .onErrorReturn(t -> null)
                .toBlocking()
                .first();

        if(items != null){

            ProgramItemNotifier programItemNotifier = new ProgramItemNotifier(context);

            // One notifier is shared across all items, and each item gets its own set call.
            for(ProgramItem item : items){
                programItemNotifier.set(context,item);
            }
        }


    }
}
