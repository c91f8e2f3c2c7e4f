/*
 * Builds every form, list and alert of a mobile map application's menu system and routes their
 * commands to actions on the map, place store, GPS tracker, HTTP server and SMS. commandAction
 * reacts on the UI thread: it switches screens directly, or it sets the byte task code and calls
 * startTask, which starts a new thread whose run() switches on that code. Network, SMS and map
 * reload work therefore runs off the UI thread and reports back through an alert placed over a
 * chosen screen. The street and place finder also uses that thread: while searching is true, run()
 * refilters the match list once a second from the arrays that fillSearchList prepared. init must
 * run before any screen is shown, because every screen field and command is created there.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Implements Runnable so startTask can run the pending task code on a fresh thread, and
 * CommandListener so every screen built in init sends its commands to commandAction.
 */
public final class MapMenu implements Runnable, CommandListener {

	// id & pwd
	public String username = "123";
	/**
	 * Like username, this is appended as query text to the map download and place upload requests,
	 * and it is overwritten when the account form is saved.
	 */
	public String password = "123";

	/**
	 * Base address for every server request; each request appends an act=... query to it.
	 */
	private static String serverUrl = "http://maps.example/map/default.php";
	/**
	 * Built-in map names, listed first by showSavedMaps with their last four characters (".map")
	 * cut off; their count becomes builtInMapCount.
	 */
	private static String defaultMapFiles[] = {"TP HCM #.map", "Ha Noi #.map"};

	// Controlling things
	private MMap map;
	private Display display;
	private MainCanvas canvas;
	private Thread thread;
	/**
	 * Task code that run() switches on. Codes 1, 15 and 16 only mark UI state (street finder, new
	 * place, editing a place), and run() treats them like any unknown code by running the filter
	 * loop. It must be set before startTask.
	 */
	private byte task;

	// keeps the background search filter running
	private boolean searching;
	/**
	 * Name and server id of the map chosen in mapDownloadList; they are set just before the
	 * download code 4 is started.
	 */
	private String mapName;
	private String mapId;
	/**
	 * Parallel to mapNames; loadMapList fills both by list position, so index i of mapDownloadList
	 * selects entry i here.
	 */
	private String mapIds[];
	private String mapNames[];
	/**
	 * Finder text seen on the previous filter pass; it is null until the first pass.
	 */
	private String lastSearch;
	/**
	 * Parallel to searchKeys: the names that are shown, and their normalized lowercase forms used
	 * for matching.
	 */
	private String searchNames[];
	private String searchKeys[];
	/**
	 * Place shown by showPlaceDetail; the edit, delete and save-after-edit paths read it, so it
	 * must be set before task code 16 is used.
	 */
	private Place currentPlace;
	/**
	 * optionsChanged is set by any toggle in optionsList; closing the list applies the settings
	 * once and clears it.
	 */
	private boolean optionsApplied;
	private boolean optionsChanged;
	/**
	 * Radius value sent with online place searches and place uploads.
	 */
	private int searchRadius = 8;
	/**
	 * Number of leading entries in savedMapsList that come from defaultMapFiles; entries at or
	 * past this index are record stores and can be deleted.
	 */
	private int builtInMapCount;
	/**
	 * Comma-terminated list of numbers already invited, for example "0901,0902,". It is loaded
	 * from and saved to the record "tellist".
	 */
	private String invitedNumbers;

	private Form findForm, helpTopicForm, directionsForm, statusF, messageF, placeForm, searchForm, gpsForm,
			placeDetailsForm, inviteForm, smsForm, filterForm, accountLoginForm, createAccountForm,
			registrationForm;

	public Form mapForm;
	public Form notesForm;

	private ChoiceGroup matchChoice, placeChoices, kindChoice, typeChoice;

	public List mainMenu;
	private List mapsList, filterList, mapDownloadList, toolsMenu, placesMenu, savedMapsList,
			homeMenu, optionsList, navigationMenu;
	public List resultList;

	private TextBox feedF;

	private TextField findF, searchF, nameF, categoryF, phoneF, inviteNumberF, inviteTextF,
			noteF, smsRecipientF, smsTextF, keywordF, radiusF, accountIdF, accountPwdF,
			fullNameF, userAddressF, regNumberF;

	private StringItem helpTopicText, directionsText, statusText, messageText;

	public StringItem placeTitleItem, phoneItem, addressItem, latItem, lonItem,
			gpsStatusItem, gpsInfoItem, coordsItem, speedItem, timeItem;

	private StringItem detailNameItem, detailCategoryItem, detailPhoneItem, detailKindItem,
			detailNoteItem, notesItem, helpItem;

	private Alert alert;

	private Command backC, closeC, ok, selectC, loadC, deleteC, mapC, editC, goC, setStartC,
			setDestC, saveC, searchC, moreC, gpsStartC, gpsStopC, gpsRefreshC, trackC, exitC,
			getRegC, enterRegC, renewRegC;

	public Command zoomIC, zoomOC, gpsC, startTrackC, stopTrackC;

	public Image turnIcons[] = new Image[3];

	/**
	 * Cuts the turn icon image into three 16x16 tiles stacked vertically at y = 0, 16 and 32, so
	 * the image must be at least 16 wide and 48 high.
	 */
	public MapMenu(MMap mmap, MainCanvas c) {
		map = mmap;
		display = MMap.display;
		canvas = c;
		Image t = Utils.loadImage("/turnicon.png");
		turnIcons[0] = Image.createImage(t, 0, 0, 16, 16, Sprite.TRANS_NONE);
		turnIcons[1] = Image.createImage(t, 0, 16, 16, 16, Sprite.TRANS_NONE);
		turnIcons[2] = Image.createImage(t, 0, 32, 16, 16, Sprite.TRANS_NONE);
	}

	/**
	 * Creates every command and screen and registers this object as the listener of each
	 * interactive one; commandAction identifies screens by comparing against these fields, so it
	 * must run before any of them is shown.
	 */
	public final void init() {
		// Commands
		zoomIC = new Command(Strings.menu, Command.SCREEN, 1);
		backC = new Command(Strings.back, Command.CANCEL, 1);
		closeC = new Command(Strings.close, Command.BACK, 1);
		ok = new Command(Strings.ok, Command.OK, 1);
		mapC = new Command(Strings.toMap, Command.BACK, 1);
		selectC = new Command(Strings.select, Command.OK, 1);
		saveC = new Command(Strings.save, Command.OK, 1);
		loadC = new Command(Strings.open, Command.SCREEN, 1);
		deleteC = new Command(Strings.delete, Command.SCREEN, 1);
		editC = new Command(Strings.edit, Command.SCREEN, 1);
		goC = new Command(Strings.goTo, Command.SCREEN, 1);
		setStartC = new Command(Strings.placeMenuItems[1], Command.SCREEN, 1);
		setDestC = new Command(Strings.placeMenuItems[2], Command.SCREEN, 1);
		zoomOC = new Command(Strings.rightKey, Command.SCREEN, 1);
		new Command(Strings.download, Command.SCREEN, 1);
		new Command(Strings.sync, Command.SCREEN, 1);
		searchC = new Command(Strings.search, Command.SCREEN, 1);
		moreC = new Command(Strings.moreResults, Command.SCREEN, 1);
		new Command(Strings.advanced, Command.SCREEN, 1);
		gpsStartC = new Command(Strings.gpsStart, Command.SCREEN, 1);
		gpsStopC = new Command(Strings.gpsStop, Command.SCREEN, 1);
		gpsRefreshC = new Command(Strings.gpsRefresh, Command.SCREEN, 1);
		trackC = new Command(Strings.trackingTitle, Command.SCREEN, 1);
		gpsC = new Command(Strings.gpsTitle, Command.SCREEN, 1);
		startTrackC = new Command(Strings.startTracking, Command.SCREEN, 1);
		stopTrackC = new Command(Strings.stopTracking, Command.SCREEN, 1);
		exitC = new Command(Strings.exit, Command.EXIT, 1);

		// details form items
		detailCategoryItem = new StringItem(Strings.categoryLabel, "");
		detailKindItem = new StringItem(Strings.kindLabel, "");
		detailPhoneItem = new StringItem(Strings.phoneLabel, "");
		detailNameItem = new StringItem(Strings.nameLabel, "");
		detailNoteItem = new StringItem(Strings.noteLabel, "");

		// main menu
		mainMenu = new List(Strings.menu, List.IMPLICIT, Strings.mainMenuItems, null);
		mainMenu.addCommand(closeC);
		mainMenu.setCommandListener(this);

		// home menu
		String mainItems[] = {Strings.addPlace, Strings.uploadPlace, Strings.sos, Strings.trafficJam,
				Strings.events, Strings.searchPlaces, Strings.feedback};
		homeMenu = new List(Strings.homeMenuTitle, List.IMPLICIT, mainItems, null);
		homeMenu.addCommand(closeC);
		homeMenu.addCommand(selectC);
		homeMenu.setCommandListener(this);

		searchF = new TextField(Strings.nameLabel, null, 120, TextField.ANY);
		placeChoices = new ChoiceGroup(Strings.resultsLabel, ChoiceGroup.EXCLUSIVE);
		findF = new TextField(Strings.nameLabel, null, 120, TextField.ANY);
		matchChoice = new ChoiceGroup(Strings.resultsLabel, ChoiceGroup.EXCLUSIVE);
		helpTopicText = new StringItem("", "");
		directionsText = new StringItem("", "");
		statusText = new StringItem("", "");
		messageText = new StringItem("", "");
		// Hands the progress form's text item to Utils, so text Utils sets on it appears on
		// messageF.
		Utils.progressItem = messageText;
		alert = new Alert(null, null, null, AlertType.INFO);
		// The alert stays until the user dismisses it; the display then returns to the screen
		// passed to showMessage or showMessageOn.
		alert.setTimeout(Alert.FOREVER);

		// street / place finder
		findForm = new Form(Strings.streets, new Item[]{findF, matchChoice});
		findForm.addCommand(closeC);
		findForm.addCommand(goC);
		findForm.addCommand(setStartC);
		findForm.addCommand(setDestC);
		findForm.setCommandListener(this);

		// map list
		mapsList = new List(Strings.mainMenuItems[0], List.IMPLICIT);
		mapsList.addCommand(ok);
		mapsList.addCommand(closeC);
		mapsList.setCommandListener(this);

		// kind filter
		filterList = new List(Strings.filterTitle, List.MULTIPLE, Strings.kindNames, null);
		filterList.addCommand(saveC);
		filterList.setCommandListener(this);

		// tools menu
		toolsMenu = new List(Strings.mainMenuItems[6], List.IMPLICIT, Strings.toolsMenuItems, null);
		toolsMenu.addCommand(closeC);
		toolsMenu.setCommandListener(this);

		// places menu
		placesMenu = new List(Strings.mainMenuItems[3], List.IMPLICIT, Strings.placeMenuItems, null);
		placesMenu.addCommand(closeC);
		placesMenu.setCommandListener(this);

		// options
		optionsList = new List(Strings.optionsTitle, List.IMPLICIT, Strings.optionNames, null);
		optionsList.addCommand(closeC);
		optionsList.setCommandListener(this);

		// saved maps
		savedMapsList = new List(Strings.savedMaps, List.IMPLICIT, new String[0], new Image[0]);
		savedMapsList.addCommand(loadC);
		savedMapsList.addCommand(deleteC);
		savedMapsList.addCommand(closeC);
		savedMapsList.setCommandListener(this);

		// maps on the server
		mapDownloadList = new List(Strings.downloadMaps, List.IMPLICIT, new String[0], new Image[0]);
		mapDownloadList.addCommand(closeC);
		mapDownloadList.setCommandListener(this);

		// help text form
		helpTopicForm = new Form(null, new Item[]{helpTopicText});
		helpTopicForm.addCommand(closeC);
		helpTopicForm.addCommand(mapC);
		helpTopicForm.setCommandListener(this);

		directionsForm = new Form(Strings.directionsTitle, new Item[]{directionsText});
		directionsForm.addCommand(mapC);
		directionsForm.setCommandListener(this);

		// Result list
		resultList = new List(Strings.directionsTitle, List.IMPLICIT);
		resultList.setFitPolicy(List.TEXT_WRAP_ON);
		resultList.addCommand(closeC);
		resultList.setCommandListener(this);

		// Status form
		statusF = new Form(null, new Item[]{statusText});
		statusF.addCommand(ok);
		statusF.addCommand(backC);
		statusF.setCommandListener(this);

		// progress form
		messageF = new Form(Strings.progressTitle, new Item[]{messageText});

		// online place search
		searchForm = new Form(Strings.searchPlaces, new Item[]{searchF, placeChoices});
		searchForm.addCommand(closeC);
		searchForm.addCommand(searchC);
		searchForm.addCommand(moreC);
		searchForm.addCommand(goC);
		searchForm.setCommandListener(this);

		// feedback
		feedF = new TextBox(Strings.feedback, null, 500, TextField.ANY);
		feedF.addCommand(backC);
		feedF.addCommand(ok);
		feedF.setCommandListener(this);

		placeTitleItem = new StringItem(Strings.placeTitleCaption, "");
		phoneItem = new StringItem(Strings.phoneCaption, "");
		addressItem = new StringItem(Strings.addressCaption, "");
		latItem = new StringItem(Strings.latCaption, "");
		lonItem = new StringItem(Strings.lonCaption, "");

		mapForm = new Form(Strings.trackingTitle,
				new Item[]{placeTitleItem, phoneItem, addressItem, latItem, lonItem});
		mapForm.addCommand(closeC);
		mapForm.addCommand(startTrackC);
		mapForm.setCommandListener(this);

		gpsStatusItem = new StringItem(Strings.gpsStatusCaption, "");
		gpsInfoItem = new StringItem(Strings.gpsInfoCaption, "");
		coordsItem = new StringItem(Strings.coordsCaption, "");
		speedItem = new StringItem(Strings.speedCaption, "");
		timeItem = new StringItem(Strings.timeCaption, "");

		gpsForm = new Form(Strings.gpsTitle,
				new Item[]{gpsStatusItem, gpsInfoItem, coordsItem, speedItem, timeItem});
		gpsForm.addCommand(gpsStartC);
		gpsForm.addCommand(trackC);
		gpsForm.addCommand(closeC);
		gpsForm.setCommandListener(this);

		// Empty here; showNavigationMenu refills it each time from the current route and tracking
		// state.
		navigationMenu = new List(Strings.menu, List.IMPLICIT);
		navigationMenu.addCommand(closeC);
		navigationMenu.setCommandListener(this);

		// place edit form
		kindChoice = new ChoiceGroup(Strings.kindLabel, ChoiceGroup.POPUP, Strings.kindNames, null);
		categoryF = new TextField(Strings.categoryLabel, null, 120, TextField.ANY);
		nameF = new TextField(Strings.nameLabel, null, 120, TextField.ANY);
		phoneF = new TextField(Strings.phoneLabel, null, 120, TextField.PHONENUMBER);
		noteF = new TextField(Strings.noteLabel, null, 120, TextField.ANY);
		placeForm = new Form(Strings.placeFormTitle, new Item[]{nameF, categoryF, phoneF, noteF, kindChoice});
		placeForm.addCommand(saveC);
		placeForm.addCommand(closeC);
		placeForm.setCommandListener(this);

		placeDetailsForm = new Form("Place Detail",
				new Item[]{detailNameItem, detailCategoryItem, detailPhoneItem, detailNoteItem, detailKindItem});
		placeDetailsForm.addCommand(closeC);
		placeDetailsForm.addCommand(editC);
		placeDetailsForm.addCommand(deleteC);
		placeDetailsForm.setCommandListener(this);

		// invite friends
		byte tell[] = Utils.loadRecord("tellist");
		invitedNumbers = tell == null ? "" : new String(tell);
		inviteNumberF = new TextField("Nguoi nhan", null, 120, TextField.PHONENUMBER);
		inviteTextF = new TextField("Noi dung tin nhan",
				"MMap la phan mem Ban Do tren Di Dong voi du lieu chi tiet va co the dinh vi GPS, ban co the download tai www.tinhte.com",
				140, TextField.ANY);
		inviteForm = new Form("Gioi thieu ban be", new Item[]{inviteNumberF, inviteTextF});
		inviteForm.addCommand(ok);
		inviteForm.addCommand(closeC);
		inviteForm.setCommandListener(this);

		// binary sms with the current position
		smsRecipientF = new TextField("Nguoi nhan", null, 120, TextField.PHONENUMBER);
		// A 132-character limit leaves room in a 140-byte SMS payload for the 8 coordinate bytes
		// that are prepended when the text is single-byte.
		smsTextF = new TextField("Noi dung", "o day ne", 132, TextField.ANY);
		smsForm = new Form("Gioi thieu ban be");
		smsForm.append(smsRecipientF);
		smsForm.append(smsTextF);
		smsForm.addCommand(ok);
		smsForm.addCommand(backC);
		smsForm.setCommandListener(this);

		// search nearby
		typeChoice = new ChoiceGroup("Loai", ChoiceGroup.POPUP, new String[0], new Image[0]);
		keywordF = new TextField("Tu khoa", "", 20, TextField.ANY);
		// At most five digits, so the value stays within int range when it is parsed.
		radiusF = new TextField("Ban kinh (m)", "2000", 5, TextField.NUMERIC);
		filterForm = new Form(null, new Item[]{keywordF, radiusF, typeChoice});
		filterForm.addCommand(closeC);
		filterForm.addCommand(ok);
		filterForm.setCommandListener(this);

		notesItem = new StringItem("", Strings.noticeText);
		notesForm = new Form("", new Item[]{notesItem});
		notesForm.addCommand(exitC);
		notesForm.setCommandListener(this);

		enterRegC = new Command("Nhap so", Command.OK, 1);
		getRegC = new Command("Lay so DK", Command.SCREEN, 1);
		renewRegC = new Command("Lay SDK Moi", Command.SCREEN, 1);
		helpItem = new StringItem("Huong dan", "- Buoc 1: Lay so dang ky, chuong trinh se tu dong gui tin nhan ve tong dai 8xxx, tong dai se tra lai tin nhan co so dang ky" +
				"\n- Buoc 2: Nhap vao so dang ky da nhan duoc" +
				"\n- Truong hop cai lai hoac nang cap chuong trinh, hay nhap vao so dang ky cu va chon lay lai so dang ky moi, neu thong tin chinh xac tong dai se tra lai so dang ky moi.");

		regNumberF = new TextField("So Dang Ky", null, 120, TextField.NUMERIC);
		registrationForm = new Form(null, new Item[]{regNumberF, helpItem});
		registrationForm.addCommand(closeC);
		registrationForm.addCommand(getRegC);
		registrationForm.addCommand(renewRegC);
		registrationForm.addCommand(enterRegC);
		registrationForm.setCommandListener(this);

		accountIdF = new TextField("ID:", "", 20, TextField.NUMERIC);
		accountPwdF = new TextField("Mat ma:", "", 20, TextField.PASSWORD | TextField.NUMERIC);
		accountLoginForm = new Form("Tai khoan", new Item[]{accountIdF, accountPwdF});
		accountLoginForm.addCommand(saveC);
		accountLoginForm.addCommand(closeC);
		// This unnamed command reaches commandAction as neither save nor close, and that case
		// opens createAccountForm.
		accountLoginForm.addCommand(new Command("Tao moi", Command.SCREEN, 1));
		accountLoginForm.setCommandListener(this);

		fullNameF = new TextField("Ho Ten:", "", 20, TextField.ANY);
		userAddressF = new TextField("Dia chi:", "", 20, TextField.ANY);
		createAccountForm = new Form("Tao Tai khoan moi", new Item[]{fullNameF, userAddressF});
		createAccountForm.addCommand(ok);
		createAccountForm.addCommand(closeC);
		createAccountForm.setCommandListener(this);
	}

	/**
	 * Copies the first count entries of list, skipping empty strings, into searchNames and
	 * searchKeys sized exactly for the non-empty ones, and shows at most the first ten in
	 * matchChoice. For example, {"A", "", "B"} with count 3 gives filledCount 2 and the arrays
	 * {"A", "B"}. A count larger than the array is clamped to its length.
	 */
	private void fillSearchList(String[] list, int count) {
		if(count > list.length) count = list.length;
		int filledCount = count;
		for(int k = 0; k < count; k++)
			if(list[k].length() == 0) filledCount--;
		searchNames = new String[filledCount];
		searchKeys = new String[filledCount];
		matchChoice.deleteAll();
		for(int i = 0, j = 0; i < count; i++)
			if(list[i].length() > 0) {
				searchNames[j] = list[i];
				searchKeys[j] = Utils.normalize(list[i]).toLowerCase();
				if(matchChoice.size() < 10)
					matchChoice.append(searchNames[j], null);
				j++;
			}
	}

	/**
	 * The first pass after lastSearch is null only records the text, and a pass whose text equals
	 * the previous one returns early, so the list from fillSearchList stays until the user types.
	 * Otherwise it keeps the entries whose key contains the normalized lowercase text, up to ten;
	 * an empty text is a substring of every key, so it matches everything.
	 */
	private void filterSearch() {
		String s = findF.getString();
		if(lastSearch == null)
			lastSearch = s;
		if(s.compareTo(lastSearch) == 0) return;
		lastSearch = s;
		s = Utils.normalize(s).toLowerCase();
		matchChoice.deleteAll();
		for(int i = 0; i < searchKeys.length; i++) {
			if(searchKeys[i].indexOf(s) == -1) continue;
			matchChoice.append(searchNames[i], null);
			if(matchChoice.size() >= 10) break;
		}
	}

	// runs the pending task on a worker thread
	public final void run() {
		// Remembers the code this thread started with, so the reset at the end leaves alone a code
		// another screen set meanwhile.
		byte own = task;
		switch(task) {

		// Any code without a case, including the finder's code 1, runs the filter loop. It stops
		// only when a findForm command sets searching to false, and it checks about once a second.
		default:
			// refilters the search list while the finder is open
			while(searching) {
				filterSearch();
				try {
					Thread.sleep(1000);
				} catch(Exception e) {}
			}
			break;

		case 4: // download map
		{
			// Record name under which the map is saved; the ".map" suffix is what showSavedMaps
			// looks for. For example, mapName "Hue" gives "Hue.map".
			String mapFileName = (new StringBuffer(String.valueOf(mapName))).append(".map").toString();
			(new StringBuffer(String.valueOf(serverUrl))).append(mapFileName).toString();
			try {
				String url = (new StringBuffer(String.valueOf(serverUrl))).append("?act=downloadmap&uname=").append(username).append("&pwd=").append(password).append("&value=").append(mapId).toString();
				byte data[] = null;
				// A null result from Utils.download is reported as a failed download over the
				// server map list.
				if((data = Utils.download(url)) == null) {
					showMessageOn((new StringBuffer(String.valueOf(Strings.download))).append(" ").append(mapFileName).append(" ").append(Strings.failed).toString(), mapDownloadList);
					break;
				}
				// A reply whose first four bytes are "err:" carries a server message; the rest is
				// shown, so "err:abc" shows "abc".
				if(data.length >= 4 && new String(data, 0, 4).startsWith("err:")) {
					showMessageOn(new String(data, 4, data.length - 4), mapDownloadList);
					break;
				}
				// Replies of 1000 bytes or fewer are reported as failed and not stored; larger
				// ones are saved as the map record.
				if(data.length > 1000) {
					Utils.saveRecord(data, mapFileName);
					showMessageOn((new StringBuffer(String.valueOf(Strings.download))).append(" ").append(mapFileName).append(" ").append(Strings.success).toString(), mapDownloadList);
				} else {
					showMessageOn((new StringBuffer(String.valueOf(Strings.download))).append(" ").append(mapFileName).append(" ").append(Strings.failed).toString(), mapDownloadList);
				}
			} catch(Exception exception) {
				showMessageOn((new StringBuffer(String.valueOf(Strings.errorPrefix))).append(exception.toString()).toString(), toolsMenu);
			}
			break;
		}

		case 5: // load map list
			loadMapList();
			break;

		case 6: // add event
		{
			// Pipe-separated event fields: a leading 1, an empty field, the navigator position x
			// and y, the current map file and the username.
			String value = new StringBuffer("1||").append(MapView.navigator.posX).append("|").append(MapView.navigator.posY).append("|").append(MainCanvas.mapView.mapFile).append("|").append(username).toString();
			String url = new StringBuffer("?act=addevent&value=").append(value).toString();
			try {
				Utils.download((new StringBuffer(String.valueOf(serverUrl))).append(url).toString());
			} catch(Exception ex) {
				ex.toString();
				showMessageOn((new StringBuffer(String.valueOf(Strings.errorPrefix))).append(ex.toString()).toString(), toolsMenu);
			}
			break;
		}

		case 7: // get events
		{
			new StringBuffer("?act=getevent&value=").append(MainCanvas.mapView.mapFile).toString();
			try {
				showMessageOn((new StringBuffer(String.valueOf(Strings.events))).append(" ").append(Strings.success).toString(), canvas);
			} catch(Exception ex) {
				ex.toString();
				showMessageOn((new StringBuffer(String.valueOf(Strings.errorPrefix))).append(ex.toString()).toString(), toolsMenu);
			}
			break;
		}

		case 8: // upload place
		{
			// Screen pointer plus scroll gives the map pixel under the cursor, which toMapX and
			// toMapY turn into map coordinates.
			int x = MainCanvas.mapView.scrollX + MainCanvas.pointerX;
			int y = MainCanvas.mapView.scrollY + MainCanvas.pointerY;
			int tileX = MainCanvas.mapView.toMapX(x, y);
			int tileY = MainCanvas.mapView.toMapY(x, y);
			// The offset coordinate is multiplied by the integer quotient 100000 / scale; with
			// scale 4 the factor is 25000, so tileX 3 and originX 10 give 13 * 25000 = 325000.
			int latInt = (tileX + MapView.originX) * (100000 / MapView.scale);
			int lonInt = (tileY + MapView.originY) * (100000 / MapView.scale);
			// Escaping keeps user text from adding field or query separators to the request.
			String name = escapeParam(nameF.getString().trim());
			String note = escapeParam(noteF.getString().trim());
			String category = escapeParam(categoryF.getString().trim());
			String phone = escapeParam(phoneF.getString().trim());
			String kind = escapeParam(kindChoice.getString(kindChoice.getSelectedIndex()));
			// Field order the server reads: name, note, category, phone, kind, lat, lon, radius,
			// username, password.
			String value = new StringBuffer(String.valueOf(name)).append("|").append(note).append("|").append(category).append("|").append(phone).append("|").append(kind).append("|").append(latInt).append("|").append(lonInt).append("|").append(searchRadius).append("|").append(username).append("|").append(password).toString();
			String url = new StringBuffer("?act=uploadplace&value=").append(value).toString();

			try {
				// The server's reply is shown as the result. A null download makes new String
				// throw, which the catch reports over the tools menu.
				String msg = new String(Utils.download((new StringBuffer(String.valueOf(serverUrl))).append(url).toString()));
				showMessageOn(msg, canvas);
			} catch(Exception ex) {
				ex.toString();
				showMessageOn((new StringBuffer(String.valueOf(Strings.errorPrefix))).append(ex.toString()).toString(), toolsMenu);
			}
			break;
		}

		case 9: // get my places
		{
			new StringBuffer("?act=myplaces&value=").append(MainCanvas.mapView.mapFile).append("|").append(username).toString();
			try {
				showMessageOn(Strings.noData, canvas);
			} catch(Exception ex) {
				ex.toString();
				showMessageOn((new StringBuffer(String.valueOf(Strings.errorPrefix))).append(ex.toString()).toString(), toolsMenu);
			}
			break;
		}

		case 10: // search places
			searchPlaces();
			break;

		case 11: // feedback
		{
			// The feedback text and username are joined, then escaped together before being added
			// to the request.
			String msg = new StringBuffer(String.valueOf(feedF.getString().trim())).append("|").append(username).toString();
			String url = new StringBuffer("?act=feedback&value=").append(escapeParam(msg)).toString();
			try {
				Utils.download((new StringBuffer(String.valueOf(serverUrl))).append(url).toString());
				showMessageOn(Strings.success, canvas);
			} catch(Exception ex) {
				ex.toString();
				showMessageOn((new StringBuffer(String.valueOf(Strings.errorPrefix))).append(ex.toString()).toString(), toolsMenu);
			}
			break;
		}

		case 12:
			break;

		case 17: // send invite sms
			sendInvite();
			break;

		case 18: // send position by binary sms
			String num = smsRecipientF.getString();
			String txt = smsTextF.getString();
			// An empty recipient only shows an alert; nothing is sent.
			if(num.length() == 0) {
				showMessage("Ban chua nhap so dien thoai");
				break;
			}
			byte positionData[] = null;
			// Same pointer-to-coordinate conversion as the place upload, so the receiver gets
			// values on the same scale.
			int pointerMapX = MainCanvas.mapView.scrollX + MainCanvas.pointerX;
			int pointerMapY = MainCanvas.mapView.scrollY + MainCanvas.pointerY;
			int mx = (MainCanvas.mapView.toMapX(pointerMapX, pointerMapY) + MapView.originX) * (100000 / MapView.scale);
			int my = (MainCanvas.mapView.toMapY(pointerMapX, pointerMapY) + MapView.originY) * (100000 / MapView.scale);
			// Payload layout: x and y as big-endian 4-byte ints, then the message text in the
			// platform default encoding, for 8 + text-length bytes in total.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			try {
				dos.writeInt(mx);
				dos.writeInt(my);
				dos.write(txt.getBytes());
				dos.flush();
				positionData = baos.toByteArray();
				dos.close();
			} catch(IOException ex) {
			}

			new StringBuffer("Send SMS Pos ").append(mx).append(" - ").append(my).toString();
			// Sent as a binary message to port 8430 of the recipient number; success returns to
			// the map, failure keeps the current screen under the alert.
			if(sendBinarySms(num, "8430", positionData))
				showMessageOn("Da gui tin thanh cong", canvas);
			else
				showMessage("Khong gui duoc tin nhan, xin hay kiem tra va thu lai");
			break;

		case 19: // reload map
			// Unloading before loading, with a gc request between them, lets the old map's memory
			// be reclaimed before the new one is read.
			MainCanvas.mapView.unload();
			System.gc();
			MainCanvas.mapView.load();
			break;

		case 20: // register
			String name = fullNameF.getString();
			String address = userAddressF.getString();
			// Registration text "MMAP REG " followed by name and address joined with an
			// underscore, sent as a plain SMS to a fixed number.
			String value = new StringBuffer("MMAP REG ").append(name).append("_").append(address).toString();
			if(sendSms("8322", null, value))
				showMessageOn("Da gui tin thanh cong. Xin cho tin nhan tra loi", canvas);
			else
				showMessage("Khong gui duoc tin nhan, xin hay kiem tra va thu lai");
			break;
		}

		// a task set meanwhile (e.g. editing a place) stays
		if(task == own) task = 0;
	}

	/**
	 * The alert returns to whatever screen is current when it is called.
	 */
	public final void showMessage(String text) {
		alert.setString(text);
		display.setCurrent(alert, display.getCurrent());
	}

	/**
	 * After dismissal the display moves to scr instead of the current screen; worker threads use
	 * this to leave the wait form.
	 */
	public final void showMessageOn(String msg, Displayable scr) {
		alert.setString(msg);
		display.setCurrent(alert, scr);
	}

	/**
	 * Puts msg on the progress form and shows it; callers use it as the wait screen before
	 * starting a worker thread.
	 */
	private void showMessageForm(String msg) {
		display.getCurrent();
		messageText.setText(msg);
		display.setCurrent(messageF);
	}

	private static boolean sendSms(String dest, String sc, String text) {
		String url = "sms://" + dest;
		MessageConnection c = null;
		try {
			c = (MessageConnection) Connector.open(url);
			TextMessage message = (TextMessage) c.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setAddress(url);
			message.setPayloadText(text);
			c.send(message);
			c.close();
			return true;
		} catch(Throwable ex) {
			ex.printStackTrace();
			if(c != null) {
				try {
					c.close();
				} catch(IOException e) {}
			}
			return false;
		}
	}

	private static boolean sendBinarySms(String dest, String port, byte[] data) {
		String url = "sms://" + dest;
		url += ":" + port;
		MessageConnection c = null;
		try {
			c = (MessageConnection) Connector.open(url);
			BinaryMessage message = (BinaryMessage) c.newMessage(MessageConnection.BINARY_MESSAGE);
			message.setAddress(url);
			message.setPayloadData(data);
			c.send(message);
			c.close();
			return true;
		} catch(Throwable ex) {
			ex.printStackTrace();
			if(c != null) {
				try {
					c.close();
				} catch(IOException e) {}
			}
			return false;
		}
	}

	/**
	 * Runs on the worker thread. The number of commas in invitedNumbers is the number of earlier
	 * invites. The text must contain both required words in any case. A number is appended and
	 * saved only after a successful send, so failed sends can be retried.
	 */
	private void sendInvite() {
		String num = inviteNumberF.getString();
		String txt = inviteTextF.getString();
		int count = 0;
		for(int i = 0; i < invitedNumbers.length(); i++)
			if(invitedNumbers.charAt(i) == ',') count++;
		if(txt.toUpperCase().indexOf("MMAP") == -1 || txt.toUpperCase().indexOf("TINHTE.COM") == -1) {
			showMessage("Noi dung phai co tu 'MMap' va 'tinhte.com'");
			return;
		}
		if(num.length() > 0) {
			// Putting a comma in front of both sides makes the check match whole entries only: in
			// ",0901,0902," the number "0902" finds ",0902,", but "090" finds nothing.
			if(("," + invitedNumbers).indexOf("," + num + ",") == -1)
				if(sendSms(num, null, txt)) {
					invitedNumbers = new StringBuffer(String.valueOf(invitedNumbers)).append(num).append(',').toString();
					Utils.saveRecord(invitedNumbers.getBytes(), "tellist");
					count++;
					// The message shows the new total out of 10; the 10 is only text and does not
					// limit sending.
					showMessage(new StringBuffer("Ban da gioi thieu duoc ").append(count).append("/10 nguoi").toString());
				}
				else {
					showMessage("Khong gui duoc tin nhan, xin hay kiem tra va thu lai");
				}
			else showMessage("So nay da duoc gioi thieu, xin hay chon so khac");
		}
		else showMessage("Xin hay nhap so dien thoai nguoi nhan");
	}

	/**
	 * Handles the places menu. Choices that need more input open a form; start and destination act
	 * on the navigator immediately and return to the map.
	 */
	private void placesMenuAction(Command command) {
		if(command == closeC) {
			display.setCurrent(mainMenu);
			return;
		}
		if(command == List.SELECT_COMMAND || command == selectC) {
			switch(placesMenu.getSelectedIndex()) {
			case 0: // new place
				// Code 15 replaces any earlier 16, so the save branch creates a new place instead
				// of updating currentPlace.
				task = 15;
				placeForm.setTitle(Strings.addPlace);
				nameF.setString("");
				categoryF.setString("");
				phoneF.setString("");
				noteF.setString("");
				kindChoice.setSelectedIndex(0, true);
				display.setCurrent(placeForm);
				return;
			case 1:
				MapView.navigator.setStart();
				display.setCurrent(canvas);
				return;
			case 2:
				MapView.navigator.setDestination();
				display.setCurrent(canvas);
				return;
			case 3: // send my position
				display.setCurrent(smsForm);
				return;
			case 4: // upload place
				// The title set here is what the save branch checks to choose the upload code 8
				// over a local save.
				placeForm.setTitle(Strings.uploadPlace);
				nameF.setString("");
				categoryF.setString("");
				phoneF.setString("");
				noteF.setString("");
				display.setCurrent(placeForm);
				return;
			case 5: // nearby places
				typeChoice.deleteAll();
				typeChoice.append("--Tat ca--", null);
				// Only kinds that already have places are offered, so the popup entries stay in
				// step with the index.
				for(int i = 0; i < PlaceManager.KIND_COUNT; i++) {
					if(MapView.placeIndex.countKind((byte) i) > 0)
						typeChoice.append(Strings.kindNames[i], null);
				}
				display.setCurrent(filterForm);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * mapsList serves both the map menu and the help topics; a title equal to Strings.help selects
	 * the help path. Entries after the first are kind names, matched back to their kind index by
	 * text.
	 */
	private void mapsListAction(Command command) {
		if(command == closeC) {
			display.setCurrent(mainMenu);
			return;
		}
		if(command == ok || command == List.SELECT_COMMAND) {
			if(!Strings.help.equals(mapsList.getTitle())) {
				// first entry searches streets
				if(mapsList.getSelectedIndex() == 0) {
					task = 1;
					// The street names come from the navigator, with streetCount - 1 entries
					// taken.
					fillSearchList(MapView.navigator.streetNames, MapView.navigator.streetCount - 1);
					findForm.setTitle(Strings.streets);
					findF.setString("");
					display.setCurrent(findForm);
					// searching must be true before the thread starts; otherwise run's filter loop
					// would end at once.
					searching = true;
					startTask();
					return;
				}
				byte kind = -1;
				String sel = mapsList.getString(mapsList.getSelectedIndex());
				// The loop does not stop at the first match, so the last kind with that name wins.
				for(int i = 0; i < PlaceManager.KIND_COUNT; i++) {
					if(Strings.kindNames[i].equals(sel)) kind = (byte) i;
				}
				if(kind == -1) return;

				String list[];
				if((list = PlaceManager.current.namesOfKind(kind)) == null) {
					showMessage(Strings.noData);
					return;
				}
				// Kind 0 places get the edit and delete commands on the finder; other kinds have
				// them removed, because findForm is shared.
				if(kind == 0) {
					fillSearchList(list, list.length);
					findForm.setTitle(Strings.places);
					findForm.addCommand(editC);
					findForm.addCommand(deleteC);
					findF.setString("");
					display.setCurrent(findForm);
					searching = true;
					startTask();
					return;
				}
				// More than one place opens the finder; exactly one skips it.
				if(list.length > 1) {
					fillSearchList(list, list.length);
					findForm.setTitle(Strings.places);
					findForm.removeCommand(editC);
					findForm.removeCommand(deleteC);
					findF.setString("");
					display.setCurrent(findForm);
					searching = true;
					startTask();
					return;
				}
				// a single place: go there directly
				display.setCurrent(canvas);
				PlaceManager.current.gotoPlace(list[0]);
				new StringBuffer("truc tiep: ").append(list[0]).toString();
				return;
			}
			if(mapsList.getSelectedIndex() >= 0) {
				// The selected index addresses canvas.helpTexts and helpTitles directly, since
				// mapsList was filled from helpTitles in the same order.
				helpTopicText.setText(canvas.helpTexts[mapsList.getSelectedIndex()]);
				helpTopicForm.setTitle(canvas.helpTitles[mapsList.getSelectedIndex()]);
				display.setCurrent(helpTopicForm);
			}
		}
	}

	/**
	 * Starts a background reload of the current map through code 19.
	 */
	public final void reloadMap() {
		task = 19;
		startTask();
	}

	/**
	 * Dispatches on the screen that sent the command. The exit command calls map.quit before the
	 * screen branches are checked.
	 */
	public final void commandAction(Command command, Displayable d) {

		if(command == exitC) {
			map.quit();
		}

		if(d == mainMenu) {
			if(command == closeC) {
				display.setCurrent(canvas);
				return;
			}
			if(command == selectC || command == List.SELECT_COMMAND)
				switch(mainMenu.getSelectedIndex()) {
				case 0: // map menu
				{
					// Fewer than two layers is treated as a map without street or place data.
					if(MainCanvas.mapView.layerCount < 2) {
						showMessageOn(Strings.noData, canvas);
						return;
					}
					mapsList.deleteAll();
					mapsList.append(Strings.streets, null);
					for(int i = 0; i < PlaceManager.KIND_COUNT; i++) {
						if(MapView.placeIndex.countKind((byte) i) > 0)
							mapsList.append(Strings.kindNames[i], null);
					}
					mapsList.setTitle(Strings.mainMenuItems[0]);
					display.setCurrent(mapsList);
					return;
				}
				case 1:
					display.setCurrent(searchForm);
					return;
				case 2: // browse places
				{
					String list[] = PlaceManager.current.namesOfKind((byte) 0);
					if(list == null) {
						showMessage(Strings.noPlaces);
						return;
					}
					fillSearchList(list, list.length);
					findForm.setTitle(Strings.places);
					findF.setString("");
					display.setCurrent(findForm);
					searching = true;
					startTask();
					return;
				}
				case 3:
					display.setCurrent(placesMenu);
					return;
				case 4:
					display.setCurrent(toolsMenu);
					return;
				case 5:
					display.setCurrent(inviteForm);
					return;
				case 6: // help topics
					mapsList.deleteAll();
					for(int i = 0; i < canvas.helpCount; i++)
						mapsList.append(canvas.helpTitles[i], null);
					mapsList.setTitle(Strings.help);
					display.setCurrent(mapsList);
					return;
				case 7:
					map.quit();
					return;
				case 8:
					display.setCurrent(registrationForm);
					break;
				default:
					break;
				}
		}
		else if(d == homeMenu) {
			if(command == closeC) {
				display.setCurrent(canvas);
				return;
			}
			if(command == selectC || command == List.SELECT_COMMAND)
				switch(homeMenu.getSelectedIndex()) {
				case 0:
					placeForm.setTitle(Strings.addPlace);
					nameF.setString("");
					noteF.setString("");
					display.setCurrent(placeForm);
					return;
				case 1:
					placeForm.setTitle(Strings.uploadPlace);
					nameF.setString("");
					noteF.setString("");
					display.setCurrent(placeForm);
					return;
				case 2:
				case 3:
					return;
				case 4: // get events
					task = 7;
					showMessageForm(Strings.pleaseWait);
					startTask();
					return;
				case 5:
					display.setCurrent(searchForm);
					return;
				case 6:
					// Toggles tracking: it starts when off and stops when on.
					if(!GpsTracker.tracking) {
						MainCanvas.locator.startTracking();
						return;
					}
					MainCanvas.locator.stopTracking();
					break;
				default:
					break;
				}
		}
		else if(d == findForm) {
			if(command == closeC) {
				searching = false;
				display.setCurrent(mainMenu);
				return;
			}
			int index;
			if(command == goC) {
				if((index = matchChoice.getSelectedIndex()) >= 0) {
					// The finder's title decides whether the selection is a street or a place; any
					// other title leaves the map where it is.
					if(findForm.getTitle().equals(Strings.streets))
						MapView.navigator.gotoStreet(matchChoice.getString(index));
					else if(findForm.getTitle().equals(Strings.places))
						PlaceManager.current.gotoPlace(matchChoice.getString(index));
					searching = false;
					display.setCurrent(canvas);
				}
			}
			else if(command == setStartC) {
				if((index = matchChoice.getSelectedIndex()) >= 0) {
					if(findForm.getTitle().equals(Strings.streets))
						MapView.navigator.gotoStreet(matchChoice.getString(index));
					else if(findForm.getTitle().equals(Strings.places))
						PlaceManager.current.gotoPlace(matchChoice.getString(index));
					// The map moves to the selection first, then the navigator marks the start
					// there; the destination branch below works the same way.
					MapView.navigator.setStart();
					searching = false;
					display.setCurrent(canvas);
				}
			}
			else if(command == setDestC && (index = matchChoice.getSelectedIndex()) >= 0) {
				if(findForm.getTitle().equals(Strings.streets))
					MapView.navigator.gotoStreet(matchChoice.getString(index));
				else if(findForm.getTitle().equals(Strings.places))
					PlaceManager.current.gotoPlace(matchChoice.getString(index));
				MapView.navigator.setDestination();
				searching = false;
				display.setCurrent(canvas);
			}
		}
		else if(d == searchForm) {
			if(command == closeC) {
				display.setCurrent(canvas);
				return;
			}
			if(command == searchC) {
				String name = searchF.getString().trim();
				if(name.length() > 0) {
					task = 10;
					startTask();
				}
			}
			else {
				int index;
				// Only goC with a selected result moves the map to that place.
				if(command != moreC && command == goC && (index = placeChoices.getSelectedIndex()) > -1) {
					PlaceManager.current.gotoPlace(placeChoices.getString(index));
					display.setCurrent(canvas);
				}
			}
		}
		else if(d == placeForm) {
			if(command == closeC) {
				display.setCurrent(canvas);
				return;
			}
			// nameF.size counts raw characters, so a name of only spaces passes here and becomes
			// empty after trim.
			if(command == saveC && nameF.size() > 0) {
				String name = nameF.getString().trim();
				String category = categoryF.getString().trim();
				String detail = phoneF.getString().trim();
				String note = noteF.getString().trim();
				// Upload code 8 reads the form fields itself on the worker thread, so the trimmed
				// values above are not passed to it.
				if(placeForm.getTitle().equals(Strings.uploadPlace)) {
					showMessageForm(Strings.pleaseWait);
					task = 8;
					startTask();
					return;
				}
				// Code 16 is set only by the edit command on placeDetailsForm, which also fills
				// this form from currentPlace.
				if(task == 16) {
					// store the edited place
					currentPlace.name = name;
					currentPlace.category = category;
					currentPlace.detail = detail;
					currentPlace.extra = note;
					currentPlace.kind = (byte) kindChoice.getSelectedIndex();
					PlaceManager.current.updatePlace(currentPlace);
					display.setCurrent(canvas);
					return;
				}
				PlaceManager.current.createPlace(name, category, detail, note);
				display.setCurrent(canvas);
			}
		}
		else if(d == toolsMenu) {
			if(command == closeC) {
				display.setCurrent(mainMenu);
				return;
			}
			if(command == List.SELECT_COMMAND || command == selectC)
				switch(toolsMenu.getSelectedIndex()) {
				case 0:
					showSavedMaps();
					return;
				case 1:
					display.setCurrent(mapForm);
					return;
				case 2: // maps on the server
					task = 5;
					showMessageForm(Strings.pleaseWait);
					startTask();
					return;
				case 3: // kind filter
					// Loads the current kind flags into the list; the save command copies them
					// back.
					filterList.setSelectedFlags(PlaceManager.kindEnabled);
					display.setCurrent(filterList);
					return;
				case 4: // options
					// Each option label gets its current state appended before the list is shown.
					optionsList.set(0, Strings.optionNames[0] + (MapView.showLabels ? Strings.on : Strings.off), null);
					optionsList.set(1, Strings.optionNames[1] + Strings.displayModes[MapOptions.displayMode], null);
					optionsList.set(2, Strings.optionNames[2] + (MapOptions.rotateMap ? Strings.on : Strings.off), null);
					optionsList.set(3, Strings.optionNames[3] + (MapView.showPlaces ? Strings.on : Strings.off), null);
					optionsList.set(4, Strings.optionNames[4] + (canvas.showCoords ? Strings.on : Strings.off), null);
					display.setCurrent(optionsList);
					return;
				case 5:
					accountIdF.setString(username);
					accountPwdF.setString(password);
					display.setCurrent(accountLoginForm);
					break;
				default:
					break;
				}
		}
		else if(d == optionsList) {
			if(command == closeC) {
				display.setCurrent(canvas);
				// Settings are applied once, on close, and only if something was toggled; the map
				// is then marked dirty so it redraws.
				if(optionsChanged) {
					optionsChanged = false;
					optionsApplied = false;
					MainCanvas.applySettings();
					MainCanvas.mapView.dirty = true;
				}
			}
			else if(command == List.SELECT_COMMAND) {
				optionsChanged = true;
				switch(optionsList.getSelectedIndex()) {
				case 0:
					MapView.showLabels = !MapView.showLabels;
					optionsList.set(0, Strings.optionNames[0] + (MapView.showLabels ? Strings.on : Strings.off), null);
					break;
				case 1:
					// Cycles the display mode through 0, 1 and 2, which also indexes
					// Strings.displayModes.
					MapOptions.displayMode = (MapOptions.displayMode + 1) % 3;
					optionsList.set(1, Strings.optionNames[1] + Strings.displayModes[MapOptions.displayMode], null);
					break;
				case 2:
					MapOptions.rotateMap = !MapOptions.rotateMap;
					optionsList.set(2, Strings.optionNames[2] + (MapOptions.rotateMap ? Strings.on : Strings.off), null);
					break;
				case 3:
					MapView.showPlaces = !MapView.showPlaces;
					optionsList.set(3, Strings.optionNames[3] + (MapView.showPlaces ? Strings.on : Strings.off), null);
					break;
				case 4:
					canvas.showCoords = !canvas.showCoords;
					optionsList.set(4, Strings.optionNames[4] + (canvas.showCoords ? Strings.on : Strings.off), null);
					break;
				default:
					break;
				}
			}
		}
		else if(d == mapsList) {
			mapsListAction(command);
		}
		else if(d == mapDownloadList) {
			int index;
			// Without a selection only the close command is handled.
			if((index = mapDownloadList.getSelectedIndex()) >= 0 || command == closeC) {
				if(command == closeC) {
					display.setCurrent(toolsMenu);
					return;
				}
				if(command == List.SELECT_COMMAND) {
					showMessageForm(Strings.pleaseWait);
					task = 4;
					// The selected index is valid for both arrays because loadMapList filled them
					// in the same order it appended list entries.
					mapName = mapNames[index];
					mapId = mapIds[index];
					startTask();
				}
			}
		}
		else if(d == savedMapsList) {
			int index = savedMapsList.getSelectedIndex();
			String s = new StringBuffer(String.valueOf(savedMapsList.getString(index))).append(".map").toString();
			if(command == closeC) {
				display.setCurrent(canvas);
				return;
			}
			if(command == loadC || command == List.SELECT_COMMAND) {
				display.setCurrent(canvas);
				if(index != -1 && !s.equals(MainCanvas.mapView.mapFile)) {
					// Entries past the built-in ones are record-store maps, and that is recorded
					// on the map view before the reload.
					boolean downloadedMap = index >= builtInMapCount;
					MainCanvas.mapView.mapFile = s;
					// A newly chosen map starts unscrolled at zoom 1, with the pointer centered on
					// the screen.
					MainCanvas.mapView.scrollX = 0;
					MainCanvas.mapView.scrollY = 0;
					MainCanvas.mapView.zoom = 1;
					canvas.setPointer(MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2);
					MainCanvas.mapView.downloaded = downloadedMap;
					task = 19;
					startTask();
				}
			}
			else if(command == deleteC) {
				// built-in maps can't be deleted
				if(index >= builtInMapCount) {
					Utils.deleteRecord(s);
					savedMapsList.delete(index);
					showMessage((new StringBuffer(String.valueOf(Strings.deleted))).append(" ").append(s).toString());
					return;
				}
				showMessage("Khong the xoa");
			}
		}
		else if(d == helpTopicForm) {
			if(command == closeC) {
				display.setCurrent(mapsList);
				return;
			}
			if(command == mapC)
				display.setCurrent(canvas);
		}
		else if(d == resultList) {
			if(command == closeC)
				display.setCurrent(canvas);
		}
		else if(d == statusF) {
			// OK sends the event through code 6; both commands return to the map.
			if(command == ok) {
				task = 6;
				startTask();
			}
			display.setCurrent(canvas);
		}
		else if(d == filterList) {
			if(command == saveC) {
				// Writes the list's selection state into PlaceManager.kindEnabled in place.
				filterList.getSelectedFlags(PlaceManager.kindEnabled);
				display.setCurrent(canvas);
			}
		}
		else if(d == feedF) {
			if(command == closeC) {
				display.setCurrent(canvas);
				return;
			}
			if(command == ok && feedF.getString().trim().length() > 0) {
				task = 11;
				showMessageForm(Strings.pleaseWait);
				startTask();
			}
		}
		else if(d == registrationForm) {
			if(command == closeC)
				display.setCurrent(canvas);
		}
		else if(d == placeDetailsForm) {
			if(command == closeC) {
				display.setCurrent(canvas);
			}
			else if(command == editC) {
				// fill the place form for editing
				nameF.setString(currentPlace.name);
				categoryF.setString(currentPlace.category);
				phoneF.setString(currentPlace.detail);
				noteF.setString(currentPlace.extra);
				kindChoice.setSelectedIndex(currentPlace.kind, true);
				task = 16;
				placeForm.setTitle(Strings.placeFormTitle);
				display.setCurrent(placeForm);
			}
			else if(command == deleteC) {
				PlaceManager.current.deletePlace(currentPlace);
				display.setCurrent(canvas);
			}
		}
		else if(d == placesMenu) {
			placesMenuAction(command);
		}
		else if(d == inviteForm) {
			if(command == closeC)
				display.setCurrent(canvas);
			if(command == ok) {
				task = 17;
				startTask();
			}
		}
		else if(d == navigationMenu) {
			if(command == closeC) {
				display.setCurrent(canvas);
				return;
			}
			if(command == List.SELECT_COMMAND) {
				// Entries are matched by text because showNavigationMenu adds them in varying
				// combinations.
				String s = navigationMenu.getString(navigationMenu.getSelectedIndex());
				if(s.equals(Strings.trackingTitle))
					display.setCurrent(mapForm);
				if(s.equals(Strings.gpsTitle))
					display.setCurrent(gpsForm);
				// Directions and follow only act while a route exists.
				if(s.equals(Strings.directions) && MapView.navigator.route != null)
					display.setCurrent(resultList);
				if(s.equals(Strings.followRoute) && MapView.navigator.route != null) {
					MainCanvas.mapView.followRoute();
					display.setCurrent(canvas);
				}
				if(s.equals(Strings.clearRoute)) {
					MainCanvas.mapView.clearRoute();
					display.setCurrent(canvas);
				}
			}
		}
		else if(d == mapForm) {
			if(command == closeC)
				display.setCurrent(canvas);
			else if(command == startTrackC)
				MainCanvas.locator.startTracking();
			else if(command == stopTrackC)
				MainCanvas.locator.stopTracking();
			else if(command == gpsC)
				display.setCurrent(gpsForm);
		}
		else if(d == gpsForm) {
			if(command == closeC) {
				display.setCurrent(canvas);
			}
			else if(command == trackC) {
				display.setCurrent(mapForm);
			}
			else if(command == gpsStartC) {
				// Swaps the GPS commands so only the ones that fit the current state are offered.
				GpsTracker.start();
				gpsForm.removeCommand(gpsStartC);
				gpsForm.addCommand(gpsStopC);
				gpsForm.addCommand(gpsRefreshC);
			}
			else if(command == gpsStopC) {
				GpsTracker.stop();
				gpsForm.addCommand(gpsStartC);
				gpsForm.removeCommand(gpsStopC);
				gpsForm.removeCommand(gpsRefreshC);
			}
			else if(command == gpsRefreshC) {
				GpsTracker.refresh();
			}
		}
		else if(d == smsForm) {
			if(command == backC)
				display.setCurrent(canvas);
			if(command == ok) {
				task = 18;
				startTask();
			}
		}
		else if(d == filterForm) {
			if(command == closeC)
				display.setCurrent(placesMenu);
			// The radius is parsed only when the field is non-empty; a search that finds nothing
			// leaves this form open under the alert.
			if(command == ok && radiusF.size() > 0) {
				if(!MapView.placeIndex.searchNearby(keywordF.getString(),
						typeChoice.getString(typeChoice.getSelectedIndex()),
						Integer.parseInt(radiusF.getString()))) {
					showMessage("Khong tim thay ket qua nao");
					return;
				}
				display.setCurrent(canvas);
				MainCanvas.mapView.dirty = true;
			}
		}
		else if(d == accountLoginForm) {
			if(command == saveC) {
				// The new credentials are kept in these fields and used by later requests.
				username = accountIdF.getString();
				password = accountPwdF.getString();
				display.setCurrent(toolsMenu);
			}
			else if(command != closeC) {
				// any other command opens the new account form
				display.setCurrent(createAccountForm);
			}
			else {
				display.setCurrent(toolsMenu);
			}
		}
		else if(d == createAccountForm) {
			if(command == closeC) {
				display.setCurrent(toolsMenu);
				return;
			}
			if(command == ok) {
				task = 20;
				startTask();
			}
		}
		else if(d == canvas) {
			// soft key commands
			if(command == zoomIC)
				canvas.pendingKey = -6;
			if(command == zoomOC)
				canvas.pendingKey = -7;
		}
	}

	/**
	 * Each call starts a new thread that reads task when run() begins, so the code must be set
	 * before the call. Threads are not joined, so more than one can run at the same time.
	 */
	private void startTask() {
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * A list already filled is shown again without a new request. Each server line is
	 * "id|name|info|size"; lines with fewer than four fields are skipped. The size shifted right
	 * by 10 gives whole kilobytes, for example 204800 becomes "200KB".
	 */
	private void loadMapList() {
		if(mapDownloadList.size() > 0) {
			display.setCurrent(mapDownloadList);
			return;
		}
		try {
			byte data[] = Utils.download((new StringBuffer(String.valueOf(serverUrl))).append("?act=maplist").toString());
			String list[] = Utils.split(new String(data), '\n');
			mapNames = new String[list.length];
			// The arrays are sized for every line, but they are filled compactly using the list's
			// current size as the index, so skipped lines leave unused slots at the end.
			mapIds = new String[list.length];
			mapDownloadList.deleteAll();
			for(int i = 0; i < list.length; i++) {
				new StringBuffer(String.valueOf(i)).append(list[i]).toString();
				String fields[] = Utils.split(list[i], '|');
				if(fields.length >= 4) {
					mapIds[mapDownloadList.size()] = fields[0];
					String entryText = new StringBuffer(String.valueOf(fields[1])).append(" (").append(fields[2]).append(") ").append(Integer.parseInt(fields[3]) >> 10).append("KB").toString();
					mapDownloadList.append(entryText, null);
					mapNames[mapDownloadList.size() - 1] = fields[1];
					new StringBuffer(String.valueOf(fields[0])).append(" ").append(fields[3]).toString();
				}
			}
			display.setCurrent(mapDownloadList);
		}
		catch(Exception exception) {
			showMessageOn((new StringBuffer(String.valueOf(Strings.errorPrefix))).append(exception.toString()).toString(), toolsMenu);
		}
	}

	// replaces characters that separate the server's request fields
	private static String escapeParam(String param) {
		// For example, "a b&c|d=e" becomes "a_b_c_d_e".
		String s = param.replace(' ', '_');
		s = s.replace('&', '_');
		s = s.replace('|', '_');
		s = s.replace('=', '_');
		return s;
	}

	/**
	 * The reply is a flat '|' list read in groups of six: name, then three text fields passed to
	 * addPlace as (i+2, i+3, i+1), then two integer coordinates. Every place is added with kind 3.
	 * A trailing partial group is ignored, so 13 fields give 2 places. A non-numeric coordinate
	 * throws into the catch, and places added before it stay.
	 */
	private void searchPlaces() {
		String name = escapeParam(searchF.getString().trim());
		String url = new StringBuffer(String.valueOf(serverUrl)).append("?act=searchplace&value=").append(name).append("|").append(searchRadius).toString();
		try {
			String response = new String(Utils.download(url));
			String infos[] = Utils.split(response, '|');
			placeChoices.deleteAll();
			if(infos.length > 0) {
				// six fields per place
				for(int i = 0; i < infos.length; i += 6)
					if(i + 5 < infos.length) {
						PlaceManager.current.addPlace(infos[i],
								infos[i + 2],
								infos[i + 3],
								infos[i + 1],
								Integer.parseInt(infos[i + 4]),
								Integer.parseInt(infos[i + 5]),
								(byte) 3);
						placeChoices.append(infos[i], null);
					}
				new StringBuffer("n search place ").append(0).toString();
			}
		} catch(Exception ex) {
			ex.toString();
			showMessageOn((new StringBuffer(String.valueOf(Strings.errorPrefix))).append(ex.toString()).toString(), toolsMenu);
		}
	}

	/**
	 * Stores p as currentPlace so the edit and delete commands on the details form act on it, then
	 * shows its fields.
	 */
	public final void showPlaceDetail(Place p) {
		this.currentPlace = p;
		detailNameItem.setText(p.name);
		detailCategoryItem.setText(p.category);
		detailPhoneItem.setText(p.detail);
		detailNoteItem.setText(p.extra);
		detailKindItem.setText("");
		display.setCurrent(placeDetailsForm);
	}

	/**
	 * Route entries appear only while a route exists and GPS entries only while tracking; if
	 * neither holds, the current screen stays.
	 */
	public final void showNavigationMenu() {
		navigationMenu.deleteAll();
		if(MapView.navigator.route != null) {
			navigationMenu.append(Strings.directions, null);
			navigationMenu.append(Strings.clearRoute, null);
			navigationMenu.append(Strings.followRoute, null);
		}
		if(GpsTracker.tracking) {
			navigationMenu.append(Strings.trackingTitle, null);
			navigationMenu.append(Strings.gpsTitle, null);
		}
		if(navigationMenu.size() > 0)
			display.setCurrent(navigationMenu);
	}

	/**
	 * Built-in names come first, then every record store ending in ".map", each shown without the
	 * suffix. The count of built-in entries is saved in builtInMapCount so load and delete can
	 * tell the two groups apart by index.
	 */
	public final void showSavedMaps() {
		String storeNames[] = null;
		savedMapsList.deleteAll();
		int i = 0;
		for(i = 0; i < defaultMapFiles.length; i++) {
			savedMapsList.append(defaultMapFiles[i].substring(0, defaultMapFiles[i].length() - 4), null);
		}
		builtInMapCount = i;
		storeNames = RecordStore.listRecordStores();
		if(storeNames != null)
			for(i = 0; i < storeNames.length; i++)
				if(storeNames[i].endsWith(".map"))
					savedMapsList.append(storeNames[i].substring(0, storeNames[i].length() - 4), null);
		// show it
		display.setCurrent(savedMapsList);
	}
}
