import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.List;

import org.junit.Test;

/** Job 1: first start with no saved config, choosing the language. */
public class FirstStartTest {

    @Test
    public void firstStartAsksLanguageThenOpensMapAndLocalMaps() throws Exception {
        Emulator.start();
        LanguageForm languages = Emulator.await(LanguageForm.class);
        assertEquals(4, languages.size());

        Emulator.select(3); // English
        Emulator.await(() -> MMap.appState != null && AppState.controller != null);
        assertEquals(1, Strings.languageIndex);
        assertEquals(0, Strings.textMode);
        assertEquals("Exit", Strings.exitLabel);

        // No map saved: the local maps list follows the map canvas.
        List maps = (List) Emulator.awaitTitle(Strings.localMapsTitle);
        assertEquals(2, maps.size());
        assertNotNull(MMap.appState.hud);
    }
}
