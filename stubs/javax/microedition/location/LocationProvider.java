/*
 * Stand-in for JSR-179 (Location API), which no registry serves: the source of fixes. The GPS
 * device behind it is TrackReplay, which replays the track file named by the system property
 * gps.track; without that property the phone has no GPS and getInstance fails.
 */
package javax.microedition.location;

public abstract class LocationProvider {

    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        String track = System.getProperty("gps.track");
        if (track == null || track.length() == 0) {
            throw new LocationException("no location provider");
        }
        return new TrackReplay(track);
    }

    public abstract void setLocationListener(LocationListener listener, int interval, int timeout,
            int maxAge);
}
