import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/**
 * Job 20: Exit (MainMenu2's last entry, or the Exit command on altLayout devices) saves the config
 * and ends the MIDlet. Without --quit, MicroEmulator then runs its launcher instead of System.exit.
 */
public class ExitTest {

    /** The zoom kept in the saved config (after file name, source, offsets and cursor). */
    private static int savedZoom() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceLoader.loadRecord("mmap.cfg")));
        assertEquals("TP HCM #.map", in.readUTF());
        in.skipBytes(1 + 4 * 2);
        return in.readByte();
    }

    private static void zoomIn(int to) throws Exception {
        Emulator.key('1');
        Emulator.await(() -> AppState.mapView.zoom == to);
    }

    @Test
    public void exitSavesTheConfigAndEndsTheMidlet() throws Exception {
        Emulator.startOnMap(0);
        zoomIn(2);
        Emulator.menu(Strings.exitLabel);
        Emulator.await(Emulator::ended);
        assertEquals(2, savedZoom());

        // The Exit command that altLayout devices have on the map.
        Emulator.restart(); // from the launcher
        Emulator.await(() -> AppState.mapView.loadState == 2);
        zoomIn(3);
        AppState.controller.commandAction(AppState.controller.submitCommand, MMap.appState);
        Emulator.await(Emulator::ended);
        assertEquals(3, savedZoom());
    }
}
