/*
 * Place search screen whose work runs off the UI thread. The search command clears old results and
 * its action commands, then starts a CommandRefreshTask with this form. The static search method
 * queries the server with the typed text, the cursor position and the session id. It adds each
 * returned place to the map's place list and its title to the choice list. Selecting a result
 * either opens its record or moves the map to it.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

// Place search screen
public final class AccountForm extends Form implements CommandListener {

    private Command gotoCommand;
    private TextField queryField;
    private ChoiceGroup resultsGroup;
    final AppController controller;

    public AccountForm(AppController controller) {
        super(Strings.accountTitle);
        this.controller = controller;
        // Goto command; it is removed at the start of each search.
        gotoCommand = new Command(Strings.selectLabel, 1, 1);
        queryField = new TextField(Strings.searchLabel, null, 120, 0);
        resultsGroup = new ChoiceGroup(Strings.resultsLabel, 1);
        ((Form) this).append(queryField);
        ((Form) this).append(resultsGroup);
        ((Displayable) this).addCommand(AppController.getBackCommand(controller));
        ((Displayable) this).addCommand(AppController.getSearchCommand(controller));
        ((Displayable) this).setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == AppController.getBackCommand(controller)) {
            AppController.getDisplay(controller).setCurrent(AppController.getMapScreen(controller));
            return;
        }
        if (command == AppController.getSearchCommand(controller)) {
            // Old results and the action commands are removed before the new search starts.
            resultsGroup.deleteAll();
            ((Displayable) this).removeCommand(gotoCommand);
            ((Displayable) this).removeCommand(controller.confirmCommand);
            // The work runs on a new thread, so this command callback returns at once.
            new Thread(new CommandRefreshTask(this)).start();
            return;
        }
        if (command == controller.confirmCommand) {
            int selectedIndex = resultsGroup.getSelectedIndex();
            Place place;
            // Looks up the place by the title shown in the list; if none matches, nothing happens.
            if ((place = MapView.places.findPlace(resultsGroup.getString(selectedIndex))) != null) {
                controller.eventForm.showRecord(place, false);
                return;
            }
        } else {
            int selectedIndex;
            // Acts only when an item is selected, since getSelectedIndex returns -1 otherwise.
            if (command == gotoCommand && (selectedIndex = resultsGroup.getSelectedIndex()) > -1) {
                String string = resultsGroup.getString(selectedIndex);
                MapView.places.gotoPlace(string);
                AppController.getDisplay(controller).setCurrent(AppController.getMapScreen(controller));
            }
        }
    }

    static void search(AccountForm form) {
        // The cursor longitude and latitude are sent as x and y, in degrees times 100000.
        String query = AppController.encodeParam(form.controller, form.queryField.getString().trim());
        int x = AppState.getLongitude();
        int y = AppState.getLatitude();
        String url = new StringBuffer("search.php?t=search&s=").append(query).append("&x=").append(x).append("&y=").append(y).append("&sid=").append(MMap.sessionId).toString();
        form.resultsGroup.deleteAll();
        // Passes 3, the same value each new result gets as its format below.
        MapView.places.removeTemporaryPlaces((byte) 3);
        ResourceLoader.log(url);
        try {
            byte[] response = ResourceLoader.fetch(new StringBuffer(String.valueOf(AppController.baseUrl)).append(url).toString());
            String body;
            // A body starting with "err" is shown without its first four characters; for example,
            // "err|none" shows "none".
            if (!(body = new String(response, "UTF-8")).startsWith("err")) {
                String[] fields;
                if ((fields = ResourceLoader.split(body, '|')).length > 0) {
                    // Each record is 10 fields, and only the first nine are used. A trailing
                    // partial record is skipped; for example, 25 fields give records at 0 and 10,
                    // and 20 is dropped because 29 is not below 25.
                    for(int i = 0; i < fields.length; i += 10) {
                        if (i + 9 < fields.length) {
                            Place place;
                            (place = new Place()).serial = Integer.parseInt(fields[i]);
                            place.title = fields[i + 1];
                            place.address = fields[i + 2];
                            place.name = fields[i + 3];
                            place.category = fields[i + 4];
                            place.website = fields[i + 5];
                            place.phone = fields[i + 6];
                            // Latitude and longitude are parsed as integers, as given by the
                            // server.
                            place.latitude = Integer.parseInt(fields[i + 7]);
                            place.longitude = Integer.parseInt(fields[i + 8]);
                            place.format = 3;
                            MapView.places.addPlace(place);
                            form.resultsGroup.append(place.title, null);
                        }
                    }
                    ResourceLoader.log(new StringBuffer("n search place ").append(form.resultsGroup.size()).toString());
                }
            } else {
                form.controller.showMessage(body.substring(4));
            }
        } catch (Exception error) {
            form.controller.showMessage(new StringBuffer(String.valueOf(Strings.errorPrefix)).append(error.toString()).toString());
        }
    }

    /**
     * Accessor for the goto command.
     */
    static Command getGotoCommand(AccountForm form) {
        return form.gotoCommand;
    }
}
