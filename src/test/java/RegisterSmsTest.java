/*
 * Opens the registration form through LoginForm's second command, fills phone and name, and
 * presses OK. It then checks the confirmation alert and the one logged SMS. The sms.log property
 * names a temporary file before the app starts, and each message sent appears there as one line.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Job 17: LoginForm's second command opens the registration form; OK sends "MMAP REG". */
public class RegisterSmsTest {

    @Test
    public void registrationFormSendsRegisterSms() throws Exception {
        File log = File.createTempFile("sms", ".log");
        System.setProperty("sms.log", log.getPath());
        Emulator.startInEnglish();
        // Back leaves the first screen, so the map and its menu are current.
        Emulator.command(AppController.getBackCommand(AppState.controller));
        Emulator.await(() -> Emulator.current() == MMap.appState);

        Emulator.menu(Strings.optionsItem);
        Emulator.await(MainMenu.class);
        Emulator.select(5);
        Emulator.await(LoginForm.class);
        // The cancel label is the second command on LoginForm, and it leads to the registration
        // form.
        Emulator.command(Strings.cancelLabel); // LoginForm's second command
        Form form = (Form) Emulator.awaitTitle(Strings.regTitle);
        ((TextField) form.get(0)).setString("0907654321");
        ((TextField) form.get(1)).setString("lan");
        Emulator.command(AppController.getOkCommand(AppState.controller));

        Alert alert = Emulator.await(Alert.class);
        assertEquals("Da gui tin thanh cong. Xin cho tin nhan tra loi", alert.getString());
        // The registration text is MMAP REG followed by the phone number, a colon and the name,
        // sent to 9002.
        assertEquals("SMS to sms://9002 from sms://0900000000 text MMAP REG 0907654321:lan",
                new String(Files.readAllBytes(log.toPath()), "UTF-8").trim());
    }
}
