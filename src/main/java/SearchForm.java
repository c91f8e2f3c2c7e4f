/*
 * Form that lets the user narrow a result list by typing and then act on one entry. setResults
 * copies the non-empty results into the owner's parallel name and key arrays, shows the first ten,
 * resets the last query, and starts a FilterTask on a new thread. filterResults rebuilds the
 * visible list whenever the query text differs from the last one seen. Commands act on the
 * selected entry: depending on the form title, they select a map tile or go to a place, may mark a
 * route start or end node, and then return to the map.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class SearchForm extends Form implements CommandListener {
    private AppController owner;
    private Command selectCommand;
    private Command startCommand;
    private Command endCommand;
    TextField queryField;
    private ChoiceGroup resultGroup;
    /**
     * Set true when results are loaded. It is cleared on every command path that switches back to
     * the map screen.
     */
    public boolean searching;
    
    public SearchForm(AppController owner) {
        super(Strings.searchTitle);
                
        this.owner = owner;
        
        selectCommand = new Command(Strings.selectLabel, Command.SCREEN, 1);
        startCommand = new Command(Strings.startLabel, Command.SCREEN, 1);
        endCommand = new Command(Strings.endLabel, Command.SCREEN, 1);
        
        queryField = new TextField(Strings.nameLabel, null, 120, TextField.ANY);
        resultGroup = new ChoiceGroup(Strings.resultsLabel, ChoiceGroup.EXCLUSIVE);
        
        append(queryField);
        append(resultGroup);
        
        addCommand(AppController.getBackCommand(owner));
        addCommand(selectCommand);
        addCommand(startCommand);
        addCommand(endCommand);
        
        setCommandListener(this);
    }
    
    public final void setResults(String[] results, int count) {
    		// Clamps count so the loops cannot index past the array. Each of the first count
    		// entries must be non-null, since its length is read.
    		if (count > results.length) count = results.length;
        // Empty strings are not counted; for example, results {"A", "", "B"} with count 3 leave
        // validCount at 2.
        int validCount = count;
        for (int i = 0; i < count; i++)
            if (results[i].length() == 0)
                validCount--;

        AppController.setResultNames(owner, new String[validCount]);
        AppController.setResultKeys(owner, new String[validCount]);
        resultGroup.deleteAll();
        // The list now shows the entries for an empty query, so any typed text is filtered anew.
        AppController.setLastQuery(owner, "");

    		// j advances only for non-empty entries, so names and keys stay packed and
    		// index-aligned. Only the first ten reach the visible group.
    		for (int i = 0, j = 0; i < count; i++)
            if (results[i].length() > 0) {
            	AppController.getResultNames(owner)[j] = results[i];
            	AppController.getResultKeys(owner)[j] = ResourceLoader.normalize(results[i]).toLowerCase();
            	if (resultGroup.size() < 10) resultGroup.append(AppController.getResultNames(owner)[j], null);
            	j++;
            }
        
        searching = true;
        new Thread(new FilterTask(this)).start();
    }
    
    public final void commandAction(Command command, Displayable displayable) {
    		// Read once before the dispatch below; it is -1 when nothing is selected, and each
    		// branch that uses the entry checks id >= 0.
    		int id = resultGroup.getSelectedIndex();
        if (command == AppController.getBackCommand(owner)) {
            searching = false;
            AppController.getDisplay(owner).setCurrent(AppController.getMapScreen(owner));
        }
        else if (command == selectCommand) {
        		// Typing exactly "debug me" and choosing Select opens DebugForm, remembering the
        		// current screen in returnTo, but only if an instance exists. In that case the
        		// list selection is ignored.
        		if (queryField.getString().equals("debug me")) {
        			if (DebugForm.instance != null) {
        				DebugForm.returnTo = DebugForm.display.getCurrent();
						DebugForm.display.setCurrent(DebugForm.instance);
					}
				}
        		else {
        			if (id >= 0) {
            			// The title decides what the name means: with the tile list title the map
            			// selects it by name, and with the results title the place manager goes to
            			// it. Any other title does nothing here, but the form still returns to the
            			// map.
            			if (this.getTitle().equals(Strings.tileListTitle)) MapView.map.selectByName(resultGroup.getString(id));
            			else if (this.getTitle().equals(Strings.resultsTitle)) PlaceManager.instance.gotoPlace(resultGroup.getString(id));
            			searching = false;
            			AppController.getDisplay(owner).setCurrent(AppController.getMapScreen(owner));
            		}
        		}
        }
        else if (command == owner.confirmCommand || command == AppController.getEditCommand(owner) || command == AppController.getDeleteCommand(owner)) {
        	Place p;
        	// The selected name is looked up in MapView.places; nothing happens when no entry is
        	// selected or no place has that name.
        	if (id >= 0 && (p = MapView.places.findPlace(resultGroup.getString(id))) != null) {
        		if (command == owner.confirmCommand) owner.recordForm.showRecord(p, true);
        		else if (command == AppController.getEditCommand(owner)) owner.editForm.editRecord(p);
        		else {
        			PlaceManager.instance.removePlace(p);
        			searching = false;
        			AppController.getDisplay(owner).setCurrent(AppController.getMapScreen(owner));
        		}
        	}
        }
        else if (command == startCommand) {
        	if (id >= 0) {
        		if (this.getTitle().equals(Strings.tileListTitle)) MapView.map.selectByName(resultGroup.getString(id));
    			else if (this.getTitle().equals(Strings.resultsTitle)) PlaceManager.instance.gotoPlace(resultGroup.getString(id));
    			// The entry is selected first, so the start node is set from the item just chosen;
    			// the end command follows the same order.
    			MapView.map.setStartNode();
    			searching = false;
    			AppController.getDisplay(owner).setCurrent(AppController.getMapScreen(owner));
        	}
        }
        else if (command == endCommand) {
        	if (id >= 0) {
        		if (this.getTitle().equals(Strings.tileListTitle)) MapView.map.selectByName(resultGroup.getString(id));
    			else if (this.getTitle().equals(Strings.resultsTitle)) PlaceManager.instance.gotoPlace(resultGroup.getString(id));
    			MapView.map.setEndNode();
    			searching = false;
    			AppController.getDisplay(owner).setCurrent(AppController.getMapScreen(owner));
        	}
        }
    }
    
    static void filterResults(SearchForm form) {
		String query = form.queryField.getString();
		// On the first call the last query is null, so it is set to the current text; the
		// comparison then matches and the list is left untouched.
		if (AppController.getLastQuery(form.owner) == null) AppController.setLastQuery(form.owner, query);
		// The list is rebuilt only when the text has changed. The query is normalized and
		// lower-cased the same way as the keys built in setResults, so the substring test compares
		// like with like.
		if (query.compareTo(AppController.getLastQuery(form.owner)) != 0) {
			AppController.setLastQuery(form.owner, query);
			String q = ResourceLoader.normalize(query).toLowerCase();
			
			form.resultGroup.deleteAll();
			ResourceLoader.log("tracking");
			// show at most 10 entries whose normalized key contains the query
			for (int i = 0; i < AppController.getResultKeys(form.owner).length; i++) {
				if (AppController.getResultKeys(form.owner)[i].indexOf(q) != -1) {
					form.resultGroup.append(AppController.getResultNames(form.owner)[i], null);
					if (form.resultGroup.size() >= 10) break;
				}
			}
		}
	}
}
