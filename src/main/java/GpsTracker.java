/*
 * Receives location updates from a JSR-179 provider and keeps the latest position in static
 * fields, as degrees multiplied by 100000. It derives a bearing from movement and writes the
 * readings into the info form. While recording is on, it appends TrackPoints to a linked list when
 * the position moves far enough, and it updates elapsed time, distance and speed on the stats
 * form. drawTrack paints the track and the position marker, using the owner's perspective
 * projection while it is panning. The constructor creates both forms, initProvider obtains the
 * provider, and enableTracking then registers this object so that locationUpdated starts being
 * called.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

public final class GpsTracker implements LocationListener{
   //==== Status ====
  public static boolean gpsOn=false;
  /**
   * Updated only by locationUpdated from ResourceLoader.angleOf; drawTrack turns it into a screen
   * heading with 90 - bearing - owner.angle.
   */
  public static int bearing=90;
  private LocationProvider provider=null;
  /**
   * Degrees times 100000, truncated by the int cast; for example 12.345678° is stored as 1234567.
   */
  public static int longitude;
  public static int latitude;
  /**
   * Reference point for the bearing; it moves only after a shift of more than 10 units, so small
   * jitter leaves the bearing unchanged.
   */
  private static int lastLongitude;
  private static int lastLatitude;
  /**
   * False until the first update after enableTracking or disableTracking; drawTrack draws nothing
   * while it is false.
   */
  public static boolean hasFix=false;

  //==== Views ====
  private Image positionIcon=ResourceLoader.loadImage("/mypos.png");
  /**
   * Static but assigned by each constructor, so the most recently built tracker's MapView is the
   * one used.
   */
  private static MapView owner;
  /**
   * Created by the constructor, so the static methods that touch these forms need a GpsTracker to
   * exist first.
   */
  public static InfoForm2 infoScreen;
  public static OptionsForm statsScreen;

 public GpsTracker(MapView owner) {
   this.owner=owner;

   //=== Views===
   infoScreen=new InfoForm2(this);
   statsScreen=new OptionsForm(this);


 }
 //// this gives us the conditions for starting track recording
   private static boolean trackRecording=false;
   /**
    * trackHead is the first recorded point and trackTail the last; each point links forward
    * through next.
    */
   private static TrackPoint trackHead=null,trackTail=null;

   public static void startRecording(){

     trackRecording=true;
   }
   /**
    * Only the stats text is blanked here; the list itself is dropped by the next locationUpdated,
    * because recording is then off.
    */
   public static void stopRecording(){

     trackRecording=false;
     statsScreen.elapsedTimeItem.setText("");
     statsScreen.distanceItem.setText("");
     statsScreen.averageSpeedItem.setText("");
   }
   public static void clearTrack(){
     trackHead=null;
     trackTail=null;
   }

   /// creates the location provider if needed and starts the worker thread
   public final void initProvider() {
     // The provider is obtained once and reused; if getInstance throws, it stays null and
     // enableTracking and disableTracking return without doing anything.
     if (provider == null) {
       Criteria criteria = new Criteria();
       criteria.setHorizontalAccuracy(1000);//an error of 1000m allowed.
       try {
         provider = LocationProvider.getInstance(criteria);
       } catch (LocationException e) {
         e.printStackTrace();
       }
     }
     // A new thread is started on every call, whether or not a provider was obtained.
     new WorkerThread(this).start();
   }

   public final void turnGpsOff(){
     new LoaderThread(this).start();
   }

   //// and this gets us the coordinates and outputs the current position on the map
   //// intracking mode it records points too
   private long startTime;
   private int distance;
   private float maxSpeed;
   public final void locationUpdated(LocationProvider provider, Location location){

     QualifiedCoordinates qualifiedCoordinates = location.getQualifiedCoordinates();
     longitude = (int) (qualifiedCoordinates.getLongitude() * 100000);
     latitude = (int) (qualifiedCoordinates.getLatitude() * 100000);
     double accuracy = qualifiedCoordinates.getHorizontalAccuracy();

     if(hasFix){
     // The bearing is recomputed only for moves of more than 10 units (0.0001°) along either axis
     // since the last reference point.
     if ( Math.abs( longitude - lastLongitude ) > 10 || Math.abs( latitude - lastLatitude ) > 10 ) {

       bearing = ResourceLoader.angleOf( ( longitude - lastLongitude ), ( latitude - lastLatitude ) );

       ResourceLoader.log("GPS angle = "+bearing);

       lastLongitude = longitude;
       lastLatitude = latitude;
     }

     }
     else {
       // On the first fix only the reference point is set, so the bearing keeps its previous
       // value.
       lastLongitude=longitude;
       lastLatitude=latitude;
     }
     hasFix=true;
     // Dividing by 100000.0 turns the stored integer back into degrees for display.
     infoScreen.longitudeItem.setText("E "+ (longitude / 100000.0)+'°');
     infoScreen.latitudeItem.setText("N " + ((latitude )/ 100000.0) + '°');
     infoScreen.accuracyItem.setText("" + (int) accuracy +" m");
     infoScreen.altitudeItem.setText(""+(int)qualifiedCoordinates.getAltitude()+" m");
     infoScreen.altitudeAccuracyItem.setText(""+(int)qualifiedCoordinates.getVerticalAccuracy()+" m");

     // If tracking is enabled, add points
    if(trackRecording){
     // The first point after recording starts also sets the start time and resets the distance.
     if(trackHead==null){
         trackHead=trackTail=new TrackPoint(this,longitude,latitude);
         startTime=System.currentTimeMillis();
         distance=0;
      }
     else if(Math.abs(longitude - trackTail.x)>20||Math.abs(latitude - trackTail.y)>20) {
        trackTail.next=new TrackPoint(this,longitude,latitude);
        distance+=MapView.distance(trackTail.x,trackTail.y,trackTail.next.x,trackTail.next.y);
        trackTail=trackTail.next;
         ResourceLoader.log("Add point");
      }
      // Whole seconds are split into h:m:s without zero padding: 3725 s shows as 1:2:5.
      int timeDiff=(int)((System.currentTimeMillis()-startTime)/1000);
      statsScreen.elapsedTimeItem.setText(""+timeDiff/3600+":"+
  	(timeDiff%3600)/60+":"+(timeDiff%60));
      statsScreen.distanceItem.setText(""+((float)distance/1000)+" km");
      // getSpeed gives metres per second, and the factor 3.6 converts it to km/h.
      statsScreen.currentSpeedItem.setText(""+(int)(location.getSpeed()*3.6)+" km/h");
      maxSpeed=Math.max(location.getSpeed(),maxSpeed);
      statsScreen.topSpeedItem.setText(""+(int)(maxSpeed*3.6)+" km/h");

      // distance*36/timeDiff/10 equals metres per second times 3.6 in integer math: 1000 m over
      // 100 s gives 36000/100/10 = 36 km/h. The timeDiff > 0 check avoids dividing by zero in the
      // first second.
      if(timeDiff>0) statsScreen.averageSpeedItem.setText(""+distance*36/timeDiff/10+" km/h");

      }
    else {
      // With recording off, any stored track is discarded at each update.
      trackHead=trackTail=null;
    }

     }

   public final void providerStateChanged(LocationProvider provider, int state){
       ResourceLoader.log("State="+state);
   }

 //// this functons is used to draw the position
  //// of the user on the map and his track (if record is on)
  public final void drawTrack(Graphics g) {
    // When panning, points are projected through the owner's perspective; otherwise plain screen
    // coordinates are used and no heading arrow is drawn.
    if(owner.panning){
      if(!hasFix)return;
    if(trackHead!=null){
    //      Draw the track
          int x=MapView.toWorldX(trackHead.x);
          int y=MapView.toWorldY(trackHead.y);
          // x2/y2 hold the previous point on screen, so each pass draws one segment from it to the
          // current point.
          int x2=owner.screenX(x,y),y2=owner.screenY(x,y);
          TrackPoint p=trackHead.next;
          g.setColor(0x00FF00);
          while(p!=null){
             x=MapView.toWorldX(p.x);
             y=MapView.toWorldY(p.y);
             int x3=AppState.mapView.screenX(x,y),y3=AppState.mapView.screenY(x,y);
             try {
            // A segment whose projection throws is skipped and drawing continues with the next
            // point.
            ResourceLoader.drawThickLine(owner.perspectiveScale(x3-owner.pixelX,y3-owner.pixelY),
            		owner.perspectiveOffset(y3-owner.pixelY),
            		owner.perspectiveScale(x2-owner.pixelX,y2-owner.pixelY),
            		owner.perspectiveOffset(y2-owner.pixelY),3,g);} catch (Exception e) {};
             x2=x3;
             y2=y3;
             p=p.next;
          }
       }

    int x=MapView.toWorldX(longitude);
    int y=MapView.toWorldY(latitude);
    int x3=AppState.mapView.screenX(x,y)-owner.pixelX,y3=AppState.mapView.screenY(x,y)-owner.pixelY;
    // If the position itself cannot be projected, neither the arrow nor the icon is drawn.
    try { x3=owner.perspectiveScale(x3,y3); y3=owner.perspectiveOffset(y3); } catch (Exception e) { return; }
    // a is the heading on screen, clockwise from up. Sin and cos are scaled by 1024, hence >>10. The tip
    // sits 20 px ahead and the wings 10 px out at ±120°.
    int a=ResourceLoader.normalizeAngle(90-bearing-owner.angle);
    int x4=x3+(20*ResourceLoader.sin(a)>>10),y4=y3-(20*ResourceLoader.cos(a)>>10);
    int x5=x3+(10*ResourceLoader.sin(ResourceLoader.normalizeAngle(a-120))>>10),y5=y3-(10*ResourceLoader.cos(ResourceLoader.normalizeAngle(a-120))>>10);
    int x6=x3+(10*ResourceLoader.sin(ResourceLoader.normalizeAngle(a+120))>>10),y6=y3-(10*ResourceLoader.cos(ResourceLoader.normalizeAngle(a+120))>>10);
    g.setColor(0x0000FF);
    // The two triangles share the tip-to-centre edge and together form an arrow pointing along a.
    g.fillTriangle(x4,y4,x5,y5,x3,y3);
    g.fillTriangle(x4,y4,x3,y3,x6,y6);

    try {
      // The icon's top-left corner is placed 12 px left of and 12 px above the position.
      g.drawImage(positionIcon,x3-12,y3-12,0);
   } catch (Exception ex) {
    }



    }else
    {
      if(!hasFix) return;
      if(trackHead!=null){
          // Draw the track
          int x=MapView.toWorldX(trackHead.x);
          int y=MapView.toWorldY(trackHead.y);
          int x2=owner.screenX(x,y),y2=owner.screenY(x,y);
          TrackPoint p=trackHead.next;
          g.setColor(0x00FF00);
          while(p!=null){
             x=MapView.toWorldX(p.x);
             y=MapView.toWorldY(p.y);
             int x3=AppState.mapView.screenX(x,y),y3=AppState.mapView.screenY(x,y);
             ResourceLoader.drawThickLine(x3,y3,
            		 x2,y2,3,g);
             x2=x3;
             y2=y3;
             p=p.next;
          }
       }

    int x=MapView.toWorldX(longitude),y=MapView.toWorldY(latitude);
    int x2=AppState.mapView.screenX(x,y),y2=AppState.mapView.screenY(x,y);

       g.drawImage(positionIcon,x2-12,y2-12,0);
    }
}


  // registers this tracker as location listener and updates the info screen
  static void enableTracking(GpsTracker gps){
    if(gps.provider==null) return;
    try {
      // The interval is 1 second; -1 for timeout and maximum age asks the provider for its
      // defaults.
      gps.provider.setLocationListener(gps,1,-1,-1);//Start GPS
      gpsOn=true;
      hasFix=false;
      infoScreen.removeCommand(infoScreen.cmdGpsOn);
      infoScreen.addCommand(infoScreen.cmdGpsOff);
      infoScreen.addCommand(infoScreen.cmdTrip);
      infoScreen.longitudeItem.setText(Strings.gpsEnabledText);
      ResourceLoader.log("turn on");
    }
    catch (SecurityException e) {
      // If permission is denied, gpsOn, hasFix and the form's commands stay as they were.
      return;
      }

  }

  // removes the location listener and clears the info screen
  static void disableTracking(GpsTracker gps){

    if(gps.provider==null) return;
    try {
      // Passing a null listener stops further location updates.
      gps.provider.setLocationListener(null,1,-1,-1);//end GPS
      gpsOn=false;
      hasFix=false;
      // The commands are swapped so that only GPS-on is offered while tracking is off.
      infoScreen.removeCommand(infoScreen.cmdGpsOff);
      infoScreen.removeCommand(infoScreen.cmdTrip);
      infoScreen.addCommand(infoScreen.cmdGpsOn);
      infoScreen.longitudeItem.setText(Strings.gpsDisabledText);
      infoScreen.latitudeItem.setText("");
      infoScreen.accuracyItem.setText("");
      infoScreen.altitudeItem.setText("");
      infoScreen.altitudeAccuracyItem.setText("");
      ResourceLoader.log("turn off");
    }
    catch (SecurityException e) {
      return;
      }
  }

}
