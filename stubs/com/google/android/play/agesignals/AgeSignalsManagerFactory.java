// Stand-in for the Play Age Signals factory: this device has no age-signals service, so every
// check fails.
package com.google.android.play.agesignals;

import android.content.Context;

import com.google.android.gms.tasks.Tasks;

public class AgeSignalsManagerFactory {
    public static AgeSignalsManager create(Context context) {
        return request -> Tasks.forException(new IllegalStateException("Age signals service is not available on this device."));
    }
}
