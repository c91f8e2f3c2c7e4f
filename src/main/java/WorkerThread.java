/**
 * GPS tracker worker thread
 */
final class WorkerThread extends Thread {
	private GpsTracker target;

	/**
	 * @param gpsTracker GPS tracker instance
	 */
	WorkerThread(GpsTracker gpsTracker) {
		this.target = gpsTracker;
	}

	public final void run() {
		// All the thread's work is this one call, run on this thread.
		GpsTracker.enableTracking(this.target);
	}
}
