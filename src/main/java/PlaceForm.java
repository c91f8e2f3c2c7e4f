/*
 * Form that collects the text details of a new place whose latitude and longitude are set by the
 * caller. On OK it builds a Place with format 1 and hands it to an ItemSetTask on a new thread.
 * Cancel returns to the owner's map screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

final class PlaceForm extends Form implements CommandListener {
	final AppController owner;
	TextField titleField;
	TextField nameField;
	TextField phoneField;
	TextField addressField;
	TextField categoryField;
	TextField websiteField;
	/**
	 * The form never sets these itself; the caller must assign both before OK is pressed, since
	 * they are copied into the Place unchanged.
	 */
	public int latitude;
	public int longitude;

	public PlaceForm(AppController owner) {
		super(Strings.placeTitle);

		this.owner = owner;

		titleField = new TextField(Strings.titleLabel, null, 50, TextField.ANY);
		nameField = new TextField(Strings.nameLabel, null, 50, TextField.ANY);
		phoneField = new TextField(Strings.phoneLabel, null, 50, TextField.PHONENUMBER);
		addressField = new TextField(Strings.addressLabel, null, 120, TextField.ANY);
		categoryField = new TextField(Strings.categoryLabel, null, 20,
				TextField.ANY);
		websiteField = new TextField(Strings.websiteLabel, null, 20, TextField.ANY);

		append(nameField);
		append(addressField);
		append(titleField);
		append(categoryField);
		append(websiteField);
		append(phoneField);

		addCommand(AppController.getOkCommand(owner));
		addCommand(AppController.getCancelCommand(owner));
		setCommandListener(this);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == AppController.getOkCommand(owner)) {
			String name = nameField.getString().trim();
			String address = addressField.getString().trim();
			String title = titleField.getString().trim();
			String phone = phoneField.getString().trim();
			String category = categoryField.getString().trim();
			String website = websiteField.getString().trim();
			// Every value is trimmed, so an entry of only spaces becomes an empty string. The
			// constructor also gives the place revision -1 and flags 0.
			Place p = new Place(title, name, phone, address, category, website, latitude, longitude, 1);
			// The save runs on its own thread so this handler returns at once; this branch does
			// not change the displayed screen.
			new Thread(new ItemSetTask(this, p)).start();
		}
		if (command == AppController.getCancelCommand(owner)) AppController.getDisplay(owner).setCurrent(AppController.getMapScreen(owner));
	}
}
