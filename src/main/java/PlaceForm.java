import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

final class PlaceForm extends Form implements CommandListener {
	final ScreenManager owner;
	TextField titleField;
	TextField nameField;
	TextField phoneField;
	TextField addressField;
	TextField categoryField;
	TextField websiteField;
	public int latitude;
	public int longitude;

	public PlaceForm(ScreenManager owner) {
		super(Lang.placeTitle);

		this.owner = owner;

		titleField = new TextField(Lang.titleLabel, null, 50, TextField.ANY);
		nameField = new TextField(Lang.nameLabel, null, 50, TextField.ANY);
		phoneField = new TextField(Lang.phoneLabel, null, 50, TextField.PHONENUMBER);
		addressField = new TextField(Lang.addressLabel, null, 120, TextField.ANY);
		categoryField = new TextField(Lang.categoryLabel, null, 20,
				TextField.ANY);
		websiteField = new TextField(Lang.websiteLabel, null, 20, TextField.ANY);

		append(nameField);
		append(addressField);
		append(titleField);
		append(categoryField);
		append(websiteField);
		append(phoneField);

		addCommand(ScreenManager.getSaveCommand(owner));
		addCommand(ScreenManager.getCancelCommand(owner));
		setCommandListener(this);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == ScreenManager.getSaveCommand(owner)) {
			String name = nameField.getString().trim();
			String address = addressField.getString().trim();
			String title = titleField.getString().trim();
			String phone = phoneField.getString().trim();
			String category = categoryField.getString().trim();
			String website = websiteField.getString().trim();
			Place p = new Place(name, title, phone, address, category, website, latitude, longitude, 1);
			new Thread(new ItemSetTask(this, p)).start();
		}
		if (command == ScreenManager.getCancelCommand(owner)) ScreenManager.getDisplay(owner).setCurrent(ScreenManager.getMainScreen(owner));
	}
}
