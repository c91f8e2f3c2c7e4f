/*
 * Builds the app's main menu as an implicit list and turns each selection into a screen change on
 * the controller's display. Most items fill and show a screen owned by the controller: the name
 * list (categories or help topics), the search form or another menu. Back returns to the map
 * screen. Selections are matched by comparing the chosen item's string with the Strings constants
 * the list was built from.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class MainMenu2 extends List implements CommandListener {
	private AppController controller;

	/**
	 * Creates and sets up the main menu list.
	 * @param controller the parent application
	 */
	public MainMenu2(AppController controller) {
		super(Strings.menuTitle, List.IMPLICIT);
		
		this.controller = controller;
		// The first item is added only when helpForm.remaining is below 5, so item indexes shift
		// by one between the two cases; selection therefore goes by string, not index.
		if (controller.helpForm.remaining < 5) append(Strings.mainFormItem, null);
		append(Strings.categoriesItem, null);
		append(Strings.mapItem, null);
		append(Strings.optionsItem, null);
		append(Strings.searchItem, null);
		append(Strings.settingsItem, null);
		append(Strings.helpTopicsItem, null);
		
		append(Strings.loadItem, null);
		// commandAction compares against this same getter's result, so it must return the same
		// Command object on each call.
		addCommand(AppController.getBackCommand(controller));
		
		setCommandListener(this);
	}

	/**
	 * Responds to the back command and to menu selections.
	 */
	public final void commandAction(Command c, Displayable d) {
		if (c == AppController.getBackCommand(this.controller)) {
			AppController.getDisplay(this.controller).setCurrent(AppController.getMapScreen(this.controller));
		}
		// Back and select are checked separately; a command matches at most one of them.
		if (c == List.SELECT_COMMAND) {
			String selected = getString(getSelectedIndex());
			if (selected == Strings.mainFormItem) {
				AppController.getDisplay(this.controller).setCurrent(this.controller.helpForm);
			} else if (selected == Strings.categoriesItem) {
				// Below load state 2 there is no data, and the alert returns to the map screen.
				if (AppState.mapView.loadState < 2) {
					this.controller.showMessageOn(Strings.noDataMessage, AppController.getMapScreen(this.controller));
				} else {
					// The name list is shared with the help-topics branch, so it is cleared and
					// retitled each time.
					AppController.getNameList(this.controller).deleteAll();
					AppController.getNameList(this.controller).append(Strings.allCategoriesItem, null);
					// Only categories with at least one name are listed, so list positions need
					// not match category numbers: if category 1 is empty, category 2 sits at index
					// 2, right after the all-categories entry at 0 and category 0 at 1.
					for (int cat = 0; cat < PlaceManager.typeCount; cat++) {
						int count = MapView.places.countNames((byte) cat);
						if (count > 0) {
							byte iconIndex = MapView.places.typeIcons[cat];
							// A negative typeIcons entry means the entry is shown without an
							// image.
							AppController.getNameList(this.controller).append(Strings.placeTypes[cat],
									iconIndex >= 0 ? MapView.places.placeIcon.frames[iconIndex] : null);
						}
					}
					AppController.getNameList(this.controller).setTitle(Strings.categoriesItem);
					AppController.getDisplay(this.controller).setCurrent(AppController.getNameList(this.controller));
				}
			} else if (selected == Strings.mapItem) {
				if (AppState.mapView.fileName == "") {
					this.controller.showMessageOn(Strings.noMapMessage, this.controller.mainMenu);
				} else {
					AppController.getDisplay(this.controller).setCurrent(AppController.getMapScreen(this.controller));
				}
			} else if (selected == Strings.searchItem) {
				// Lists names of type 0; a null result is reported as no data instead of opening
				// an empty search.
				String[] allNames = PlaceManager.instance.listNames((byte) 0);
				if (allNames == null) {
					this.controller.showMessage(Strings.noDataMessage);
				} else {
					AppController.getSearchForm(this.controller).setResults(allNames, allNames.length);
					AppController.getSearchForm(this.controller).setTitle(Strings.searchTitle);
					AppController.getSearchForm(this.controller).addCommand(this.controller.confirmCommand);
					// Clears any query left over from an earlier search.
					AppController.getSearchForm(this.controller).queryField.setString("");
					AppController.getDisplay(this.controller).setCurrent(AppController.getSearchForm(this.controller));
				}
			} else if (selected == Strings.optionsItem) {
				AppController.getDisplay(this.controller).setCurrent(this.controller.mainMenu);
			} else if (selected == Strings.settingsItem) {
				AppController.getDisplay(this.controller).setCurrent(AppController.getCursorMenu(this.controller));
			} else if (selected == Strings.helpTopicsItem) {
				AppController.getNameList(this.controller).deleteAll();
				// Only the first helpCount entries of helpTitles are copied.
				for (int topic = 0; topic < AppController.getMapScreen(this.controller).helpCount; topic++) {
					AppController.getNameList(this.controller).append(AppController.getMapScreen(this.controller).helpTitles[topic], null);
				}
				AppController.getNameList(this.controller).setTitle(Strings.helpTopicsItem);
				AppController.getDisplay(this.controller).setCurrent(AppController.getNameList(this.controller));
			} else if (selected == Strings.mainFormItem) {
				AppController.getDisplay(this.controller).setCurrent(this.controller.helpForm);
			} else if (selected == Strings.loadItem) {
				// Quits through the shared MMap instance rather than through the controller.
				MMap.instance.quit();
			}
		}
	}
}
