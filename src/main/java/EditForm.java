/*
 * Shows a form for creating a new Place or editing an existing one. editRecord fills the six text
 * fields from a record, or blanks them when the record is null. It remembers the screen that was
 * showing and then displays the form. On OK, commandAction trims every field. It then builds a new
 * Place at placeX/placeY and inserts it through MapView.places, or it writes the values back into
 * the same record and saves it. After either, it shows the map screen. Cancel returns to the
 * remembered screen without saving anything.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

final class EditForm extends Form implements CommandListener {
    /**
     * Used only when OK creates a new place, so the caller must set them before the user confirms
     * editRecord(null).
     */
    public int placeX, placeY;
    /**
     * Null means OK creates a new Place; otherwise OK changes this same object, so any other
     * holder of it sees the new values.
     */
    private Place currentRecord;
    private AppController owner;
    private TextField nameField, titleField,phoneField,addressField,categoryField,websiteField;
    private Displayable previousScreen;
    public EditForm(AppController c) {
        super(Strings.editTitle);
        owner = c;
        // setString with a value longer than the maximum size throws IllegalArgumentException, so
        // editRecord lets the title, category and website fields grow to a longer stored value
        // (a received SMS or a server's place).
        nameField = new TextField(Strings.labelName, null, 50, TextField.ANY);
        titleField = new TextField(Strings.labelTitle, null, 50, TextField.ANY);
        phoneField = new TextField(Strings.labelPhone, null, 50, TextField.PHONENUMBER);
        addressField = new TextField(Strings.labelAddress, null, 120, TextField.ANY);
        categoryField = new TextField(Strings.labelCategory, null, 20, TextField.ANY);
        websiteField = new TextField(Strings.labelWebsite, null, 20, TextField.ANY);
        // Appending order, not construction order, decides the on-screen order: title, address,
        // name, category, website, phone.
        append(titleField);
        append(addressField);
        append(nameField);
        append(categoryField);
        append(websiteField);
        append(phoneField);
        addCommand(AppController.getOkCommand(c));
        addCommand(AppController.getCancelCommand(c));
        setCommandListener(this);
    }
 
    public final void commandAction(Command c, Displayable d) {
        if (c == AppController.getOkCommand(owner)) {
            // Trimmed values are stored, so leading or trailing spaces typed by the user are never
            // saved.
            String title = titleField.getString().trim();
            String address = addressField.getString().trim();
            String name = nameField.getString().trim();
            String phone = phoneField.getString().trim();
            String category = categoryField.getString().trim();
            String website = websiteField.getString().trim();
           
            if (currentRecord == null) {
            	Place place = new Place(title, name, phone, address, category, website, placeX, placeY, 1);
                MapView.places.insertPlace(place);
           } else {
                // Fields are assigned one by one on the existing object before saveRecord persists
                // it.
                currentRecord.title = title;
                currentRecord.name = name;
                currentRecord.phone = phone;
                currentRecord.address = address;
                currentRecord.category = category;
                currentRecord.website = website;
                MapView.places.saveRecord(currentRecord);
           }
           // A confirmed edit always goes to the map screen, even when the form was opened from
           // another screen.
           AppController.getDisplay(owner).setCurrent(AppController.getMapScreen(owner));
        }
       if (c == AppController.getCancelCommand(owner)) {
            AppController.getDisplay(owner).setCurrent(previousScreen);
        }
    }

    public final void editRecord(Place record) {
        currentRecord = record;
        if (record != null) {
            // Example: a 70-character stored title raises the limit to 70, while a 30-character
            // one leaves it at 50; the raised limit stays for later calls, including the blank
            // case below.
            titleField.setMaxSize(Math.max(50, record.title.length()));
            titleField.setString(record.title);
            addressField.setString(record.address);
            nameField.setString(record.name);
            categoryField.setMaxSize(Math.max(20, record.category.length()));
            categoryField.setString(record.category);
            websiteField.setMaxSize(Math.max(20, record.website.length()));
            websiteField.setString(record.website);
            phoneField.setString(record.phone);
          
         
        } else {
            titleField.setString("");
            addressField.setString("");
            nameField.setString("");
            categoryField.setString("");
            websiteField.setString("");
            phoneField.setString("");

        }
        // Captured before setCurrent(this), so Cancel returns to whatever screen opened the
        // editor, such as the info form.
        previousScreen = AppController.getDisplay(owner).getCurrent();
        AppController.getDisplay(owner).setCurrent(this);
       
    }
  }
