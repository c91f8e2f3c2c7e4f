import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class SearchForm extends Form implements CommandListener {
    private ScreenManager owner;
    private Command selectCommand;
    private Command removeCommand;
    private Command favoriteCommand;
    TextField queryField;
    private ChoiceGroup resultGroup;
    public boolean searching;
    
    public SearchForm(ScreenManager owner) {
        super(Lang.searchTitle);
                
        this.owner = owner;
        
        selectCommand = new Command(Lang.selectLabel, Command.SCREEN, 1);
        removeCommand = new Command(Lang.removeLabel, Command.SCREEN, 1);
        favoriteCommand = new Command(Lang.favoriteLabel, Command.SCREEN, 1);
        
        queryField = new TextField(Lang.nameLabel, null, 120, TextField.ANY);
        resultGroup = new ChoiceGroup(Lang.resultsLabel, ChoiceGroup.EXCLUSIVE);
        
        append(queryField);
        append(resultGroup);
        
        addCommand(ScreenManager.getBackCommand(owner));
        addCommand(selectCommand);
        addCommand(removeCommand);
        addCommand(favoriteCommand);
        
        setCommandListener(this);
    }
    
    public final void setResults(String[] results, int count) {
    		if (count > results.length) count = results.length;
        int validCount = count;
        for (int i = 0; i < count; i++)
            if (results[i].length() == 0)
                validCount--;

        ScreenManager.setItems(owner, new String[validCount]);
        ScreenManager.setKeys(owner, new String[validCount]);
        resultGroup.deleteAll();

    		for (int i = 0, j = 0; i < count; i++)
            if (results[i].length() > 0) {
            	ScreenManager.getItems(owner)[j] = results[i];
            	ScreenManager.getKeys(owner)[j] = Util.stripAccents(results[i]).toLowerCase();
            	if (resultGroup.size() < 10) resultGroup.append(ScreenManager.getItems(owner)[j], null);
            	j++;
            }
        
        searching = true;
        new Thread(new FilterTask(this)).start();
    }
    
    public final void commandAction(Command command, Displayable displayable) {
    		int id = resultGroup.getSelectedIndex();
        if (command == ScreenManager.getBackCommand(owner)) {
            searching = false;
            ScreenManager.getDisplay(owner).setCurrent(ScreenManager.getMainScreen(owner));
        }
        else if (command == selectCommand) {
        		if (queryField.getString().equals("debug me")) {
        			if (Debug.instance != null) {
        				Debug.returnTo = Debug.display.getCurrent();
						Debug.display.setCurrent(Debug.instance);
					}
				}
        		else {
        			if (id >= 0) {
            			if (this.getTitle().equals(Lang.searchPlaceTitle)) Registry.map.selectPlace(resultGroup.getString(id));
            			else if (this.getTitle().equals(Lang.gotoPlaceTitle)) Navigator.instance.gotoPlace(resultGroup.getString(id));
            			searching = false;
            			ScreenManager.getDisplay(owner).setCurrent(ScreenManager.getMainScreen(owner));
            		}
        		}
        }
        else if (command == owner.infoCommand) {
        	Place p;
        	if (id >= 0 && (p = Registry.places.find(resultGroup.getString(id))) != null)
        		owner.recordView.showRecord(p, true);
        }
        else if (command == removeCommand) {
        	if (id >= 0) {
        		if (this.getTitle().equals(Lang.searchPlaceTitle)) Registry.map.selectPlace(resultGroup.getString(id));
    			else if (this.getTitle().equals(Lang.gotoPlaceTitle)) Navigator.instance.gotoPlace(resultGroup.getString(id));
    			Registry.map.removeCurrent();
    			searching = false;
    			ScreenManager.getDisplay(owner).setCurrent(ScreenManager.getMainScreen(owner));
        	}
        }
        else if (command == favoriteCommand) {
        	if (id >= 0) {
        		if (this.getTitle().equals(Lang.searchPlaceTitle)) Registry.map.selectPlace(resultGroup.getString(id));
    			else if (this.getTitle().equals(Lang.gotoPlaceTitle)) Navigator.instance.gotoPlace(resultGroup.getString(id));
    			Registry.map.addFavorite();
    			searching = false;
    			ScreenManager.getDisplay(owner).setCurrent(ScreenManager.getMainScreen(owner));
        	}
        }
    }
    
    static void filterResults(SearchForm form) {
		String query = form.queryField.getString();
		if (ScreenManager.getLastQuery(form.owner) == null) ScreenManager.setLastQuery(form.owner, query);
		if (query.compareTo(ScreenManager.getLastQuery(form.owner)) != 0) {
			ScreenManager.setLastQuery(form.owner, query);
			String q = Util.stripAccents(query).toLowerCase();
			
			form.resultGroup.deleteAll();
			Util.trace("tracking");
			// show at most 10 entries whose normalized key contains the query
			for (int i = 0; i < ScreenManager.getKeys(form.owner).length; i++) {
				if (ScreenManager.getKeys(form.owner)[i].indexOf(q) != -1) {
					form.resultGroup.append(ScreenManager.getItems(form.owner)[i], null);
					if (form.resultGroup.size() >= 10) break;
				}
			}
		}
	}
}
