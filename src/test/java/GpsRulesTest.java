import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules GpsTracker rests on, in its units (degrees times 100000, the built-in maps' scale). */
public class GpsRulesTest {

    @Test
    public void bearingIsCounterClockwiseFromEastAndTheMapTurnsItUp() {
        assertEquals(0, ResourceLoader.angleOf(50, 0));
        assertEquals(45, ResourceLoader.angleOf(30, 30));
        assertEquals(90, ResourceLoader.angleOf(0, 11));
        assertEquals(180, ResourceLoader.angleOf(-50, 0));
        assertEquals(270, ResourceLoader.angleOf(0, -50));
        // AppState turns the map by 90 - bearing: heading west puts west at the top.
        assertEquals(270, ResourceLoader.normalizeAngle(90 - ResourceLoader.angleOf(-50, 0)));
    }

    @Test
    public void distanceIsInMetres() {
        MapView.scale = 100000;
        assertEquals(1106, MapView.distance(0, 0, 0, 1000)); // 0.01 degree north
        assertEquals(1075, MapView.distance(0, 0, 1000, 0)); // 0.01 degree east
        assertEquals(546, MapView.distance(100, 100, 400, 500));
    }
}
