/*
 * Logs in against the local service, opens MenuList item 4 to reach PlaceForm, fills title, name,
 * address and phone, and presses OK. It then expects the server's answer in an alert and the map
 * back once the alert is dismissed.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

/** Job 15: MenuList item 4 opens PlaceForm; saving sends the place to the server and shows its answer. */
public class PlaceUploadTest {

    @Test
    public void savedPlaceIsUploadedAndTheAnswerShown() throws Exception {
        Emulator.service(new File("target"));
        Emulator.startOnMap(0);
        Emulator.login("123", "456");
        Emulator.menu(Strings.settingsItem);
        Emulator.await(MenuList.class);
        Emulator.select(4);
        PlaceForm form = Emulator.await(PlaceForm.class);
        form.titleField.setString("Pho 24");
        form.nameField.setString("Pho bo");
        form.addressField.setString("5 Nguyen Hue");
        form.phoneField.setString("0283822");
        Emulator.command(Strings.okLabel);
        Alert answer = Emulator.await(Alert.class);
        // The answer names the saved title and a number from the service.
        assertEquals("Saved Pho 24 (#1)", answer.getString());
        Emulator.command(Alert.DISMISS_COMMAND);
        Emulator.await(() -> Emulator.current() == MMap.appState);
    }
}
