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
        gotoCommand = new Command(Strings.selectLabel, Command.SCREEN, 1);
        queryField = new TextField(Strings.searchLabel, null, 120, TextField.ANY);
        resultsGroup = new ChoiceGroup(Strings.resultsLabel, ChoiceGroup.EXCLUSIVE);
        append(queryField);
        append(resultsGroup);
        addCommand(AppController.getBackCommand(controller));
        addCommand(AppController.getSearchCommand(controller));
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == AppController.getBackCommand(controller)) {
            AppController.getDisplay(controller).setCurrent(AppController.getMapScreen(controller));
            return;
        }
        if (command == AppController.getSearchCommand(controller)) {
            // Old results and the action commands are removed before the new search starts.
            resultsGroup.deleteAll();
            removeCommand(gotoCommand);
            removeCommand(controller.confirmCommand);
            // The work runs on a new thread, so this command callback returns at once.
            new Thread(new CommandRefreshTask(this)).start();
            return;
        }
        if (command == controller.confirmCommand) {
            int selectedIndex = resultsGroup.getSelectedIndex();
            // Looks up the place by the title shown in the list; if none matches, nothing happens.
            Place place = MapView.places.findPlace(resultsGroup.getString(selectedIndex));
            if (place != null) {
                controller.recordForm.showRecord(place, false);
                return;
            }
        } else {
            int selectedIndex;
            // Acts only when an item is selected, since getSelectedIndex returns -1 otherwise.
            if (command == gotoCommand && (selectedIndex = resultsGroup.getSelectedIndex()) > -1) {
                MapView.places.gotoPlace(resultsGroup.getString(selectedIndex));
                AppController.getDisplay(controller).setCurrent(AppController.getMapScreen(controller));
            }
        }
    }

    static void search(AccountForm form) {
        // The cursor longitude and latitude are sent as x and y, in degrees times 100000.
        String query = AppController.encodeParam(form.controller, form.queryField.getString().trim());
        int x = AppState.getLongitude();
        int y = AppState.getLatitude();
        String url = "search.php?t=search&s=" + query + "&x=" + x + "&y=" + y + "&sid=" + MMap.sessionId;
        form.resultsGroup.deleteAll();
        // Passes 3, the same value each new result gets as its format below.
        MapView.places.removeTemporaryPlaces((byte) 3);
        ResourceLoader.log(url);
        try {
            byte[] response = ResourceLoader.fetch(AppController.baseUrl + url);
            String body = new String(response, "UTF-8");
            // A body starting with "err" is shown without its first four characters; for example,
            // "err|none" shows "none".
            if (!body.startsWith("err")) {
                String[] fields = ResourceLoader.split(body, '|');
                if (fields.length > 0) {
                    // Each record is 10 fields, and only the first nine are used. A trailing
                    // partial record is skipped; for example, 25 fields give records at 0 and 10,
                    // and 20 is dropped because 29 is not below 25.
                    for(int i = 0; i < fields.length; i += 10) {
                        if (i + 9 < fields.length) {
                            Place place = new Place();
                            place.serial = Integer.parseInt(fields[i]);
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
                    ResourceLoader.log("n search place " + form.resultsGroup.size());
                }
            } else {
                form.controller.showMessage(body.substring(4));
            }
        } catch (Exception error) {
            form.controller.showMessage(Strings.errorPrefix + error.toString());
        }
    }

    /**
     * Accessor for the goto command.
     */
    static Command getGotoCommand(AccountForm form) {
        return form.gotoCommand;
    }
}
