/*
 * Drives shareCommand against a local service: first the not-registered alert and login, then
 * three places stored straight over HTTP. It then runs a search that finds nothing and one that
 * finds two, goes to one of them and opens the other's record. Last, it opens that place for
 * editing from the my-places list. Each step starts from the screen the previous one left.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URL;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Job 14: shareCommand searches the server's places, lists and draws them, goes to one, shows it. */
public class PlaceSearchTest {

    /** Stores a place on the service, as an upload from another phone would, at map point x, y. */
    private static void upload(String name, int x, int y) throws Exception {
        // Converts map units to the coordinates the service takes; if scale were 100000, unit
        // would be 1 and the point (30, 40) would be sent as originX + 30, originY + 40. The
        // integer division drops any remainder.
        int unit = 100000 / MapView.scale;
        // Names carry underscores, and the results are expected with spaces. The city parameter
        // carries the website that the edit form later shows in field 4.
        new URL(AppController.baseUrl + "uploadplace.php?a=add&name=" + name + "&des=Q1&add=&dist=&city=www.pho.example.vn/menu&tel=&x="
                + (MapView.originX + x) * unit + "&y=" + (MapView.originY + y) * unit + "&sid=" + MMap.sessionId)
                .openStream().close();
    }

    private static void share() throws Exception {
        // Calls the handler directly, as if shareCommand were pressed on the map screen.
        AppState.controller.commandAction(AppState.controller.shareCommand, MMap.appState);
    }

    @Test
    public void searchListsDrawsGoesToAndShowsServerPlaces() throws Exception {
        Emulator.service(new File("target"));
        Emulator.startOnMap(0);
        // No login yet, so the alert comes first and dismissing it leads to LoginForm.
        share(); // not logged in
        assertEquals(Strings.notRegisteredText, Emulator.await(Alert.class).getString());
        Emulator.command(Alert.DISMISS_COMMAND);
        Emulator.await(LoginForm.class);
        Emulator.login("123", "456");
        // Pho_24 and Com_Tam share the point (30, 40), and Pho_Hoa lies far off at (500, 500); the
        // search for "pho" should match only the first two.
        upload("Pho_24", 30, 40);
        upload("Pho_Hoa", 500, 500);
        upload("Com_Tam", 30, 40);

        share();
        AccountForm form = Emulator.await(AccountForm.class);
        ((TextField) form.get(0)).setString("nothing");
        Emulator.command(Strings.searchLabel);
        assertEquals("No place found", Emulator.await(Alert.class).getString());
        Emulator.command(Alert.DISMISS_COMMAND);
        Emulator.await(AccountForm.class);

        ((TextField) form.get(0)).setString("pho");
        Emulator.command(Strings.searchLabel);
        ChoiceGroup results = (ChoiceGroup) form.get(1);
        Emulator.await(() -> results.size() == 2);
        // Pho 24, at (30, 40), is expected ahead of Pho Hoa.
        assertEquals("Pho 24", results.getString(0)); // nearest first
        // Format 3 marks a result added to the map as a temporary place.
        assertEquals(MapView.places.findPlace(results.getString(1)).format, 3); // drawn as a temporary place

        // Go to: the map centres on it.
        Emulator.choose(results, "Pho 24");
        Emulator.command(AccountForm.getGotoCommand(form));
        Emulator.await(() -> Emulator.current() == MMap.appState);
        // The centre matches the uploaded point exactly, so the unit conversion loses nothing
        // here.
        assertEquals(30, AppState.mapView.centerX);
        assertEquals(40, AppState.mapView.centerY);

        // Its record.
        share();
        Emulator.await(AccountForm.class);
        // results was read from the first form, so this relies on share showing that same
        // AccountForm again.
        Emulator.choose(results, "Pho Hoa");
        Emulator.command(AppState.controller.confirmCommand);
        InfoForm record = Emulator.await(InfoForm.class);
        assertEquals("Pho Hoa", ((StringItem) record.get(0)).getText());
        // Field 1 holds the des value sent at upload.
        assertEquals("Q1", ((StringItem) record.get(1)).getText());

        // Listed with my places, it opens for editing with its whole website.
        Emulator.command(AppController.getBackCommand(AppState.controller));
        Emulator.await(AccountForm.class);
        Emulator.command(AppController.getBackCommand(AppState.controller));
        Emulator.await(() -> Emulator.current() == MMap.appState);
        Emulator.menu(Strings.searchItem);
        Emulator.choose((ChoiceGroup) ((Form) Emulator.awaitTitle(Strings.resultsTitle)).get(1), "Pho Hoa");
        Emulator.command(Emulator.commandLabeled(Strings.confirmLabel));
        Emulator.await(InfoForm.class);
        Emulator.command(Emulator.commandLabeled(Strings.editLabel));
        // Field 4 keeps the website whole, path included.
        assertEquals("www.pho.example.vn/menu", ((TextField) Emulator.await(EditForm.class).get(4)).getString());
    }
}
