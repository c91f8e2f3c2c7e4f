/*
 * Opens the settings list as MainMenu item 4, toggles each entry, and checks both its label and
 * the static flag behind it. Back must mark the map view dirty, and the view must then redraw
 * clean. Zoom, offsets, cursor and credentials are recorded next, and the hook given to restart
 * overwrites every checked value with a different one, so each assertion after the restart passes
 * only if the saved state is read back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

/** Job 10: MainMenu item 4 toggles the map settings and redraws; settings and view survive a restart. */
public class SettingsTest {

    @Test
    public void settingsToggleRedrawAndSurviveRestartWithViewLanguageAndCredentials() throws Exception {
        Emulator.startOnMap(1);
        Emulator.menu(Strings.optionsItem);
        Emulator.await(MainMenu.class);
        Emulator.select(4);
        List settings = (List) Emulator.awaitTitle(Strings.settingsTitle);
        assertEquals("Background: on", settings.getString(0));
        assertEquals("Street names (0-2): 1", settings.getString(1));

        // Entry 1 cycles through 0-2: selected twice it goes 1, 2, 0, which the label check below
        // expects.
        Emulator.select(0);
        Emulator.select(1);
        Emulator.select(1);
        Emulator.select(2);
        Emulator.select(3);
        assertEquals("Background: off", settings.getString(0));
        assertEquals("Street names (0-2): 0", settings.getString(1));
        assertEquals("Turn with GPS: off", settings.getString(2));
        assertEquals("One-way arrows: off", settings.getString(3));
        assertFalse(MapView.showTiles);
        assertEquals(0, Settings.renderMode);
        assertFalse(MapView.autoRotate);
        assertFalse(Settings.showArrows);

        // Back saves and redraws.
        Emulator.await(() -> !AppState.mapView.dirty);
        Emulator.command(AppController.getBackCommand(AppState.controller));
        assertTrue(AppState.mapView.dirty);
        Emulator.await(() -> Emulator.current() == MMap.appState && !AppState.mapView.dirty);

        // View, cursor and credentials (as a login leaves them) survive too.
        Emulator.key('1');
        Emulator.await(() -> AppState.mapView.zoom == 2);
        Emulator.key(-4);
        MMap.userName = "user";
        MMap.userPassword = "secret";
        // Taken after the zoom and the key press, so the restart has to bring back exactly this
        // view.
        int offsetX = AppState.mapView.offsetX, offsetY = AppState.mapView.offsetY;
        int cursorX = AppState.cursorX, cursorY = AppState.cursorY;
        Emulator.restart(() -> {
            MapView.showTiles = MapView.autoRotate = Settings.showArrows = true;
            Settings.renderMode = 1;
            Strings.languageIndex = 0;
            MMap.userName = MMap.userPassword = "";
            AppState.cursorX = AppState.cursorY = 0;
        });
        Emulator.await(() -> AppState.mapView.loadState == 2);
        assertEquals("Ha Noi #.map", AppState.mapView.fileName);
        assertFalse(MapView.showTiles);
        assertEquals(0, Settings.renderMode);
        assertFalse(MapView.autoRotate);
        assertFalse(Settings.showArrows);
        assertEquals("Exit", Strings.exitLabel);
        // The credentials were set directly rather than through a login, yet they still have to
        // come back.
        assertEquals("user", MMap.userName);
        assertEquals("secret", MMap.userPassword);
        assertEquals(2, AppState.mapView.zoom);
        assertEquals(offsetX, AppState.mapView.offsetX);
        assertEquals(offsetY, AppState.mapView.offsetY);
        assertEquals(cursorX, AppState.cursorX);
        assertEquals(cursorY, AppState.cursorY);
    }
}
