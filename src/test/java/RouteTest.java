import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** Job 5: a route set with * and #, with MenuList items 1-2 and from the street search. */
public class RouteTest {

    @Test
    public void routeIsListedAnimatedAndResetFromTheTools() throws Exception {
        Emulator.startOnMap(0); // TP HCM #
        Settings map = MapView.map;
        for (int zoom = 2; zoom <= 3; zoom++) {
            Emulator.key('1');
            final int z = zoom;
            Emulator.await(() -> AppState.mapView.zoom == z);
        }
        // Start on Tôn Đức Thắng, end on Lê Duẩn: north-west along Hai Bà Trưng.
        pick(515, -272, 9);
        Emulator.key('*');
        Emulator.await(() -> map.startIndex == 9);
        pick(-219, 410, 14);
        Emulator.key('#');
        List steps = AppState.controller.routeStepList;
        Emulator.await(() -> map.pathNodes != null && steps.getTicker() != null);
        assertEquals("Tôn Đức Thắng (193m)", steps.getString(0));
        assertEquals("Hai Bà Trưng (1084m)", steps.getString(1));
        assertEquals("Lê Duẩn (224m)", steps.getString(2));
        assertEquals(AppState.controller.turnIcons[1], steps.getImage(0));
        assertEquals("Total: 1501 m (2')", steps.getTicker().getString());

        tool(Strings.placesTool);
        Emulator.await(() -> Emulator.current() == steps);
        Emulator.command(AppController.getBackCommand(AppState.controller));
        tool(Strings.animationTool);
        assertTrue(AppState.mapView.animIndex > -1);
        tool(Strings.animationTool); // stops it
        tool(Strings.resetViewTool);
        assertNull(map.pathNodes);
        assertEquals(-1, map.startIndex);

        // The way back (MenuList items 1 and 2) differs: Hai Bà Trưng runs one way.
        pick(-219, 410, 14);
        menuList(1);
        pick(515, -272, 9);
        menuList(2);
        Emulator.await(() -> steps.size() > 1 && steps.getString(1).startsWith("Đồng Khởi ("));

        // From the street search: set start and set end, as the search form's commands do.
        street("Pasteur", Strings.startLabel);
        street("Lê Thánh Tôn", Strings.endLabel);
        Emulator.await(() -> map.startIndex >= 33 && map.startIndex <= 36 && map.endIndex >= 41 && map.endIndex <= 44);
    }

    /** Puts the cursor on a map point and checks the segment it picked. */
    private static void pick(int x, int y, int segment) throws Exception {
        // Tapped again until it lands: the view may still be settling after a zoom.
        Emulator.await(() -> {
            Emulator.tapMap(x, y);
            return MapView.map.nearestIndex == segment;
        });
    }

    /**
     * -7 (the HUD info key) opens the tools list; selects one entry. MicroEmulator shows a screen
     * through its event queue, so the map must be current again before the key, or the tools
     * list still current from the last pick would be taken for the new one.
     */
    private static void tool(String entry) throws Exception {
        Emulator.await(() -> Emulator.current() == MMap.appState);
        Emulator.key(-7);
        Emulator.awaitTitle(Strings.toolsTitle);
        Emulator.select(Emulator.indexOf(entry));
    }

    /** MainMenu2's settings entry is MenuList (set start, set end). */
    private static void menuList(int item) throws Exception {
        Emulator.menu(Strings.settingsItem);
        Emulator.await(MenuList.class);
        Emulator.select(item);
        Emulator.await(() -> Emulator.current() == MMap.appState);
    }

    /** MainMenu2 categories, first entry (streets), one street, then a search form command. */
    private static void street(String name, String command) throws Exception {
        Emulator.menu(Strings.categoriesItem);
        Emulator.awaitTitle(Strings.categoriesItem);
        Emulator.select(0);
        SearchForm form = Emulator.await(SearchForm.class);
        Emulator.choose((ChoiceGroup) form.get(1), name);
        Emulator.command(command);
        Emulator.await(() -> Emulator.current() == MMap.appState);
    }
}
