/**
 * Thread that starts the tracker's listening
 */
final class TrackerRunner extends Thread {

   private GpsTracker tracker;

   TrackerRunner(GpsTracker tracker) {
      this.tracker = tracker;
   }

   /**
    * Starts listening on this thread so the caller does not wait on it.
    */
   public final void run() {
      GpsTracker.enableTracking(tracker);
   }
}
