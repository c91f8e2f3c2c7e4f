/*
 * Stand-in for the phone's GPS receiver behind JSR-179's LocationProvider: it replays a track file
 * (plain text, one fix a line: latitude, longitude, altitude, speed in m/s, horizontal accuracy in
 * metres, separated by commas or spaces; '#' starts a comment line). The listener gets the next fix
 * every interval seconds (-1: one second), the first one an interval after it is set; the replay
 * ends with the file. Setting another listener, or null, stops the replay.
 */
package javax.microedition.location;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

final class TrackReplay extends LocationProvider implements Runnable {

    private final List<Location> fixes = new ArrayList<Location>();
    private LocationListener listener;
    private int interval;
    private Thread replay;

    TrackReplay(String file) throws LocationException {
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            for (String line; (line = in.readLine()) != null;) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("[,\\s]+");
                // The file has no vertical accuracy: NaN is the API's "unknown".
                fixes.add(new Location(new QualifiedCoordinates(Double.parseDouble(f[0]),
                        Double.parseDouble(f[1]), Float.parseFloat(f[2]), Float.parseFloat(f[4]),
                        Float.NaN), Float.parseFloat(f[3])));
            }
        } catch (Exception e) {
            throw new LocationException("GPS track " + file + ": " + e);
        }
    }

    public synchronized void setLocationListener(LocationListener listener, int interval,
            int timeout, int maxAge) {
        this.listener = listener;
        this.interval = interval == -1 ? 1 : interval;
        // Interval 0 asks for state changes only, which this device never has.
        replay = listener == null || this.interval == 0 ? null : new Thread(this, "GPS track");
        notifyAll();
        if (replay != null) {
            replay.setDaemon(true);
            replay.start();
        }
    }

    public synchronized void run() {
        Thread self = Thread.currentThread();
        try {
            for (Location fix : fixes) {
                long due = System.currentTimeMillis() + interval * 1000L;
                for (long left; replay == self && (left = due - System.currentTimeMillis()) > 0;) {
                    wait(left);
                }
                if (replay != self) {
                    return;
                }
                listener.locationUpdated(this, fix);
            }
        } catch (InterruptedException e) {
            // the device is switched off
        }
    }
}
