// Stand-in for the Play Age Signals test double: answers the result set beforehand.
package com.google.android.play.agesignals.testing;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;

public class FakeAgeSignalsManager implements AgeSignalsManager {
    private AgeSignalsResult next;

    public void setNextAgeSignalsResult(AgeSignalsResult result) {
        next = result;
    }

    @Override
    public Task<AgeSignalsResult> checkAgeSignals(AgeSignalsRequest request) {
        if (next == null) {
            return Tasks.forException(new IllegalStateException("No fake result set."));
        }
        return Tasks.forResult(next);
    }
}
