/*
 * Sets config statics on an open map, saves them, restarts on the same record store with those
 * statics reset, and checks that each one comes back from the store.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** Rule: what saveConfig writes, loadConfig reads back on the next start, field by field. */
public class ConfigRoundTripTest {

    @Test
    public void configFieldsComeBackInOrderAndAngleInStepsOfFive() throws Exception {
        Emulator.startOnMap(0);
        AppState.mapView.targetAngle = 137; // stored as 137 / 5
        Strings.textMode = 2;
        Arrays.fill(PlaceManager.typeVisible, false);
        PlaceManager.typeVisible[0] = PlaceManager.typeVisible[29] = PlaceManager.typeVisible[33] = true;
        MMap.userName = "u";
        MMap.userPassword = "k";
        MMap.appState.saveConfig();

        // Setting these to other values means each assertion below can only pass if the value is
        // read back from the store.
        Emulator.restart(() -> {
            Strings.textMode = 0;
            Arrays.fill(PlaceManager.typeVisible, true);
            MMap.userName = MMap.userPassword = "";
        });
        assertEquals("TP HCM #.map", AppState.mapView.fileName);
        assertEquals(0, AppState.mapView.sourceType);
        // Integer division keeps 137 / 5 = 27, which reads back as 27 * 5 = 135.
        assertEquals(135, AppState.mapView.targetAngle);
        // English was chosen at first start by startOnMap.
        assertEquals(1, Strings.languageIndex);
        assertEquals(2, Strings.textMode);
        boolean[] shown = new boolean[PlaceManager.typeCount];
        shown[0] = shown[29] = shown[33] = true;
        assertEquals(Arrays.toString(shown), Arrays.toString(PlaceManager.typeVisible));
        assertEquals("u", MMap.userName);
        assertEquals("k", MMap.userPassword);
    }
}
