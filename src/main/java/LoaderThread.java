/**
 * Runs GpsTracker.disableTracking with the stored owner on its own thread once started.
 */
final class LoaderThread extends Thread 
{
	private GpsTracker owner;

	LoaderThread(GpsTracker owner) 
	{
		this.owner = owner;
	}

	public final void run() 
	{
		GpsTracker.disableTracking(owner);
	}
}
