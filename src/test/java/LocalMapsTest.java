import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** Job 3: local maps from MainMenu item 0 (and the first start list): open, draw, delete. */
public class LocalMapsTest {

    @Test
    public void builtInAndDownloadedMapsOpenAndOnlyDownloadedOnesDelete() throws Exception {
        Emulator.startOnMap(0);
        assertEquals("TP HCM #.map", AppState.mapView.fileName);
        assertEquals(72, AppState.mapView.pointCount);
        Emulator.await(() -> drawnPixels(0xfffa72) > 100); // main streets drawn yellow

        // A downloaded map is a record store named "<name>.map", as the download saves it.
        byte[] hanoi = getClass().getResourceAsStream("/Ha Noi #.map").readAllBytes();
        ResourceLoader.saveRecord(hanoi, "Hoan Kiem.map");
        List maps = openLocalMaps();
        assertEquals(3, maps.size());
        Emulator.select(2);
        Emulator.await(() -> "Hoan Kiem.map".equals(AppState.mapView.fileName) && loaded());
        assertEquals(1, AppState.mapView.sourceType);
        assertEquals(69, AppState.mapView.pointCount);

        maps = openLocalMaps();
        Emulator.select(1);
        Emulator.await(() -> "Ha Noi #.map".equals(AppState.mapView.fileName) && loaded());
        assertEquals(0, AppState.mapView.sourceType);

        maps = openLocalMaps();
        Command delete = Emulator.commandLabeled(Strings.deleteLabel);
        maps.setSelectedIndex(0, true);
        Emulator.access().commandAction(delete, maps);
        assertEquals("Khong the xoa", ((Alert) Emulator.await(Alert.class)).getString());
        maps.setSelectedIndex(2, true);
        Emulator.access().commandAction(delete, maps);
        assertEquals(2, maps.size());
        assertNull(ResourceLoader.loadRecord("Hoan Kiem.map"));
    }

    /** The loading task (19) has ended and the map is fully loaded. */
    private static boolean loaded() {
        return AppState.controller.taskType == 0 && AppState.mapView.loadState == 2;
    }

    private static List openLocalMaps() throws Exception {
        Emulator.menu(Strings.optionsItem);
        Emulator.await(MainMenu.class);
        Emulator.select(0);
        return (List) Emulator.awaitTitle(Strings.localMapsTitle);
    }

    /** Paints the map canvas into an image and counts the pixels of one colour. */
    static int drawnPixels(int rgb) {
        Image image = Image.createImage(AppState.screenWidth, AppState.screenHeight);
        MMap.appState.paint(image.getGraphics());
        int[] pixels = new int[AppState.screenWidth * AppState.screenHeight];
        image.getRGB(pixels, 0, AppState.screenWidth, 0, 0, AppState.screenWidth, AppState.screenHeight);
        int count = 0;
        for (int p : pixels) {
            count += (p & 0xffffff) == rgb ? 1 : 0;
        }
        return count;
    }
}
