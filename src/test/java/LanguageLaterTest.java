import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

/** Job 18: MainMenu item 6 changes the language from the next start on. */
public class LanguageLaterTest {

    @Test
    public void newLanguageIsAnnouncedAndUsedOnTheNextStart() throws Exception {
        Emulator.startOnMap(0);
        Emulator.menu(Strings.optionsItem);
        Emulator.await(MainMenu.class);
        Emulator.select(6);
        Emulator.await(LanguageForm.class);
        Emulator.select(1); // Vietnamese without diacritics
        Alert alert = Emulator.await(Alert.class);
        assertEquals("The new language applies from the next start.", alert.getString());
        assertEquals("Exit", Strings.exitLabel); // labels stay until then

        Emulator.restart(() -> Strings.languageIndex = Strings.textMode = 0);
        Emulator.await(() -> AppState.mapView.loadState == 2);
        assertEquals(1, Strings.textMode);
        assertEquals("Thoat", Strings.exitLabel);
        assertEquals("Le Loi", MapView.map.labels[0]); // map text in the same mode
    }
}
