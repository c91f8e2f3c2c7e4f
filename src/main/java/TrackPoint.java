/**
 * Linked-list node holding one recorded position as longitude and latitude times 100000.
 */
final class TrackPoint {
    int x,y;
    TrackPoint next;

    public TrackPoint(GpsTracker gps, int x2, int y2) {
       x=x2;
       y=y2;
    }

 }
