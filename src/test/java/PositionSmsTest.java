/*
 * Sends the cursor position by SMS to the phone's own number, so the message comes back on port
 * 8430 and becomes a place in my places. First an OK with no number must only alert and log
 * nothing. The test then decodes the logged binary payload and checks that the new place, the map
 * centre and the cursor all follow from it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Job 16: the SMS form sends the cursor position; on port 8430 it comes back as a place. */
public class PositionSmsTest {

    @Test
    public void positionSentToOwnNumberComesBackAsPlaceAndCentresMap() throws Exception {
        File log = File.createTempFile("sms", ".log");
        System.setProperty("sms.log", log.getPath());
        System.setProperty("sms.number", "0901234567");
        Emulator.startOnMap(0); // TP HCM #
        // Holding right moves the cursor off centre, so the sent position differs from the centre
        // and the later re-centring can be seen.
        Emulator.access().keyPressed(-4); // right: the cursor leaves the centre
        Emulator.await(() -> AppState.cursorX > AppState.mapView.viewWidth / 2);
        Emulator.access().keyReleased(-4);

        Emulator.menu(Strings.settingsItem);
        Emulator.await(MenuList.class);
        Emulator.select(3);
        Form form = (Form) Emulator.awaitTitle(Strings.smsTitle);
        Command ok = AppController.getOkCommand(AppState.controller);

        Emulator.command(ok); // no number yet
        Alert alert = Emulator.await(Alert.class);
        assertEquals("Ban chua nhap so dien thoai", alert.getString());
        // An empty log shows nothing was sent.
        assertEquals(0, log.length());

        MMap.display.setCurrent(form);
        Emulator.await(() -> Emulator.current() == form);
        ((TextField) form.get(0)).setString("0901234567");
        ((TextField) form.get(1)).setString("meet here");
        Emulator.command(ok);
        // Waits for the message to come back as the first place of type 0.
        Emulator.await(() -> MapView.places.countNames((byte) 0) == 1); // my places, received ones

        String line = new String(Files.readAllBytes(log.toPath()), "UTF-8").trim();
        String prefix = "SMS to sms://0901234567:8430 from sms://0901234567 binary ";
        assertTrue(line, line.startsWith(prefix));
        // The leading 01 keeps BigInteger from dropping leading zero bytes or adding a sign byte;
        // it becomes byte 0, so x is read from bytes 1 to 4, y from 5 to 8, and the text from byte
        // 9.
        byte[] payload = new java.math.BigInteger("01" + line.substring(prefix.length()), 16).toByteArray();
        int x = ResourceLoader.readInt(1, payload), y = ResourceLoader.readInt(5, payload);
        assertEquals("meet here", new String(payload, 9, payload.length - 9, "UTF-8"));

        String title = MapView.places.listNames((byte) 0)[0];
        // The title is the sender's number, a newline, then the text.
        assertEquals("0901234567\nmeet here", title);
        Place place = MapView.places.findPlace(title);
        // latitude holds the east value x, and longitude the north value y.
        assertEquals(x, place.latitude);
        assertEquals(y, place.longitude);
        // The map centre is kept relative to the origin.
        assertEquals(x - MapView.originX, AppState.mapView.centerX);
        assertEquals(y - MapView.originY, AppState.mapView.centerY);
        // The cursor returns to the middle of the view.
        assertEquals(AppState.mapView.viewWidth / 2, AppState.cursorX);
    }
}
