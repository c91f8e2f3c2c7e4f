import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** Job 19: "debug me" typed in a SearchForm and selected shows the debug log; Back returns. */
public class DebugLogTest {

    @Test
    public void debugMeShowsTheLogAndBackReturns() throws Exception {
        Emulator.startOnMap(0);
        Emulator.menu(Strings.categoriesItem);
        Emulator.awaitTitle(Strings.categoriesItem);
        Emulator.select(0);
        SearchForm search = (SearchForm) Emulator.awaitTitle(Strings.tileListTitle);
        search.queryField.setString("debug me");
        Emulator.command(Strings.selectLabel);

        DebugForm log = Emulator.await(DebugForm.class);
        assertTrue(((StringItem) log.get(0)).getText().startsWith("key: ")); // AppState's first entry
        Emulator.command("Back");
        Emulator.await(() -> Emulator.current() == search);
    }
}
