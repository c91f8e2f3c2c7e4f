import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;

/** Job 4: the map view's keys and pointer on a built-in map. */
public class MapViewTest {

    @Test
    public void keysAndPointerMoveZoomTurnTheMapAndNameWhatIsUnderTheCursor() throws Exception {
        Emulator.startOnMap(0); // TP HCM #, zoom 1
        MapView view = AppState.mapView;
        Arrays.fill(PlaceManager.typeVisible, true); // as the type filter (job 9) saves it
        for (int zoom = 2; zoom <= 3; zoom++) {
            Emulator.key('1');
            final int z = zoom;
            Emulator.await(() -> view.zoom == z);
        }

        // Cursor on Khách sạn Rex (45,57): tooltip with its name and the cursor's coordinates.
        // Each tap is repeated until it lands: the view may still be settling after a zoom.
        Emulator.await(() -> {
            Emulator.tapMap(45, 57);
            return AppState.tooltip.visible;
        });
        Field lines = Tooltip.class.getDeclaredField("lines");
        lines.setAccessible(true);
        assertEquals("[Khách sạn Rex]", lines.get(AppState.tooltip).toString());
        assertTrue(MMap.appState.coordText, MMap.appState.coordText.matches("E106\\.70\\d+° N10\\.77\\d+°"));
        // On Lê Lợi, away from places: no tooltip, the street is named.
        Emulator.await(() -> {
            Emulator.tapMap(-213, -275);
            return "Lê Lợi".equals(AppState.statusText);
        });
        assertFalse(AppState.tooltip.visible);

        int cursorX = AppState.cursorX, offsetX = view.offsetX;
        Emulator.hold(-4, 200); // right arrow: cursor
        Emulator.await(() -> AppState.cursorX > cursorX);
        assertEquals(offsetX, view.offsetX);
        Emulator.hold('6', 200); // pan
        Emulator.await(() -> view.offsetX > offsetX);
        Emulator.hold('7', 200); // rotate
        Emulator.await(() -> view.angle > 0);
        Emulator.key('5');
        Emulator.await(() -> view.angle == 0);

        // Pointer: the top of the HUD zoom bar zooms in; past zoom 6 the view tilts.
        int x = AppState.screenWidth - 4 - ResourceLoader.loadImage("/zoombar.png").getWidth() / 2;
        int y = (AppState.screenHeight - ResourceLoader.loadImage("/zoombar.png").getHeight()) / 2 + 5;
        for (int zoom = 4; zoom <= 6; zoom++) {
            Emulator.access().pointerPressed(x, y);
            final int z = zoom;
            Emulator.await(() -> view.zoom == z);
        }
        Emulator.key('1');
        Emulator.await(() -> view.panning);
        // A drag from (60,60) to (90,80) moves the map with the pointer.
        int left = view.offsetX, top = view.offsetY;
        Emulator.access().pointerPressed(60, 60);
        Emulator.access().pointerDragged(90, 80);
        Emulator.access().pointerReleased(90, 80);
        Emulator.await(() -> view.offsetX == left - 30 && view.offsetY == top - 20);
        Emulator.key('3');
        Emulator.await(() -> !view.panning);

        // The HUD menu icon (bottom left) opens MainMenu2.
        Emulator.access().pointerPressed(10, AppState.screenHeight - 10);
        Emulator.await(MainMenu2.class);
    }
}
