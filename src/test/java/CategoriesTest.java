import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** Job 6: MainMenu2 categories: place types of the map, a type's names, the street search. */
public class CategoriesTest {

    private static void openCategories() throws Exception {
        Emulator.menu(Strings.categoriesItem);
        Emulator.awaitTitle(Strings.categoriesItem);
    }

    @Test
    public void categoriesGoToPlacesAndStreetSearchFiltersAndSetsRouteEnds() throws Exception {
        Emulator.startOnMap(0); // TP HCM
        openCategories();
        List categories = (List) Emulator.current();
        // Streets first, then only the types present: 1-9, 12-14 and the type 29 labels.
        assertEquals(Strings.allCategoriesItem, categories.getString(0));
        assertEquals(14, categories.size());

        // A type with one name goes straight to it (UBND at -48, 112).
        Emulator.select(Emulator.indexOf(Strings.placeTypes[1]));
        Emulator.await(() -> Emulator.current() == MMap.appState);
        assertEquals(-48, AppState.mapView.centerX);
        assertEquals(112, AppState.mapView.centerY);

        // A type with several names lists them; Go to moves there (Rex at 45, 57).
        openCategories();
        Emulator.select(Emulator.indexOf(Strings.placeTypes[4]));
        SearchForm form = (SearchForm) Emulator.awaitTitle(Strings.resultsTitle);
        ChoiceGroup results = (ChoiceGroup) form.get(1);
        assertEquals(4, results.size());
        Emulator.choose(results, "Khách sạn Rex");
        Emulator.command(Emulator.commandLabeled(Strings.selectLabel));
        Emulator.await(() -> Emulator.current() == MMap.appState);
        assertEquals(45, AppState.mapView.centerX);
        assertEquals(57, AppState.mapView.centerY);

        // First entry: the street list, filtered as the user types; Go to, set start, set end.
        openCategories();
        Emulator.select(0);
        form = (SearchForm) Emulator.awaitTitle(Strings.tileListTitle);
        ChoiceGroup streets = (ChoiceGroup) form.get(1);
        assertEquals(10, streets.size()); // 14 named streets, 10 shown
        form.queryField.setString("le ");
        Emulator.await(() -> streets.size() == 3); // Lê Lợi, Lê Duẩn, Lê Thánh Tôn
        Emulator.choose(streets, "Lê Duẩn");
        Emulator.command(Emulator.commandLabeled(Strings.selectLabel));
        assertEquals(3, MapView.map.selectedIndex);
        openCategories();
        Emulator.select(0);
        Emulator.awaitTitle(Strings.tileListTitle);
        form.queryField.setString("ham");
        Emulator.await(() -> streets.size() == 1);
        Emulator.command(Emulator.commandLabeled(Strings.startLabel));
        assertEquals(1, MapView.map.selectedIndex);
        assertTrue(MapView.map.startIndex >= 0); // a segment at the street's start is the route start
    }
}
