/*
 * Presents five actions as an implicit list. When the list's select command or the shared choose
 * command fires, it runs the action at the selected index; Back returns to the map screen.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class MenuList extends List 
			implements CommandListener 
{
	private AppController owner;

	public MenuList(AppController ctrl) 
	{
		super(Strings.menuTitle, Choice.IMPLICIT, new String[] 
		{
				Strings.menuCursorInfo, 
				Strings.menuStarAction, 
				Strings.menuHashAction, 
				Strings.menuListScreen, 
				Strings.menuAddPlace
		}, null);
		this.owner = ctrl;
		addCommand(AppController.getBackCommand(ctrl));
		setCommandListener(this);
	}

	public final void commandAction(Command cmd, Displayable displayable) 
	{
		if (cmd == AppController.getBackCommand(owner)) 
		{
			AppController.getDisplay(owner).setCurrent(AppController.getMapScreen(owner));
		} 
		else if ((cmd == List.SELECT_COMMAND) || (cmd == AppController.getChooseCommand(owner))) 
		{
			// Indices 0 to 4 follow the order of the strings passed to the constructor, and any
			// other index does nothing.
			switch (getSelectedIndex()) 
			{
				// Opens the record editor for a new entry, positioned from AppState's current
				// longitude and latitude.
				case 0:
					owner.editForm.placeX = AppState.getLongitude();
					owner.editForm.placeY = AppState.getLatitude();
					owner.editForm.editRecord(null);
					break;
				// Sets the route start, as the star key does on the map, then returns to the map
				// screen.
				case 1:
					MapView.map.setStartNode();
					AppController.getDisplay(owner).setCurrent(
							AppController.getMapScreen(owner));
					break;
				// Sets the route end, as the hash key does on the map, then returns to the map
				// screen.
				case 2:
					MapView.map.setEndNode();
					AppController.getDisplay(owner).setCurrent(
							AppController.getMapScreen(owner));
					break;
				case 3:
					AppController.getDisplay(owner).setCurrent(owner.smsForm);
					break;
				case 4:
					// Reuses one place form. Every text field is cleared so no earlier entry
					// carries over, and the coordinates are filled from AppState before the form
					// is shown.
					PlaceForm form = owner.placeForm;
					form.latitude = AppState.getLongitude();
					form.longitude = AppState.getLatitude();
					form.nameField.setString("");
					form.addressField.setString("");
					form.titleField.setString("");
					form.categoryField.setString("");
					form.websiteField.setString("");
					form.phoneField.setString("");
					AppController.getDisplay(form.owner).setCurrent(form);
					break;
			}
		}
	}
}
