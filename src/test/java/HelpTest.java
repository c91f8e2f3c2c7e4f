/*
 * Opens MainMenu2's help entry on the second built-in map, checks the list of titles, opens one
 * title's text and goes back to the list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** Job 7: MainMenu2's help entry lists the help titles; choosing one shows its text. */
public class HelpTest {

    @Test
    public void helpListsTitlesAndShowsTheChosenText() throws Exception {
        Emulator.startOnMap(1);
        Emulator.menu(Strings.helpTopicsItem);
        List titles = (List) Emulator.awaitTitle(Strings.listLabel);
        assertEquals(7, titles.size());
        assertEquals("Route", titles.getString(2));

        Emulator.select(2);
        Form text = (Form) Emulator.awaitTitle("Route");
        assertTrue(((StringItem) text.get(0)).getText().startsWith("Put the cursor on the start street"));
        // The controller's Back command returns from the text form to the list of titles.
        Emulator.command(AppController.getBackCommand(AppState.controller));
        Emulator.awaitTitle(Strings.listLabel);
    }
}
