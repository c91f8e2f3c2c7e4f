import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;

import javax.microedition.lcdui.Alert;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** Job 12: login from LoginForm and at start with saved credentials, server notes, update offer. */
public class LoginTest {

    private static Object toast() throws Exception {
        java.lang.reflect.Field toast = AppState.class.getDeclaredField("toast");
        toast.setAccessible(true);
        return toast.get(MMap.appState);
    }

    @Test
    public void loginKeepsSessionShowsNotesAndNewerVersionOffersUpdate() throws Exception {
        mapservice.MapService service = Emulator.service(new File("target"));
        service.message = "Welcome";
        Emulator.startOnMap(0);
        Emulator.login("123", ""); // an empty password is refused
        assertEquals("Enter your id and password", Emulator.await(Alert.class).getString());
        assertEquals("", MMap.sessionId);
        Emulator.command(Alert.DISMISS_COMMAND);
        Emulator.await(LoginForm.class);
        Emulator.login("123", "456");
        assertNotEquals("", MMap.sessionId);
        Emulator.await(() -> Emulator.current() == MMap.appState);
        assertEquals("Welcome", toast());

        // Next start signs in by itself with the saved credentials; a newer version offers the update.
        service.version = "1.2.0";
        String first = MMap.sessionId;
        MMap.sessionId = ""; // as a new VM has it; the credentials are saved at exit and read back
        Emulator.restart();
        Emulator.await(UpdateForm.class);
        assertNotEquals(first, MMap.sessionId);
        assertNotEquals("", MMap.sessionId);
        Emulator.command(Strings.cancelLabel);
        Emulator.await(() -> Emulator.current() == MMap.appState);

        // Yes opens the update URL (Headless tells it as a message) and ends the app.
        StringBuffer requests = new StringBuffer();
        Message.addListener((level, title, text, error) -> requests.append(text));
        Emulator.login("123", "456");
        Emulator.await(UpdateForm.class);
        Emulator.command(Strings.okLabel);
        Emulator.await(() -> MIDletBridge.getMIDletContext().isLauncher() && requests.indexOf("http://update.example/m") >= 0);
    }
}
