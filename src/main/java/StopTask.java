/**
 * Runs GpsTracker.disableTracking for the given tracker on its own thread.
 */
final class StopTask extends Thread {
    private GpsTracker loader;

    StopTask(GpsTracker loader) {
        this.loader = loader;
    }

    public final void run() {
        GpsTracker.disableTracking(this.loader);
    }
}
