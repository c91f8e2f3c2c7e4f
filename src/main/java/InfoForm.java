import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Shows one Place. Back returns to whatever screen was current when showRecord was called.
 */
public final class InfoForm extends Form implements CommandListener {
    private AppController owner;
    private StringItem speedItem,titleItem,nameItem,addressItem,phoneItem,noteItem,latitudeItem,longitudeItem;
    private Place currentRecord;
    private Displayable previousScreen;
    public InfoForm(AppController c) {
        super("");
        owner = c;
        speedItem = new StringItem(Strings.labelName, "");
        titleItem = new StringItem(Strings.labelPhone, "");
        nameItem = new StringItem(Strings.labelTitle, "");
        addressItem = new StringItem(Strings.labelAddress, "");
        phoneItem = new StringItem(Strings.labelCategory, "");
        noteItem = new StringItem(Strings.labelWebsite, "");
        latitudeItem = new StringItem(Strings.labelLongitude, "");
        longitudeItem = new StringItem(Strings.labelLatitude, "");
        append(nameItem);
        append(addressItem);
        append(speedItem);
        append(phoneItem);
        append(noteItem);
        append(titleItem);
        append(latitudeItem);
        append(longitudeItem);
        // Edit and Update are added only for editable records, in showRecord.
        addCommand(AppController.getBackCommand(c));
    
        setCommandListener(this);
    }
 
    /**
     * Each command is checked on its own. Back does nothing when no previous screen has been
     * captured.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == AppController.getBackCommand(owner) && 
        		previousScreen != null) {
             AppController.getDisplay(owner).setCurrent(previousScreen);
        }
        if(c ==AppController.getViewCommand(owner) ){
        	owner.mapView.editRecord(currentRecord);
        	}
        if (c == AppController.getDeleteCommand(owner)) {
        	// Pushes the displayed record, then returns to the main screen.
        	PlaceManager.instance.updatePlace(currentRecord);
           AppController.getDisplay(owner).setCurrent(AppController.getMapScreen(owner));
          
        }
    }

    public final void showRecord(Place record,boolean isEditable) {
        // Captured before setCurrent(this), so it is the caller's screen.
        previousScreen = AppController.getDisplay(owner).getCurrent();
        nameItem.setText(record.title);
        speedItem.setText(record.name);
        phoneItem.setText(record.category);
        noteItem.setText(record.website);
        titleItem.setText(record.phone);
        addressItem.setText(record.address);
        latitudeItem.setText(""+record.longitude);
        longitudeItem.setText(""+record.latitude);

        // Adding a command that is already on the form has no effect, so repeated calls do not
        // duplicate commands.
        if(isEditable) {
        addCommand(AppController.getViewCommand(owner));
        addCommand(AppController.getDeleteCommand(owner));
        }    
        else {
        	removeCommand(AppController.getViewCommand(owner));
            removeCommand(AppController.getDeleteCommand(owner));

           }
        currentRecord = record;
        AppController.getDisplay(owner).setCurrent(this);
    }
}
