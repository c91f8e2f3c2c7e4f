/*
 * Checks that UnlockForm's unlock command sends the pay SMS and that, with no reply, the stored
 * trial record loses one start without unlocking. Sent messages go to a temporary file named by
 * the sms.log property, one line each. The test edits the trial record so the next start offers
 * the unlock entry, then restarts. It presses unlock once with the field as it stands and once
 * with code 0000, and finally reads the two logged lines and the record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Job 2, pay part: UnlockForm's pay command sends "MMAP PAY"; code 0000 goes to the test number. */
public class PaySmsTest {

    @Test
    public void payCommandSendsPaySmsAndStaysUnpaid() throws Exception {
        File log = File.createTempFile("sms", ".log");
        System.setProperty("sms.log", log.getPath());
        Emulator.startInEnglish();
        byte[] trial = ResourceLoader.loadRecord(Strings.unlockStore);
        // Byte 4 of the record counts starts left; the last assertion expects 3, one fewer than
        // set here.
        trial[4] = 4; // 4 starts left: the next start offers MainMenu2's unlock entry
        ResourceLoader.saveRecord(trial, Strings.unlockStore);
        Emulator.restart();
        Emulator.awaitTitle(Strings.localMapsTitle);
        Emulator.command(AppController.getBackCommand(AppState.controller));
        Emulator.await(() -> Emulator.current() == MMap.appState);
        Emulator.menu(Strings.mainFormItem);
        UnlockForm unlock = Emulator.await(UnlockForm.class);

        Emulator.command(Strings.unlockLabel);
        assertEquals(Strings.paySentMessage, Emulator.await(Alert.class).getString());
        // The alert took the screen, so the form is shown again before its field is filled.
        MMap.display.setCurrent(unlock);
        Emulator.await(() -> Emulator.current() == unlock);
        ((TextField) unlock.get(0)).setString("0000");
        Emulator.command(Strings.unlockLabel);
        // Wait for two lines, one per unlock press.
        Emulator.await(() -> Files.readAllLines(log.toPath()).size() == 2);

        List<String> sent = Files.readAllLines(log.toPath());
        // The first message goes to 9001 and the one with code 0000 to 9003; both read MMAP PAY
        // followed by 000 and four digits.
        assertTrue(sent.get(0), sent.get(0).matches("SMS to sms://9001 from sms://0900000000 text MMAP PAY 000\\d{4}"));
        assertTrue(sent.get(1), sent.get(1).matches("SMS to sms://9003 from sms://0900000000 text MMAP PAY 000\\d{4}"));
        Thread.sleep(500); // nothing answers: 3 starts left, not unlocked
        assertEquals(3, ResourceLoader.loadRecord(Strings.unlockStore)[4]);
    }
}
