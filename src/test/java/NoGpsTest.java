import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 11 without GPS: no gps.track, so the stand-in has no provider and enabling leaves GPS off. */
public class NoGpsTest {

    @Test
    public void enablingWithoutGpsLeavesItOff() throws Exception {
        Emulator.startOnMap(0);
        Emulator.menu(Strings.optionsItem);
        Emulator.await(MainMenu.class);
        Emulator.select(1);
        InfoForm2 info = Emulator.await(InfoForm2.class);
        Emulator.command(Strings.gpsOnLabel);
        Thread.sleep(1500); // a provider would have sent a fix by now

        assertFalse(GpsTracker.gpsOn || GpsTracker.hasFix);
        assertEquals("", info.longitudeItem.getText());
        Emulator.command(Strings.gpsOnLabel); // GPS on is still offered
    }
}
