/*
 * Displays a Place's fields and coordinates as read-only text. showRecord fills the items,
 * remembers the screen that was showing, and adds Edit and Delete only for editable records. It
 * then shows this form. commandAction sends Back to the remembered screen and hands Edit to the
 * owner's edit form. Delete removes the record through PlaceManager and then shows the map screen.
 * Both Edit and Delete act on the record given to the last showRecord call.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class InfoForm extends Form implements CommandListener {
    private AppController owner;
    private StringItem nameText,phoneText,titleText,addressText,categoryText,websiteText,longitudeText,latitudeText;
    private Place currentRecord;
    private Displayable previousScreen;
    public InfoForm(AppController c) {
        super("");
        owner = c;
        nameText = new StringItem(Strings.labelName, "");
        phoneText = new StringItem(Strings.labelPhone, "");
        titleText = new StringItem(Strings.labelTitle, "");
        addressText = new StringItem(Strings.labelAddress, "");
        categoryText = new StringItem(Strings.labelCategory, "");
        websiteText = new StringItem(Strings.labelWebsite, "");
        longitudeText = new StringItem(Strings.labelLongitude, "");
        latitudeText = new StringItem(Strings.labelLatitude, "");
        append(titleText);
        append(addressText);
        append(nameText);
        append(categoryText);
        append(websiteText);
        append(phoneText);
        append(longitudeText);
        append(latitudeText);
        // Edit and Delete are added only for editable records, in showRecord.
        addCommand(AppController.getBackCommand(c));
    
        setCommandListener(this);
    }
 
    public final void commandAction(Command c, Displayable d) {
        // Before the first showRecord there is no screen to return to, so Back does nothing.
        if (c == AppController.getBackCommand(owner) && 
        		previousScreen != null) {
             AppController.getDisplay(owner).setCurrent(previousScreen);
        }
        if(c ==AppController.getEditCommand(owner) ){
        	// editRecord captures this form as its previous screen, so Cancel in the editor comes
        	// back here.
        	owner.editForm.editRecord(currentRecord);
        	}
        if (c == AppController.getDeleteCommand(owner)) {
        	// Deletes the displayed record, then returns to the map screen.
        	PlaceManager.instance.removePlace(currentRecord);
           // After a delete the map is shown rather than the previous screen, since the record
           // shown here no longer exists.
           AppController.getDisplay(owner).setCurrent(AppController.getMapScreen(owner));
          
        }
    }

    public final void showRecord(Place record,boolean isEditable) {
        // Read before setCurrent(this), so it refers to the screen that asked for the info.
        previousScreen = AppController.getDisplay(owner).getCurrent();
        titleText.setText(record.title);
        nameText.setText(record.name);
        categoryText.setText(record.category);
        websiteText.setText(record.website);
        phoneText.setText(record.phone);
        addressText.setText(record.address);
        // The stored coordinate values are shown exactly as held, through string concatenation.
        longitudeText.setText(""+record.longitude);
        latitudeText.setText(""+record.latitude);

        // LCDUI ignores adding a command that is already present and removing one that is absent,
        // so repeated calls with the same flag have no effect.
        if(isEditable) {
        addCommand(AppController.getEditCommand(owner));
        addCommand(AppController.getDeleteCommand(owner));
        }    
        else {
        	removeCommand(AppController.getEditCommand(owner));
            removeCommand(AppController.getDeleteCommand(owner));

           }
        // Set after the items are filled; the Edit and Delete handlers both read it.
        currentRecord = record;
        AppController.getDisplay(owner).setCurrent(this);
    }
}
