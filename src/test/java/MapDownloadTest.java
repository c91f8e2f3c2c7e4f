import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** Job 13: MainMenu item 2 lists the server's maps; one is downloaded, listed locally and opened. */
public class MapDownloadTest {

    private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    private static void mainMenuItem(int index) throws Exception {
        Emulator.menu(Strings.optionsItem);
        Emulator.await(MainMenu.class);
        Emulator.select(index);
    }

    /** Chooses the entry "NAME (DATE) SIZE" and returns the message that answers it. */
    private static String choose(String name) throws Exception {
        List list = (List) Emulator.current();
        int i = 0;
        while (!list.getString(i).startsWith(name + " (" + TODAY + ") ")) {
            i++;
        }
        Emulator.select(i);
        String text = Emulator.await(Alert.class).getString();
        Emulator.command(Alert.DISMISS_COMMAND);
        Emulator.awaitTitle(Strings.downloadTitle);
        return text;
    }

    @Test
    public void downloadedMapIsSavedListedAndOpens() throws Exception {
        File maps = Files.createTempDirectory("maps").toFile();
        Emulator.service(maps);
        Emulator.startOnMap(0);
        mainMenuItem(2);
        // Not logged in: the message first, then the login form.
        assertEquals(Strings.loginRequired, Emulator.await(Alert.class).getString());
        Emulator.command(Alert.DISMISS_COMMAND);
        Emulator.await(LoginForm.class);
        Emulator.login("123", "456");

        // No maps on the server: the list is empty, and Back still leaves it.
        mainMenuItem(2);
        Emulator.awaitTitle(Strings.downloadTitle);
        Emulator.command(AppController.getBackCommand(AppState.controller));
        Emulator.await(MainMenu.class);

        try (InputStream map = MapDownloadTest.class.getResourceAsStream("/Ha Noi #.map")) {
            Files.copy(map, new File(maps, "Hoan Kiem.map").toPath());
        }
        Files.write(new File(maps, "Short.map").toPath(), new byte[100]);
        Files.write(new File(maps, "Gone.map").toPath(), new byte[2000]);
        Emulator.select(2);
        List list = (List) Emulator.awaitTitle(Strings.downloadTitle);
        assertEquals(3, list.size());
        new File(maps, "Gone.map").delete();
        assertEquals("no such map", choose("Gone"));
        assertEquals(Strings.mapText + " Short.map " + Strings.failedText, choose("Short"));
        assertEquals(Strings.mapText + " Hoan Kiem.map " + Strings.successText, choose("Hoan Kiem"));
        assertNotNull(ResourceLoader.loadRecord("Hoan Kiem.map"));

        // Local maps list it after the built-in ones; it opens from the record store.
        Emulator.command(AppController.getBackCommand(AppState.controller));
        Emulator.await(MainMenu.class);
        Emulator.select(0);
        Emulator.awaitTitle(Strings.localMapsTitle);
        Emulator.select(Emulator.indexOf("Hoan Kiem"));
        Emulator.await(() -> "Hoan Kiem.map".equals(AppState.mapView.fileName) && AppState.mapView.loadState == 2);
        assertEquals(1, AppState.mapView.sourceType);
    }
}
