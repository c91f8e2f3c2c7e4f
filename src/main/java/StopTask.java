/**
 * Runs GpsTracker.disableTracking for the given tracker on its own thread.
 */
final class StopTask extends Thread {
    private GpsTracker tracker;

    StopTask(GpsTracker tracker) {
        this.tracker = tracker;
    }

    public final void run() {
        GpsTracker.disableTracking(this.tracker);
    }
}
