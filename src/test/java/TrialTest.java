/*
 * Drives the unlock form. A wrong code must bring the wrong-code alert and leave the stored trial
 * counter at 20. The counter byte is then zeroed in the record store. After a restart the form
 * must show 0 starts left, and its submit command, labeled Exit, must end the app.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Job 2: a wrong unlock code is refused, and with no starts left only Exit remains. */
public class TrialTest {

    @Test
    public void wrongCodeIsRefusedAndNoStartsLeftOnlyOffersExit() throws Exception {
        Emulator.startInEnglish();
        UnlockForm unlock = AppState.controller.helpForm;
        assertEquals(20, unlock.remaining);

        MMap.display.setCurrent(unlock);
        Emulator.await(() -> Emulator.current() == unlock);
        ((TextField) unlock.get(0)).setString("1");
        Emulator.command(AppState.controller.confirmCommand);
        assertEquals(Strings.wrongCodeMessage, Emulator.await(Alert.class).getString());
        // Byte 4 of the unlock record still holds 20, the same count that remaining showed.
        assertEquals(20, ResourceLoader.loadRecord(Strings.unlockStore)[4]); // not unlocked

        byte[] trial = ResourceLoader.loadRecord(Strings.unlockStore);
        trial[4] = 0; // the trial is used up
        ResourceLoader.saveRecord(trial, Strings.unlockStore);
        Emulator.restart();
        UnlockForm locked = Emulator.await(UnlockForm.class);
        assertEquals(0, locked.remaining);
        assertSame(AppState.controller.submitCommand, Emulator.commandLabeled(Strings.exitLabel));
        Emulator.command(Strings.exitLabel);
        Emulator.await(Emulator::ended);
    }
}
