import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 8: my places: new place at the cursor, FIRE on it, list, view, edit, delete, restart. */
public class MyPlacesTest {

    private static Place stored() throws Exception {
        RecordStore store = RecordStore.openRecordStore("myplace", true);
        try {
            if (store.getNumRecords() == 0) return null;
            assertEquals(1, store.getNumRecords());
            Place p = new Place();
            assertTrue(p.readFrom(store.getRecord(store.enumerateRecords(null, null, false).nextRecordId())));
            return p;
        } finally {
            store.closeRecordStore();
        }
    }

    /** MainMenu2 search lists my places; Confirm shows the record with Edit and Delete. */
    private static InfoForm openFromList(String title) throws Exception {
        Emulator.menu(Strings.searchItem);
        SearchForm list = (SearchForm) Emulator.awaitTitle(Strings.resultsTitle);
        Emulator.choose((ChoiceGroup) list.get(1), title);
        Emulator.command(Emulator.commandLabeled(Strings.confirmLabel));
        return Emulator.await(InfoForm.class);
    }

    /** MenuList item 0: a new place at the cursor. */
    private static void saveAtCursor(String title, String address) throws Exception {
        Emulator.menu(Strings.settingsItem);
        Emulator.await(MenuList.class);
        Emulator.select(0);
        Form edit = Emulator.await(EditForm.class);
        ((TextField) edit.get(0)).setString(title);
        ((TextField) edit.get(1)).setString(address);
        Emulator.command(AppController.getOkCommand(AppState.controller));
        Emulator.await(() -> Emulator.current() == MMap.appState);
    }

    @Test
    public void placeIsSavedDrawnOpenedEditedKeptOverRestartAndDeleted() throws Exception {
        Emulator.startOnMap(0);
        int east = AppState.getLongitude(), north = AppState.getLatitude();
        saveAtCursor("Nhà tôi", "12 Lê Lợi");
        Place saved = stored();
        assertEquals("Nhà tôi", saved.title);
        assertEquals(east, saved.latitude); // Place.latitude holds the east value
        assertEquals(north, saved.longitude);

        // FIRE with the cursor on the place shows its record, read-only.
        Emulator.key(-5);
        InfoForm info = Emulator.await(InfoForm.class);
        assertEquals("Nhà tôi", ((StringItem) info.get(0)).getText());
        Emulator.command(AppController.getBackCommand(AppState.controller));
        Emulator.await(() -> Emulator.current() == MMap.appState);

        // From the list: view, then edit; the edit is saved in the record store.
        openFromList("Nhà tôi");
        Emulator.command(Emulator.commandLabeled(Strings.editLabel));
        Form edit = Emulator.await(EditForm.class);
        assertEquals("12 Lê Lợi", ((TextField) edit.get(1)).getString());
        ((TextField) edit.get(0)).setString("Văn phòng");
        Emulator.command(AppController.getOkCommand(AppState.controller));
        assertEquals("Văn phòng", stored().title);

        // A restart loads it from the record store with the map.
        Emulator.restart();
        Emulator.await(() -> AppState.mapView.loadState == 2);
        assertEquals("Văn phòng", PlaceManager.instance.listNames((byte) 0)[0]);

        // Delete removes it from the list and the record store.
        openFromList("Văn phòng");
        Emulator.command(Emulator.commandLabeled(Strings.deleteLabel));
        assertNull(PlaceManager.instance.listNames((byte) 0));
        assertNull(stored());

        // Categories > My places: Edit opens the place's fields, Delete removes it.
        saveAtCursor("Nhà tôi", "12 Lê Lợi");
        Emulator.menu(Strings.categoriesItem);
        Emulator.awaitTitle(Strings.categoriesItem);
        Emulator.select(Emulator.indexOf(Strings.placeTypes[0]));
        SearchForm list = (SearchForm) Emulator.awaitTitle(Strings.resultsTitle);
        Emulator.choose((ChoiceGroup) list.get(1), "Nhà tôi");
        Emulator.command(Emulator.commandLabeled(Strings.editLabel));
        edit = Emulator.await(EditForm.class);
        assertEquals("Nhà tôi", ((TextField) edit.get(0)).getString());
        assertEquals("12 Lê Lợi", ((TextField) edit.get(1)).getString());
        Emulator.command(AppController.getCancelCommand(AppState.controller));
        Emulator.await(() -> Emulator.current() == list);
        Emulator.command(Emulator.commandLabeled(Strings.deleteLabel));
        assertNull(PlaceManager.instance.listNames((byte) 0));
        assertNull(stored());
    }
}
