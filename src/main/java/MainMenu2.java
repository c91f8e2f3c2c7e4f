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
		// The main form entry is offered only below level 5.
		if (controller.mainForm.level < 5) append(Strings.mainFormItem, null);
		append(Strings.categoriesItem, null);
		append(Strings.mapItem, null);
		append(Strings.optionsItem, null);
		append(Strings.searchItem, null);
		append(Strings.settingsItem, null);
		append(Strings.placeNamesItem, null);
		
		append(Strings.loadItem, null);
		addCommand(AppController.getBackCommand(controller));
		
		setCommandListener(this);
	}

	/**
	 * Responds to the back command and to menu selections.
	 */
	public final void commandAction(Command c, Displayable d) {
		if (c == AppController.getBackCommand(this.controller)) {
			AppController.getDisplay(this.controller).setCurrent(AppController.getPlaceForm(this.controller));
		}
		if (c == List.SELECT_COMMAND) {
			// Items are matched by reference to the Strings constants that were appended.
			String selected = getString(getSelectedIndex());
			if (selected == Strings.mainFormItem) {
				AppController.getDisplay(this.controller).setCurrent(this.controller.mainForm);
			} else if (selected == Strings.categoriesItem) {
				// Below load state 2 there is no data, and the alert returns to the place form.
				if (AppState.mapView.loadState < 2) {
					this.controller.showAlert(Strings.noDataMessage, AppController.getPlaceForm(this.controller));
				} else {
					AppController.getNameList(this.controller).deleteAll();
					AppController.getNameList(this.controller).append(Strings.allCategoriesItem, null);
					// Empty categories are skipped, so list positions stop matching category
					// numbers. Position 0 is always the all-categories item.
					for (int cat = 0; cat < PlaceManager.typeCount; cat++) {
						int count = MapView.places.countNames((byte) cat);
						if (count > 0) {
							byte iconIndex = MapView.places.typeIcons[cat];
							AppController.getNameList(this.controller).append(Strings.categoryNames[cat],
									iconIndex >= 0 ? MapView.places.placeIcon.images[iconIndex] : null);
						}
					}
					AppController.getNameList(this.controller).setTitle(Strings.categoriesItem);
					AppController.getDisplay(this.controller).setCurrent(AppController.getNameList(this.controller));
				}
			} else if (selected == Strings.mapItem) {
				if (MMap.mapPath == "") {
					this.controller.showAlert(Strings.noMapMessage, this.controller.alertScreen);
				} else {
					AppController.getDisplay(this.controller).setCurrent(AppController.getMapScreen(this.controller));
				}
			} else if (selected == Strings.searchItem) {
				// Type 0 is used here to fetch every name, and null means no data.
				String[] allNames = PlaceManager.instance.listNames((byte) 0);
				if (allNames == null) {
					this.controller.showAlert(Strings.noDataMessage);
				} else {
					// Resetting results, title and query makes each visit start with the full
					// unfiltered list.
					AppController.getSearchForm(this.controller).setResults(allNames, allNames.length);
					AppController.getSearchForm(this.controller).setTitle(Strings.searchTitle);
					AppController.getSearchForm(this.controller).addCommand(this.controller.clearCommand);
					AppController.getSearchForm(this.controller).queryField.setString("");
					AppController.getDisplay(this.controller).setCurrent(AppController.getSearchForm(this.controller));
				}
			} else if (selected == Strings.optionsItem) {
				AppController.getDisplay(this.controller).setCurrent(AppController.getOptionsScreen(this.controller));
			} else if (selected == Strings.settingsItem) {
				AppController.getDisplay(this.controller).setCurrent(this.controller.settingsForm);
			} else if (selected == Strings.placeNamesItem) {
				AppController.getNameList(this.controller).deleteAll();
				// Only the first nameCount entries of names are copied.
				for (int cat = 0; cat < AppController.getPlaceForm(this.controller).nameCount; cat++) {
					AppController.getNameList(this.controller).append(AppController.getPlaceForm(this.controller).names[cat], null);
				}
				AppController.getNameList(this.controller).setTitle(Strings.placeNamesItem);
				AppController.getDisplay(this.controller).setCurrent(AppController.getNameList(this.controller));
			} else if (selected == Strings.mainFormItem) {
				AppController.getDisplay(this.controller).setCurrent(this.controller.mainForm);
			} else if (selected == Strings.loadItem) {
				MMap.instance.load();
			}
		}
	}
}
