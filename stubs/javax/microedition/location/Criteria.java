/*
 * Stand-in for JSR-179 (Location API), which no registry serves: what the app asks of a provider.
 */
package javax.microedition.location;

public class Criteria {

    private int horizontalAccuracy;

    public void setHorizontalAccuracy(int accuracy) {
        horizontalAccuracy = accuracy;
    }

    public int getHorizontalAccuracy() {
        return horizontalAccuracy;
    }
}
