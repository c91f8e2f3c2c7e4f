/*
 * Stand-in for JSR-179 (Location API), which no registry serves: receives the provider's fixes.
 */
package javax.microedition.location;

public interface LocationListener {

    void locationUpdated(LocationProvider provider, Location location);

    void providerStateChanged(LocationProvider provider, int newState);
}
