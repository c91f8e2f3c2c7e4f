import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 11: GPS info, trip recording and following, with fixes from the GPS stand-in (gps.track). */
public class GpsTest {

    @Test
    public void fixesFillInfoAndTripAndTheMapFollowsAndDrawsTheTrack() throws Exception {
        // TP HCM #'s origin is E 106.70108 N 10.77539: 700 units north, then 1100 units east of
        // map point (-800, -600).
        File track = File.createTempFile("track", ".txt");
        Files.write(track.toPath(), Arrays.asList("10.76939, 106.69308, 5, 2, 10",
                "10.76939, 106.69308, 5, 2, 10", "10.76939, 106.69308, 5, 2, 10",
                "10.77639 106.69308 6 14 8", "# comment", "10.77639, 106.70408, 7, 12, 5"));
        System.setProperty("gps.track", track.getPath());
        Emulator.startOnMap(0);

        // HUD menu icon (a key would pause the following) -> options -> GPS info.
        Emulator.access().pointerPressed(5, AppState.screenHeight - 5);
        Emulator.await(MainMenu2.class);
        Emulator.select(Emulator.indexOf(Strings.optionsItem));
        Emulator.await(MainMenu.class);
        Emulator.select(1);
        InfoForm2 info = Emulator.await(InfoForm2.class);
        Emulator.command(Strings.gpsOnLabel);
        Emulator.await(() -> Strings.gpsEnabledText.equals(info.longitudeItem.getText()));
        Emulator.command(Strings.statsTitle);
        OptionsForm trip = Emulator.await(OptionsForm.class);
        Emulator.command(Strings.enableLabel); // record, within the first three fixes (all at one point)

        Emulator.await(() -> "7 m".equals(info.altitudeItem.getText()));
        assertEquals("E 106.70408°", info.longitudeItem.getText());
        assertEquals("N 10.77639°", info.latitudeItem.getText());
        assertEquals("5 m", info.accuracyItem.getText());
        // 774 m north plus 1183 m east; now 12 m/s, at most 14 m/s.
        assertEquals("1.957 km", trip.distanceItem.getText());
        assertEquals("43 km/h", trip.currentSpeedItem.getText());
        assertEquals("50 km/h", trip.topSpeedItem.getText());
        String time = trip.elapsedTimeItem.getText();
        int seconds = Integer.parseInt(time.substring(4));
        assertTrue(time, time.startsWith("0:0:") && seconds >= 1);
        assertEquals(1957 * 36 / seconds / 10 + " km/h", trip.averageSpeedItem.getText());

        // Heading east: the map centres on the fix and turns east to the top; the track is drawn.
        Emulator.command(Strings.backLabel);
        Emulator.await(() -> AppState.mapView.centerX == 300 && AppState.mapView.centerY == 100);
        assertEquals(0, GpsTracker.bearing);
        assertEquals(90, AppState.mapView.targetAngle);
        Image shot = Image.createImage(AppState.screenWidth, AppState.screenHeight);
        MMap.appState.paint(shot.getGraphics());
        int[] rgb = new int[AppState.screenWidth * AppState.screenHeight];
        shot.getRGB(rgb, 0, AppState.screenWidth, 0, 0, AppState.screenWidth, AppState.screenHeight);
        assertTrue(Arrays.stream(rgb).filter(c -> (c & 0xFFFFFF) == 0x00FF00).count() > 10);

        // Zoomed past 6 (perspective), the heading arrow points up the screen, as the map turns.
        for (int zoom = AppState.mapView.zoom; zoom <= 6; zoom++) {
            int from = zoom;
            Emulator.key('1');
            Emulator.await(() -> AppState.mapView.zoom > from || AppState.mapView.panning);
        }
        Emulator.await(() -> AppState.mapView.angle == 90);
        MMap.appState.paint(shot.getGraphics());
        shot.getRGB(rgb, 0, AppState.screenWidth, 0, 0, AppState.screenWidth, AppState.screenHeight);
        int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1};
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) == 0x0000FF) {
                int x = i % AppState.screenWidth, y = i / AppState.screenWidth;
                box = new int[] {Math.min(box[0], x), Math.min(box[1], y), Math.max(box[2], x), Math.max(box[3], y)};
            }
        }
        assertTrue(Arrays.toString(box), box[3] - box[1] > box[2] - box[0] && box[3] - box[1] < 30);

        // The tools list, by the confirm command of the alternate layout (-7 needs a route shown).
        AppState.controller.commandAction(AppState.controller.confirmCommand, MMap.appState);
        Emulator.awaitTitle(Strings.toolsTitle);
        Emulator.indexOf(Strings.gpsStatsTool);
        Emulator.select(Emulator.indexOf(Strings.gpsInfoTool));
        Emulator.await(InfoForm2.class);

        // GPS off: listener gone, screen cleared.
        Emulator.command(Strings.gpsOffLabel);
        Emulator.await(() -> Strings.gpsDisabledText.equals(info.longitudeItem.getText()));
        assertEquals(false, GpsTracker.gpsOn);
        assertEquals("", info.altitudeItem.getText());
    }
}
