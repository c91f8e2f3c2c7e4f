import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

/** Job 9: MainMenu item 3 chooses the place types drawn; the choice is kept over a restart. */
public class TypeFilterTest {

    /** Ticks exactly the given types in MainMenu's type list and chooses. */
    private static void showTypes(int... types) throws Exception {
        Emulator.menu(Strings.optionsItem);
        Emulator.await(MainMenu.class);
        Emulator.select(3);
        List list = (List) Emulator.awaitTitle(Strings.typeListTitle);
        for (int i = 0; i < list.size(); i++) list.setSelectedIndex(i, false);
        for (int t : types) list.setSelectedIndex(t, true);
        Emulator.command(AppController.getChooseCommand(AppState.controller));
        Emulator.await(() -> Emulator.current() == MMap.appState);
    }

    /** True once the map has drawn a place at map point x, y (its name shows there). */
    private static boolean drawnAt(int x, int y) throws Exception {
        Thread.sleep(300); // a few frames
        MapView v = AppState.mapView;
        return MapView.places.showInfoAt(v.screenX(x, y), v.screenY(x, y));
    }

    @Test
    public void untickedTypesAreNotDrawnAndTheChoiceIsSaved() throws Exception {
        Emulator.startOnMap(0);
        Emulator.key('1');
        Emulator.await(() -> AppState.mapView.zoom == 2);
        Emulator.key('1');
        Emulator.await(() -> AppState.mapView.zoom == 3); // places at least 7 px apart
        showTypes(4, 5); // hotels, ATMs
        assertTrue(drawnAt(45, 57)); // Khách sạn Rex
        assertTrue(drawnAt(19, -122)); // ATM Vietcombank

        showTypes(4);
        assertTrue(drawnAt(45, 57));
        assertFalse(drawnAt(19, -122));

        Emulator.restart(() -> java.util.Arrays.fill(PlaceManager.typeVisible, true));
        Emulator.await(() -> AppState.mapView.loadState == 2);
        assertTrue(PlaceManager.typeVisible[4]);
        assertFalse(PlaceManager.typeVisible[5]);
    }
}
