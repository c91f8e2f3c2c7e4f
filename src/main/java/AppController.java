/*
 * Drives most of the screens of a mobile map application. The constructor builds every command,
 * list, form and text field once and registers this object as their listener, and commandAction
 * routes each key press by comparing the source screen and then the command by identity. Slow work
 * stays off the UI thread: a handler stores a numeric job code in taskType and calls startWorker,
 * whose new thread runs run(), dispatches on that code and then resets it to 0. Network calls go
 * through ResourceLoader.fetch with query strings appended to baseUrl, and SMS goes out through
 * the wireless messaging API as text or binary messages. Results reach the user through one shared
 * Alert, a notice form, or by switching the display back to the map screen.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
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
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Holds one instance of each screen for the life of the application; the map screen passed to the
 * constructor is the home screen that most handlers return to.
 */
public final class AppController implements Runnable, CommandListener {
    /**
     * Every server request in this class is this URL with a query string appended, except
     * uploadPlace, which appends a script path before its query.
     */
    public static String baseUrl = "http://service.example/map/";
    public static String serviceNumber = "9001", defaultCode = "000", secondaryNumber = "9003";
    /**
     * Destination number for the registration text message built by sendRegisterSms.
     */
    private static String registerNumber = "9002";
    /**
     * Built-in maps that showLocalMaps always lists first. The last four characters are cut off
     * for display, and ".map" is appended again when a row is opened, so a row name plus ".map"
     * must give back the stored name.
     */
    private static String[] defaultMapNames = { "TP HCM #.map", "Ha Noi #.map" };
    /**
     * Three 16 by 16 images cut from one strip in the constructor; public so other classes can
     * read them.
     */
    public Image[] turnIcons;
    /**
     * Set by the download list handler just before job 4 starts, and read by downloadSelectedMap
     * on the worker thread.
     */
    private String selectedMapName, selectedMapId;
    /**
     * Replaced on every startWorker call; earlier threads are not joined or kept.
     */
    private Thread workerThread;
    public MainMenu mainMenu;
    private SearchForm nameSearchForm;
    private AccountForm accountForm;
    private MenuList cursorMenu;
    public EditForm editForm;
    public PlaceForm placeForm;
    public InfoForm recordForm;
    public LoginForm loginScreen;
    public UnlockForm helpForm;
    public MainMenu2 appMenu;

    private Form helpTextForm, placeDetailForm;
    private Form addEventForm, noticeForm, friendInviteForm, hintForm, searchForm;
    public Form regForm, smsForm;
    private ChoiceGroup categoryChoice;
    private List nameList, typeFilterList, downloadList, localMapList;
    private List settingsList, toolsList;
    public List routeStepList;
    private TextBox feedbackBox;
    private TextField recipientField, messageField, phoneField;
    private TextField messageBodyField;
    private TextField keywordField, radiusField;
    private TextField regPhoneField, regUserField;
    private StringItem helpTextItem;
    private StringItem placeDescItem;
    private StringItem eventItem, noticeText;
    private StringItem hintItem;
    private Alert alertBox;
    private Command cancelCommand, backCommand, okCommand, mapCommand;
    private Command openCommand, deleteCommand, closeCommand;
    private Command editCommand, chooseCommand, searchCommand;
    public Command confirmCommand, mapsCommand, shareCommand;
    public Command settingsCommand, routeCommand, menuCommand, helpCommand;
    public Command listCommand, submitCommand;
    private Form codeForm;
    private TextField codeField;
    private Command getCodeCommand, enterCodeCommand, newCodeCommand;
    private StringItem guideItem;

    /**
     * Job code for the next run(). It is set by the UI thread before startWorker and reset to 0
     * when the job ends; 4, 5, 6, 7, 9, 11, 17, 18, 19 and 20 each select a job, and any other
     * value makes run() do nothing.
     */
    public byte taskType;
    private Display display;
    private AppState mapScreen;
    /**
     * These three are touched only through the static accessors at the end of the class; no method
     * here reads them.
     */
    private String lastQuery;
    private String[] resultNames, resultKeys;
    /**
     * Set by any selection in the settings list, so that leaving it with Back saves the
     * configuration once rather than after each toggle.
     */
    private boolean settingsChanged;
    /**
     * Parallel arrays indexed like the rows of downloadList, filled by loadMapList and read when a
     * row is chosen.
     */
    private String[] mapNames, mapIds;
    /**
     * Number of leading rows of localMapList that are built-in maps; rows at or past this index
     * come from the record store and may be deleted.
     */
    private int builtInCount;
    /**
     * Phone numbers already invited, each followed by a comma, persisted in the "tellist" record;
     * the number of commas is the invite count.
     */
    private String invitedPhones;

    /**
     * Reads the shared display once here, so it must already be set when the controller is built;
     * every later screen switch goes through this stored reference.
     */
    public AppController (AppState mapScreen) {
        turnIcons = new Image[3];
        display = MMap.display;
        this.mapScreen = mapScreen;
        // The frames sit at y = 0, 16 and 32 of the loaded image, each 16 pixels square and taken
        // without any transform.
        Image turnImage = ResourceLoader.loadImage("/turnicon.png");
        turnIcons[0] = Image.createImage(turnImage, 0, 0, 16, 16, 0);
        turnIcons[1] = Image.createImage(turnImage, 0, 16, 16, 16, 0);
        turnIcons[2] = Image.createImage(turnImage, 0, 32, 16, 16, 0);

        // Created but never kept.
        new Command(Strings.toolsTitle, Command.SCREEN, 1);
        // Priorities 1 to 7 on the map-screen commands order them in the device menu; commands
        // with equal priority are ordered by the device.
        cancelCommand = new Command(Strings.cancelLabel, Command.CANCEL, 1);
        backCommand = new Command(Strings.backLabel, Command.BACK, 1);
        okCommand = new Command(Strings.okLabel, Command.OK, 1);
        closeCommand = new Command(Strings.closeLabel, Command.BACK, 1);
        mapCommand = new Command(Strings.mapLabel, Command.OK, 1);
        chooseCommand = new Command(Strings.chooseLabel, Command.OK, 1);
        openCommand = new Command(Strings.openLabel, Command.SCREEN, 1);
        deleteCommand = new Command(Strings.deleteLabel, Command.SCREEN, 1);
        editCommand = new Command(Strings.editLabel, Command.SCREEN, 1);
        confirmCommand = new Command(Strings.confirmLabel, Command.SCREEN, 1);
        searchCommand = new Command(Strings.searchLabel, Command.SCREEN, 1);
        new Command(Strings.routeConfirmLabel, Command.SCREEN, 1);
        submitCommand = new Command(Strings.exitLabel, Command.EXIT, 1);
        mapsCommand = new Command(Strings.mapsLabel, Command.SCREEN, 1);
        shareCommand = new Command(Strings.shareLabel, Command.SCREEN, 2);
        routeCommand = new Command(Strings.routeLabel, Command.SCREEN, 3);
        settingsCommand = new Command(Strings.settingsLabel, Command.SCREEN, 4);
        menuCommand = new Command(Strings.menuLabel, Command.SCREEN, 5);
        helpCommand = new Command(Strings.helpLabel, Command.SCREEN, 6);
        listCommand = new Command(Strings.listLabel, Command.SCREEN, 6);
        submitCommand = new Command(Strings.exitLabel, Command.EXIT, 7);
        helpTextItem = new StringItem("", "");
        placeDescItem = new StringItem("", "");
        eventItem = new StringItem("", "");
        noticeText = new StringItem("", "");
        // The same StringItem backs noticeForm and is handed to ResourceLoader as statusItem, so
        // both showNotice and that class write into the one item.
        ResourceLoader.statusItem = noticeText;
        // One Alert is reused for every message; with the FOREVER timeout it stays up until the
        // user dismisses it.
        alertBox = new Alert(null, null, null, AlertType.INFO);
        alertBox.setTimeout(Alert.FOREVER);
        nameList = new List(Strings.mapsListTitle, Choice.IMPLICIT);
        nameList.addCommand(okCommand);
        nameList.addCommand(backCommand);
        nameList.setCommandListener(this);
        // Multiple-choice list of place types whose checked flags are copied into
        // PlaceManager.typeVisible when Choose is pressed.
        typeFilterList = new List(Strings.typeListTitle, Choice.MULTIPLE, Strings.placeTypes, null);
        typeFilterList.addCommand(chooseCommand);
        typeFilterList.setCommandListener(this);
        // Row labels start without a state; each toggle in commandAction rewrites its row with on
        // or off text, or the mode number, appended.
        settingsList = new List(Strings.settingsTitle, Choice.IMPLICIT, new String[] {
            Strings.showTilesOption,
            Strings.modeOption,
            Strings.autoRotateOption,
            Strings.showArrowsOption
        }, null);
        settingsList.addCommand(backCommand);
        settingsList.setCommandListener(this);
        // Emptied and refilled by showLocalMaps every time it is shown.
        localMapList = new List(Strings.localMapsTitle, Choice.IMPLICIT, new String[0], new Image[0]);
        localMapList.addCommand(openCommand);
        localMapList.addCommand(deleteCommand);
        localMapList.addCommand(backCommand);
        localMapList.setCommandListener(this);
        // Filled once by loadMapList; while it has rows, later loads reuse them without a network
        // call.
        downloadList = new List(Strings.downloadTitle, Choice.IMPLICIT, new String[0], new Image[0]);
        downloadList.addCommand(backCommand);
        downloadList.setCommandListener(this);
        helpTextForm = new Form(null, new Item[] { helpTextItem
        });
        helpTextForm.addCommand(backCommand);
        helpTextForm.addCommand(closeCommand);
        helpTextForm.setCommandListener(this);
        placeDetailForm = new Form(Strings.placesTitle, new Item[] { placeDescItem
        });
        placeDetailForm.addCommand(closeCommand);
        placeDetailForm.setCommandListener(this);
        // Text wrapping lets long entries span several lines instead of being cut off.
        routeStepList = new List(Strings.placesTitle, Choice.IMPLICIT);
        routeStepList.setFitPolicy(Choice.TEXT_WRAP_ON);
        routeStepList.addCommand(backCommand);
        routeStepList.setCommandListener(this);
        addEventForm = new Form(null, new Item[] { eventItem
        });
        addEventForm.addCommand(okCommand);
        addEventForm.addCommand(cancelCommand);
        addEventForm.setCommandListener(this);
        // The notice form gets no commands and no listener, so it stays up until code sets another
        // screen, as the worker jobs do with their result alerts.
        noticeForm = new Form(Strings.noticeTitle, new Item[] { noticeText
        });
        // Holds up to 500 characters; only the trimmed text is checked and sent.
        feedbackBox = new TextBox(Strings.feedbackTitle, null, 500, TextField.ANY);
        feedbackBox.addCommand(cancelCommand);
        feedbackBox.addCommand(okCommand);
        feedbackBox.setCommandListener(this);
        toolsList = new List(Strings.toolsTitle, Choice.IMPLICIT);
        toolsList.addCommand(backCommand);
        toolsList.setCommandListener(this);
        // A missing record gives an empty list, which counts as zero invites.
        byte[] invitedData = ResourceLoader.loadRecord("tellist");
        invitedPhones = invitedData == null ? "" : new String(invitedData);
        recipientField = new TextField("Nguoi nhan", null, 120, TextField.PHONENUMBER);
        // Default invite text; inviteFriend refuses to send unless the text still contains two
        // required words, compared in upper case.
        messageField = new TextField("Noi dung tin nhan", "MMap la phan mem Ban Do tren Di Dong voi du lieu chi tiet va co the dinh vi GPS, ban co the download tai www.tinhte.com", 140, TextField.ANY);
        friendInviteForm = new Form("Gioi thieu ban be", new Item[] {
            recipientField,
            messageField
        });
        friendInviteForm.addCommand(okCommand);
        friendInviteForm.addCommand(backCommand);
        friendInviteForm.setCommandListener(this);
        phoneField = new TextField(Strings.phoneLabel, null, 120, TextField.PHONENUMBER);
        messageBodyField = new TextField(Strings.messageLabel, "", 132, TextField.ANY);
        smsForm = new Form(Strings.smsTitle);
        smsForm.append(phoneField);
        smsForm.append(messageBodyField);
        smsForm.addCommand(okCommand);
        smsForm.addCommand(cancelCommand);
        smsForm.setCommandListener(this);
        // Its selected label is passed as the category to searchNearby.
        categoryChoice = new ChoiceGroup("Loai", Choice.POPUP, new String[0], new Image[0]);
        keywordField = new TextField("Tu khoa", "", 20, TextField.ANY);
        // Radius in metres, numeric input, at most five digits, default 2000; parsed with
        // Integer.parseInt when OK is pressed.
        radiusField = new TextField("Ban kinh (m)", "2000", 5, TextField.NUMERIC);
        searchForm = new Form(null, new Item[] {
            keywordField,
            radiusField,
            categoryChoice
        });
        searchForm.addCommand(backCommand);
        searchForm.addCommand(okCommand);
        searchForm.setCommandListener(this);
        hintItem = new StringItem("", Strings.hintText);
        hintForm = new Form("", new Item[] { hintItem
        });
        hintForm.addCommand(submitCommand);
        hintForm.setCommandListener(this);
        // Commands of the registration-code form; in this class only the form's Back command is
        // acted on, returning to the map.
        newCodeCommand = new Command("Nhap so", Command.OK, 1);
        getCodeCommand = new Command("Lay so DK", Command.SCREEN, 1);
        enterCodeCommand = new Command("Lay SDK Moi", Command.SCREEN, 1);
        guideItem =
            new StringItem("Huong dan",
                "- Buoc 1: Lay so dang ky, chuong trinh se tu dong gui tin nhan ve tong dai 8xxx, tong dai se tra lai tin nhan co so dang ky\n- Buoc 2: Nhap vao so dang ky da nhan duoc\n- Truong hop cai lai hoac nang cap chuong trinh, hay nhap vao so dang ky cu va chon lay lai so dang ky moi, neu thong tin chinh xac tong dai se tra lai so dang ky moi.");
        codeField = new TextField("So Dang Ky", null, 120, TextField.NUMERIC);
        codeForm = new Form(null, new Item[] { codeField, guideItem
        });
        codeForm.addCommand(backCommand);
        codeForm.addCommand(getCodeCommand);
        codeForm.addCommand(enterCodeCommand);
        codeForm.addCommand(newCodeCommand);
        codeForm.setCommandListener(this);

        // Phone and user name fields read by sendRegisterSms to build its message.
        regPhoneField = new TextField(Strings.regPhoneLabel, "", 20, TextField.ANY);
        regUserField = new TextField(Strings.regUserLabel, "", 20, TextField.ANY);
        regForm = new Form(Strings.regTitle, new Item[] { regPhoneField, regUserField });
        regForm.addCommand(okCommand);
        regForm.addCommand(backCommand);
        regForm.setCommandListener(this);

        // Created last so that every field above is already set when this controller is handed to
        // them.
        nameSearchForm = new SearchForm(this);
        mainMenu = new MainMenu(this);
        accountForm = new AccountForm(this);
        cursorMenu = new MenuList(this);
        editForm = new EditForm(this);
        placeForm = new PlaceForm(this);
        recordForm = new InfoForm(this);
        loginScreen = new LoginForm(this);
        helpForm = new UnlockForm(this);
        appMenu = new MainMenu2(this);
    }

    /**
     * Body of the worker thread: runs the job chosen by taskType, then clears it. Job 19 unloads
     * the current map, asks for garbage collection to free its memory, then loads the map the view
     * now names, so fileName, sourceType and view position must be changed before it starts.
     */
    public final void run() {
        switch (taskType) {
            case 4:
                downloadSelectedMap();
                break;
            case 5:
                loadMapList();
                break;
            case 6:
                submitEvent();
                break;
            case 7:
                fetchEventInfo();
                break;
            case 9:
                fetchPlaceList();
                break;
            case 11:
                submitFeedback();
                break;
            case 17:
                inviteFriend();
                break;
            case 18:
                sendPositionSms();
                break;
            case 19:
                AppState.mapView.unload();
                System.gc();
                AppState.mapView.loadMap();
                break;
            case 20:
                sendRegisterSms();
                break;
            default:
                break;
        }
        // Clearing the code means a later run with nothing newly set finds 0 and does nothing.
        taskType = 0;
    }

    /**
     * When dismissed, the alert returns to whatever screen was current when it was shown.
     */
    public final void showMessage(String message) {
        alertBox.setString(message);
        display.setCurrent(alertBox, display.getCurrent());
    }

    /**
     * Same shared alert, but dismissing it goes to returnScreen; worker jobs use this to choose
     * where the user lands after a result.
     */
    public final void showMessageOn(String message, Displayable returnScreen) {
        alertBox.setString(message);
        display.setCurrent(alertBox, returnScreen);
    }

    /**
     * Replaces the current screen with the notice form; used as a wait screen before network jobs,
     * which later cover it with their result alert.
     */
    public final void showNotice(String message) {
        noticeText.setText(message);
        display.setCurrent(noticeForm);
    }

    private static boolean sendTextSms(String to, String username, String message) {
        String addr = "sms://" + to;
        if (username != null) addr += ":" + username;
        MessageConnection conn = null;
        try {
            conn = (MessageConnection) Connector.open(addr);
            TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setAddress(addr);
            msg.setPayloadText(message);
            conn.send(msg);
            conn.close();
            return true;
        } catch (Throwable th) {
            th.printStackTrace();
            try {
                if (conn != null) conn.close();
            } catch (IOException e) {}
            return false;
        }
    }

    private static boolean sendBinarySms(String to, String username, byte[] message) {
        String addr =
            "sms://" + to + ":"
                + username;
        MessageConnection conn = null;
        try {
            conn = (MessageConnection) Connector.open(addr);
            BinaryMessage msg = (BinaryMessage) conn.newMessage(MessageConnection.BINARY_MESSAGE);
            msg.setAddress(addr);
            msg.setPayloadData(message);
            conn.send(msg);
            conn.close();
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                if (conn != null) conn.close();
            } catch (IOException e) {}
            return false;
        }
    }

    /**
     * Job 17: checks the invite text, refuses a number already in invitedPhones, sends a text SMS,
     * then appends the number and a comma and saves the record. The count shown is the commas
     * before sending plus one; for example invitedPhones "a,b," gives 2, and after a successful
     * send the alert shows 3/10.
     */
    private void inviteFriend() {
        String recipient =
            recipientField.getString();
        String message = messageField.getString();
        int msgCount = 0;
        for (int i = 0; i < invitedPhones.length(); i++) {
            if (invitedPhones.charAt(i) == ',') msgCount++;
        }
        // Both words must be present; testing the upper-cased text lets any letter case pass.
        if (message.toUpperCase().indexOf("MMAP") == -1 || message.toUpperCase().indexOf("TINHTE.COM") == -1) {
            showMessage("Noi dung phai co tu 'MMap' va 'tinhte.com'");
            return;
        }
        if (recipient.length() > 0) {
            // The duplicate check is a substring search over the comma-separated list.
            if (invitedPhones.indexOf(recipient) == -1) {
                if (sendTextSms(recipient, null, message)) {
                    invitedPhones = invitedPhones + recipient + ',';
                    // A failure to save is ignored; the number still stays in the in-memory list
                    // for this session.
                    try {
                        ResourceLoader.saveRecord(invitedPhones.getBytes(), "tellist");
                    } catch (Exception e) {}
                    msgCount++;
                    showMessage("Ban da gioi thieu duoc "
                        + msgCount
                        + "/10 nguoi");
                } else {
                    showMessage("Khong gui duoc tin nhan, xin hay kiem tra va thu lai");
                }
            } else {
                showMessage("So nay da duoc gioi thieu, xin hay chon so khac");
            }
        } else
            showMessage("Xin hay nhap so dien thoai nguoi nhan");
    }

    /**
     * Handles nameList, which serves two purposes told apart by its title: the places menu built
     * for mapsCommand and the help list built for listCommand. In the places menu row 0 is the
     * tile list and every other row names a place type; in the help list each row index selects
     * the same index of mapScreen.helpTexts and helpTitles.
     */
    private void handleListCommand(Command actionCommand) {
        if (actionCommand == backCommand) {
            display.setCurrent(mapScreen);
            return;
        }
        if (actionCommand == okCommand || actionCommand == List.SELECT_COMMAND) {
            // Reference comparison with the constant the listCommand branch sets as title; any
            // other title is treated as the places menu.
            if (nameList.getTitle() != Strings.listLabel) {
                if (nameList.getSelectedIndex() == 0) {
                    taskType = 1;
                    nameSearchForm.setResults(MapView.map.labels, MapView.map.labelCount - 1);
                    nameSearchForm.setTitle(Strings.tileListTitle);
                    nameSearchForm.queryField.setString("");
                    display.setCurrent(nameSearchForm);
                    return;
                }
                String selectedItem = nameList.getString(nameList.getSelectedIndex());
                // Finds the type index by matching the row text against Strings.placeTypes by
                // reference, since rows were appended from that same array. No match leaves -1 and
                // the press is ignored.
                byte typeIndex = -1;
                for (int i = 0; i < PlaceManager.typeCount; i++)
                    if (Strings.placeTypes[i] == selectedItem) typeIndex = (byte) i;
                if (typeIndex == -1)
                    return;
                String[] results = PlaceManager.instance.listNames(typeIndex);
                if (results == null) {
                    showMessage(Strings.noDataText);
                    return;
                }
                // Type 0 results get Edit and Delete on the shared search form; the branch below
                // removes them for other types, so they appear only for this type.
                if (typeIndex == 0) {
                    nameSearchForm.setResults(results, results.length);
                    nameSearchForm.setTitle(Strings.resultsTitle);
                    nameSearchForm.addCommand(editCommand);
                    nameSearchForm.addCommand(deleteCommand);
                    nameSearchForm.queryField.setString("");
                    display.setCurrent(nameSearchForm);
                    return;
                }
                if (results.length > 1) {
                    nameSearchForm.setResults(results, results.length);
                    nameSearchForm.setTitle(Strings.resultsTitle);
                    nameSearchForm.removeCommand(editCommand);
                    nameSearchForm.removeCommand(deleteCommand);
                    nameSearchForm.queryField.setString("");
                    display.setCurrent(nameSearchForm);
                    return;
                }
                // A single match is shown directly on the map.
                display.setCurrent(mapScreen);
                PlaceManager.instance.gotoPlace(results[0]);
                ResourceLoader.log("truc tiep: " + results[0]);
                return;
            }
            // With no selection the index is -1 and the press does nothing.
            if (nameList.getSelectedIndex() >= 0) {
                helpTextItem.setText(mapScreen.helpTexts[nameList.getSelectedIndex()]);
                helpTextForm.setTitle(mapScreen.helpTitles[nameList.getSelectedIndex()]);
                display.setCurrent(helpTextForm);
            }
            return;
        } else
            return;
    }

    /**
     * Schedules job 19, the full map reload, on a new worker thread.
     */
    public final void startMapLoad() {
        taskType = 19;
        startWorker();
    }

    /**
     * Single listener for every screen built here: it finds the branch by comparing the screen and
     * then the command by identity. Exit quits first and still falls through to the screen checks.
     */
    public final void commandAction(Command command, Displayable screen) {
        if (command == submitCommand) MMap.instance.quit();
        if (screen == mapScreen) {
            if (command == mapsCommand) {
                // The places menu is offered only once the map view reports loadState 2 or more;
                // before that the no-data alert is shown over the map.
                if (AppState.mapView.loadState >= 2) {
                    nameList.deleteAll();
                    nameList.append(Strings.tileListTitle, null);
                    // Only types with at least one name get a row, so row positions do not match
                    // type numbers; handleListCommand therefore looks types up by their text.
                    for (int i = 0; i < PlaceManager.typeCount; i++) {
                        if (MapView.places.countNames((byte) i) > 0) nameList.append(Strings.placeTypes[i], null);
                    }
                    nameList.setTitle(Strings.mapsLabel);
                    display.setCurrent(nameList);
                    return;
                }
                showMessageOn(Strings.noDataText, mapScreen);
                return;
            }
            if (command == shareCommand) {
                // An empty session id means no login yet, so the alert returns to the login screen
                // instead of opening the account form.
                if (MMap.sessionId == "")
                    showMessageOn(Strings.notRegisteredText, loginScreen);
                else
                    display.setCurrent(accountForm);
                return;
            }
            if (command == routeCommand) {
                // Lists the names of type 0 and adds confirmCommand to the shared search form; a
                // null result shows the no-data alert instead.
                String[] results = PlaceManager.instance.listNames((byte) 0);
                if (results == null) {
                    showMessage(Strings.noDataText);
                    return;
                }
                nameSearchForm.setResults(results, results.length);
                nameSearchForm.setTitle(Strings.resultsTitle);
                nameSearchForm.addCommand(confirmCommand);
                nameSearchForm.queryField.setString("");
                display.setCurrent(nameSearchForm);
                return;
            }
            if (command == settingsCommand) {
                display.setCurrent(cursorMenu);
                return;
            }
            if (command == menuCommand) {
                display.setCurrent(mainMenu);
                return;
            }
            if (command == null) {
                display.setCurrent(friendInviteForm);
                return;
            }
            if (command == listCommand) {
                nameList.deleteAll();
                for (int i = 0; i < mapScreen.helpCount; i++) {
                    nameList.append(mapScreen.helpTitles[i], null);
                }
                nameList.setTitle(Strings.listLabel);
                display.setCurrent(nameList);
                return;
            }
            if (command == helpCommand) {
                display.setCurrent(helpForm);
                return;
            }
            if (command == confirmCommand)
                showToolsMenu();
            return;
        }
        if (screen == settingsList) {
            if (command == backCommand) {
                display.setCurrent(mapScreen);
                // The config is saved and the view marked dirty only if something was toggled
                // since the last save; otherwise Back just returns to the map.
                if (settingsChanged) {
                    settingsChanged = false;
                    mapScreen.saveConfig();
                    AppState.mapView.dirty = true;
                } else
                    return;
            } else if (command == List.SELECT_COMMAND) {
                settingsChanged = true;
                // Each toggle flips a static flag and rewrites its row label with the new state;
                // row 1 instead cycles the render mode through 0, 1, 2 and back to 0, for example
                // (2 + 1) % 3 = 0.
                switch (settingsList.getSelectedIndex()) {
                    case 0:
                        MapView.showTiles = !MapView.showTiles;
                        settingsList.set(0, Strings.showTilesOption + (MapView.showTiles ? Strings.onText : Strings.offText), null);
                        return;
                    case 1:
                        Settings.renderMode = (Settings.renderMode + 1) % 3;
                        settingsList.set(1, Strings.modeOption + Settings.renderMode, null);
                        return;
                    case 2:
                        MapView.autoRotate = !MapView.autoRotate;
                        settingsList.set(2, Strings.autoRotateOption + (MapView.autoRotate ? Strings.onText : Strings.offText), null);
                        return;
                    case 3:
                        Settings.showArrows = !Settings.showArrows;
                        settingsList.set(3, Strings.showArrowsOption + (Settings.showArrows ? Strings.onText : Strings.offText), null);
                        return;
                    default:
                        return;
                }
            }
            return;
        }
        if (screen == nameList) {
            handleListCommand(command);
            return;
        }
        if (screen == downloadList) {
            int index =
                downloadList.getSelectedIndex();
            // With no selection only Back is acted on.
            if (index < 0 && command != backCommand) return;
            if (command == backCommand) {
                display.setCurrent(mainMenu);
                return;
            }
            if (command == List.SELECT_COMMAND) {
                // The notice stays up as a wait screen until the download job shows its result
                // alert, which returns to downloadList.
                showNotice(Strings.waitText);
                taskType = 4;
                selectedMapName = mapNames[index];
                selectedMapId = mapIds[index];
                startWorker();
                return;
            } else
                return;
        }
        if (screen == localMapList) {
            int index = localMapList.getSelectedIndex();
            // The row text plus ".map" is both the record store name and the map view file name;
            // it is built before the Back check.
            String mapFile = localMapList.getString(index) + ".map";
            if (command == backCommand) {
                display.setCurrent(mapScreen);
                return;
            }
            if (command != openCommand && command != List.SELECT_COMMAND) {
                if (command == deleteCommand) {
                    // Only maps from the record store can be deleted; built-in rows get an alert
                    // instead.
                    if (index >= builtInCount) {
                        ResourceLoader.deleteRecord(mapFile);
                        localMapList.delete(index);
                        showMessage(Strings.deletedText + " " + mapFile);
                        return;
                    }
                    showMessage("Khong the xoa");
                }
                return;
            }
            display.setCurrent(mapScreen);
            // Choosing the map that is already open just returns to the map without reloading.
            if (index != -1 && !mapFile.equals(AppState.mapView.fileName)) {
                // Maps past the built-in ones come from the record store.
                int sourceType = index >= builtInCount ? 1 : 0;
                AppState.mapView.fileName = mapFile;
                // Offset, zoom and cursor are reset so no view state from the previous map carries
                // over, and all of this is set before job 19 starts its reload.
                AppState.mapView.offsetX = AppState.mapView.offsetY = 0;
                AppState.mapView.zoom = 1;
                mapScreen.updateCursor(AppState.screenWidth / 2, AppState.screenHeight / 2);
                AppState.mapView.sourceType = sourceType;
                taskType = 19;
                startWorker();
            }
        } else if (screen == helpTextForm) {
            if (command == backCommand) {
                display.setCurrent(nameList);
                return;
            } else if (command == closeCommand) {
                display.setCurrent(mapScreen);
                return;
            } else
                return;
        } else if (screen == routeStepList) {
            if (command == backCommand) {
                display.setCurrent(mapScreen);
                return;
            } else
                return;
        }
        if (screen == addEventForm) {
            // OK starts job 6 in the background while the display returns to the map at once;
            // Cancel only returns.
            if (command == okCommand) {
                taskType = 6;
                startWorker();
            }
            display.setCurrent(mapScreen);
            return;
        }
        if (screen == typeFilterList) {
            if (command == chooseCommand) {
                // Writes one flag per place type into PlaceManager.typeVisible, then marks the map
                // view dirty before returning to the map.
                typeFilterList.getSelectedFlags(PlaceManager.typeVisible);
                AppState.mapView.dirty = true;
                display.setCurrent(mapScreen);
                return;
            } else
                return;
        } else if (screen == feedbackBox) {
            if (command == cancelCommand) {
                display.setCurrent(mapScreen);
                return;
            } else if (command == okCommand) {
                // Blank or whitespace-only feedback is ignored and the box stays open; otherwise
                // the wait notice shows while job 11 sends it.
                String feedbackText = feedbackBox.getString().trim();
                if (feedbackText.length() > 0) {
                    taskType = 11;
                    showNotice(Strings.waitText);
                    startWorker();
                }
                return;
            } else
                return;
        }
        if (screen == codeForm) {
            if (command == backCommand) {
                display.setCurrent(mapScreen);
                return;
            } else
                return;
        }
        if (screen == friendInviteForm) {
            // Back and OK are tested separately; after Back, the OK test simply fails.
            if (command == backCommand)
                display.setCurrent(mapScreen);
            if (command == okCommand) {
                taskType = 17;
                startWorker();
            }
            return;
        }
        if (screen == smsForm) {
            if (command == cancelCommand) {
                display.setCurrent(mapScreen);
                return;
            }
            if (command == okCommand) {
                taskType = 18;
                startWorker();
            }
            return;
        }
        if (screen == searchForm) {
            if (command == backCommand)
                display.setCurrent(cursorMenu);
            // An empty radius makes OK do nothing. Otherwise the keyword, selected category label
            // and radius go to searchNearby; a miss keeps the form open with an alert, and a hit
            // returns to the map and marks it dirty.
            if (command == okCommand && radiusField.size() > 0) {
                boolean found =
                    MapView.places.searchNearby(keywordField.getString(), categoryChoice.getString(categoryChoice
                            .getSelectedIndex()), Integer.parseInt(radiusField.getString()));
                if (!found) {
                    showMessage("Khong tim thay ket qua nao");
                    return;
                } else

                {
                    display.setCurrent(mapScreen);
                    AppState.mapView.dirty = true;
                }
            }
            return;
        }
        if (screen == regForm) {
            if (command == backCommand)
                display.setCurrent(loginScreen);
            else if (command == okCommand) {
                taskType = 20;
                startWorker();
            }
            return;
        }
        if (screen == toolsList) {
            if (command == List.SELECT_COMMAND) {
                String selectedItem = toolsList.getString(toolsList.getSelectedIndex());
                // Rows are compared by reference with the same Strings constants showToolsMenu
                // appended, so each row triggers at most one branch.
                if (selectedItem == Strings.placesTool) display.setCurrent(routeStepList);
                if (selectedItem == Strings.resetViewTool) {
                    AppState.mapView.resetView();
                    display.setCurrent(mapScreen);
                }
                if (selectedItem == Strings.animationTool) {
                    AppState.mapView.startAnimation();
                    display.setCurrent(mapScreen);
                }
                if (selectedItem == Strings.gpsInfoTool) display.setCurrent(GpsTracker.infoScreen);
                if (selectedItem == Strings.gpsStatsTool) display.setCurrent(GpsTracker.statsScreen);
                return;
            }
            if (command == backCommand) display.setCurrent(mapScreen);
        }
    }

    /**
     * Each call creates and starts a fresh thread running run(), which reads taskType, so callers
     * set the job code first.
     */
    public final void startWorker() {
        workerThread = new Thread(this);
        workerThread.start();
    }

    /**
     * Job 4: requests the chosen map by id with the stored user name and password and stores the
     * bytes as a record named after the map. A reply starting with "err:" shows the rest of it as
     * the alert text; a reply over 1000 bytes is saved; a shorter reply or a null one is reported
     * as failed. Example: a 900-byte reply without the prefix is not saved. Results return to
     * downloadList, exceptions to mainMenu.
     */
    private void downloadSelectedMap() {
        String mapName = selectedMapName + ".map";
        ResourceLoader.log(baseUrl + mapName);
        try {
            String params = "?act=downloadmap&" + "uname=" + MMap.userName + "&pwd=" + MMap.userPassword + "&value=" + selectedMapId;
            byte[] data;
            if ((data = ResourceLoader.fetch(baseUrl + params)) != null) {
                if (data.length >= 4 && new String(data, 0, 4).startsWith("err:")) {
                    showMessageOn(new String(data, 4, data.length - 4), downloadList);
                } else if (data.length > 1000) {
                    ResourceLoader.saveRecord(data, mapName);
                    showMessageOn(Strings.mapText + " " + mapName + " " + Strings.successText, downloadList);
                } else
                    showMessageOn(Strings.mapText + " " + mapName + " " + Strings.failedText, downloadList);
            } else
                showMessageOn(Strings.mapText + " " + mapName + " " + Strings.failedText, downloadList);
        } catch (Exception err) {
            showMessageOn(Strings.errorPrefix + err.toString(), mainMenu);
        }
    }

    /**
     * Job 5: fetches the list of downloadable maps once, using the session id, and fills
     * downloadList; later calls just show the filled list. Any exception, including a non-numeric
     * size field, shows the error alert returning to mainMenu.
     */
    private void loadMapList() {
        if (downloadList.size() > 0) {
            display.setCurrent(downloadList);
            return;
        }
        try {
            byte[] data = ResourceLoader.fetch(baseUrl + "?act=maplist&sid=" + MMap.sessionId);
            String response = new String(data);
            // One map per line: id|name|description|size in bytes
            String[] mapStrings = ResourceLoader.split(response, '\n');
            mapNames = new String[mapStrings.length];
            mapIds = new String[mapStrings.length];
            downloadList.deleteAll();
            for (int i = 0; i < mapStrings.length; i++) {
                ResourceLoader.log(i + mapStrings[i]);
                String[] mapInfo = ResourceLoader.split(mapStrings[i], '|');
                // Lines with fewer than four fields are skipped. Since indices come from
                // downloadList.size(), both arrays stay aligned with the list rows, and slots past
                // the last row stay null.
                if (mapInfo.length < 4) continue;
                mapIds[downloadList.size()] = mapInfo[0];
                downloadList.append(mapInfo[1] + " (" + mapInfo[2] + ") " + (Integer.parseInt(mapInfo[3]) >> 10) + "KB", null);
                mapNames[downloadList.size() - 1] = mapInfo[1];
                ResourceLoader.log(mapInfo[0] + " " + mapInfo[3]);
            }
            display.setCurrent(downloadList);
        } catch (Exception err) {
            showMessageOn(Strings.errorPrefix + err.toString(), mainMenu);
        }
    }

    /**
     * Job 18: turns the cursor position into map coordinates, packs them with the message into a
     * binary SMS and sends it to the entered number on a fixed port; an empty number stops with an
     * alert.
     */
    private void sendPositionSms() {
        String phone = phoneField.getString();
        String message = messageBodyField.getString();
        if (phone.length() == 0) {
            showMessage("Ban chua nhap so dien thoai");
            return;
        }
        byte[] data = null;
        // Screen cursor plus view offset gives the point in map pixels; inverseX and inverseY map
        // it back to map units, which are then shifted by the map origin.
        int mapX = (AppState.mapView.offsetX + AppState.cursorX);
        int mapY = (AppState.mapView.offsetY + AppState.cursorY);
        // The factor 100000 / MapView.scale is taken with integer division before multiplying;
        // with scale 1000 it is 100, so a sum of 1066 becomes 106600.
        int longitude = (MapView.originX + AppState.mapView.inverseX(mapX, mapY)) * (100000 / MapView.scale);
        int latitude = (MapView.originY + AppState.mapView.inverseY(mapX, mapY)) * (100000 / MapView.scale);
        String smsPort = "8430";
        // Binary payload: two coordinates followed by the message text.
        ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(bytestream);
        try {
            // DataOutputStream writes each int as four big-endian bytes, so the payload is eight
            // bytes of coordinates followed by the message bytes in the platform default encoding.
            stream.writeInt(longitude);
            stream.writeInt(latitude);
            stream.write(message.getBytes());
            stream.flush();
            data = bytestream.toByteArray();
            stream.close();
        } catch (java.io.IOException ioerror) {}
        ResourceLoader.log("Send SMS Pos " + longitude + " - " + latitude);
        if (sendBinarySms(phone, smsPort, data))
            showMessageOn("Da gui tin thanh cong", mapScreen);
        else
            showMessage("Khong gui duoc tin nhan, xin hay kiem tra va thu lai");
    }

    /**
     * Job 7: builds and logs the event query for the current map file, then shows the event
     * success alert over the map.
     */
    private void fetchEventInfo() {
        String url;
        String params = "?act=getevent&" + "value=" + AppState.mapView.fileName;
        ResourceLoader.log(params);
        try {
            showMessageOn(Strings.eventText + " " + Strings.successText, mapScreen);
        } catch (Exception err) {
            url = Strings.errorPrefix + err.toString();
            ResourceLoader.log(err.toString());
            showMessageOn(url, mainMenu);
        }
    }

    /**
     * Job 6: sends the found point, map file and user name as one pipe-separated value, sent as
     * built with its separators. Success shows nothing; only a failure shows an alert that returns
     * to mainMenu.
     */
    private void submitEvent() {
        String url;
        String eventInfo = "1||" + MapView.map.foundX + "|" + MapView.map.foundY + "|" + AppState.mapView.fileName + "|" + MMap.userName;
        String params = "?act=addevent&" + "value=" + eventInfo;
        ResourceLoader.log(params);
        try {
            ResourceLoader.fetch(baseUrl + params);
        } catch (Exception err) {
            url = Strings.errorPrefix + err.toString();
            ResourceLoader.log(err.toString());
            showMessageOn(url, mainMenu);
        }
    }

    /**
     * Job 9: builds and logs a query for the user's places on the current map, then shows the
     * no-data alert over the map.
     */
    private void fetchPlaceList() {
        String url;
        String params = "?act=myplaces&" + "value=" + AppState.mapView.fileName + "|" + MMap.userName;
        ResourceLoader.log(params);
        try {
            showMessageOn(Strings.noDataText, mapScreen);
        } catch (Exception err) {
            url = Strings.errorPrefix + err.toString();
            ResourceLoader.log(err.toString());
            showMessageOn(url, mainMenu);
        }
    }

    /**
     * Job 11: sends the trimmed feedback and user name joined by a pipe and passed through
     * encodeParam, so the pipe becomes an underscore as well; "hi there" from user u is sent as
     * hi_there_u.
     */
    private void submitFeedback() {
        String url;
        String feedbackInfo = feedbackBox.getString().trim() + "|" + MMap.userName;
        String params = "?act=feedback&" + "value=" + encodeParam(feedbackInfo);
        ResourceLoader.log(params);
        try {
            ResourceLoader.fetch(baseUrl + params);
            showMessageOn(Strings.successText, mapScreen);
        } catch (Exception err) {
            url = Strings.errorPrefix + err.toString();
            ResourceLoader.log(err.toString());
            showMessageOn(url, mainMenu);
        }
    }

    /**
     * Sends one Place to the upload script with each text field passed through encodeParam and the
     * coordinates as plain numbers, then shows the server reply as the alert text over the map.
     * Unlike the numbered jobs it runs on the caller's thread.
     */
    public final void uploadPlace(Place data) {
        String url;
        url =
            baseUrl + "uploadplace.php?a=add" + "&name=" + encodeParam(data.title) + "&des=" + encodeParam(data.address)
                + "&add=" + encodeParam(data.name) + "&dist=" + encodeParam(data.category) + "&city=" + encodeParam(data.website)
                + "&tel=" + encodeParam(data.phone) + "&x=" + data.latitude + "&y=" + data.longitude + "&sid=" + MMap.sessionId;
        ResourceLoader.log(url);
        try {
            byte[] response = ResourceLoader.fetch(url);
            showMessageOn(new String(response), mapScreen);
        } catch (Exception err) {
            ResourceLoader.log(err.toString());
            showMessage("Co loi xay ra. Xin kiem tra lai ket noi mang.");
        }
    }

    /**
     * Job 20: texts the registration number with a fixed prefix followed by the phone field, a
     * colon and the user field; a success alert returns to the map.
     */
    private void sendRegisterSms() {
        String username =
            regPhoneField.getString(), message = "MMAP REG " + username + ":" + regUserField.getString();
        if (sendTextSms(registerNumber, null, message))
            showMessageOn("Da gui tin thanh cong. Xin cho tin nhan tra loi", mapScreen);
        else
            showMessage("Khong gui duoc tin nhan, xin hay kiem tra va thu lai");
    }

    /**
     * Rebuilds the tools list from current state: map tools only when labels are loaded, GPS tools
     * only while GPS is on. With neither, the list stays empty and the screen does not change.
     */
    public final void showToolsMenu() {
        toolsList.deleteAll();
        if (MapView.map.labels != null) {
            toolsList.append(Strings.placesTool, null);
            toolsList.append(Strings.animationTool, null);
            toolsList.append(Strings.resetViewTool, null);
        }
        if (GpsTracker.gpsOn) {
            toolsList.append(Strings.gpsInfoTool, null);
            toolsList.append(Strings.gpsStatsTool, null);
        }
        if (toolsList.size() > 0)
            display.setCurrent(toolsList);
    }

    /**
     * Lists the built-in maps first, then every record store whose name ends in .map, dropping the
     * extension for display; listRecordStores returns null when the suite has no stores, which is
     * checked.
     */
    public final void showLocalMaps() {
        localMapList.deleteAll();
        int i = 0;
        for (i = 0; i < defaultMapNames.length; i++)
            localMapList.append(defaultMapNames[i].substring(0, defaultMapNames[i].length() - 4), null);
        // The loop leaves i equal to the number of built-in maps.
        builtInCount = i;
        String[] stores = RecordStore.listRecordStores();
        if (stores != null) for (i = 0; i < stores.length; i++) {
            if (stores[i].endsWith(".map")) localMapList.append(stores[i].substring(0, stores[i].length() - 4), null);
        }
        display.setCurrent(localMapList);
    }

    /**
     * Logs in automatically only when there is no session yet and both stored user name and
     * password are non-empty.
     */
    public final void autoRegister() {
        if (MMap.sessionId == "" && !MMap.userName.equals("") && !MMap.userPassword.equals(""))
            loginScreen.fetchInfo();
    }

    // Replaces characters that would break the query string.
    private static String encodeParam(String param) {
        // Space, &, | and = each become an underscore, for example "a b=c" gives "a_b_c"; every
        // other character is left as it is.
        param = param.replace(' ', '_').replace('&', '_').replace('|', '_').replace('=', '_');
        return param;
    }

    // Accessors used by other classes.
    static String getLastQuery (AppController ctr) { return ctr.lastQuery; }
    static void setLastQuery (AppController ctr, String place) { ctr.lastQuery = place; }
    static void setResultKeys (AppController ctr, String[] tnames) { ctr.resultKeys = tnames; }
    static String[] getResultKeys (AppController ctr) { return ctr.resultKeys; }
    static void setResultNames (AppController ctr, String[] rnames) { ctr.resultNames = rnames; }
    static String[] getResultNames (AppController ctr) { return ctr.resultNames; }
    static Command getBackCommand (AppController ctr) { return ctr.backCommand; }
    static Command getCancelCommand (AppController ctr) { return ctr.cancelCommand; }
    static Command getSearchCommand (AppController ctr) { return ctr.searchCommand; }
    static AppState getMapScreen (AppController ctr) { return ctr.mapScreen; }
    static Display getDisplay (AppController ctr) { return ctr.display; }
    static Command getDeleteCommand (AppController ctr) { return ctr.deleteCommand; }
    static Command getEditCommand (AppController ctr) { return ctr.editCommand; }
    static Command getChooseCommand (AppController ctr) { return ctr.chooseCommand; }
    static Command getMapCommand (AppController ctr) { return ctr.mapCommand; }

    static List getSettingsList (AppController ctr) { return ctr.settingsList; }
    static List getTypeFilterList (AppController ctr) { return ctr.typeFilterList; }
    /**
     * Same replacement as the private encodeParam; the controller argument is not used.
     */
    static String encodeParam (AppController ctr, String param) { return encodeParam(param); }
    static SearchForm getSearchForm (AppController ctr) { return ctr.nameSearchForm; }
    /**
     * Sends plain text with no port; the username argument is not passed on.
     */
    static boolean sendSmsFrom (AppController ctr, String to, String username, String message)
        { return sendTextSms(to, null, message); }
    static List getNameList (AppController ctr) { return ctr.nameList; }
    static Command getOkCommand (AppController ctr) { return ctr.okCommand; }
    static MenuList getCursorMenu (AppController ctr) { return ctr.cursorMenu; }
    static AccountForm getAccountForm (AppController ctr) { return ctr.accountForm; }
}
