// Stand-in for Google Play services' Task: a finished result that succeeded or failed.
package com.google.android.gms.tasks;

public class Task {
    private final boolean successful;

    public Task(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }
}
