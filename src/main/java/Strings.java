/*
 * The app's one string table. LanguageForm sets languageIndex and textMode, AppState saves and
 * restores them, and init() fills every label for that language and text mode before any screen
 * is built. Vietnamese labels are written in Unicode and brought into the text mode the same way
 * as stored text (localize); English labels need no conversion. Several screens tell list items
 * and titles apart by reference (==), so each label is one String object for the whole run.
 */
public final class Strings {
    /** 0 Vietnamese, 1 English. */
    public static int languageIndex;
    /** 0 Unicode, 1 without diacritics, 2 tone marks as combining characters. */
    public static byte textMode;
    /** Language codes; languageNames[languageIndex] + "help" names the help resource. */
    public static String[] languageNames = { "vi", "en" };
    /** Record store of the trial counter: the same name in every language. */
    public static final String unlockStore = "unlock";

    /** One name per place type (PlaceManager.typeCount); type 0 is the user's own places. */
    public static String[] placeTypes;

    // Commands
    public static String backLabel, cancelLabel, okLabel, closeLabel, mapLabel, chooseLabel,
            openLabel, deleteLabel, editLabel, confirmLabel, searchLabel, routeConfirmLabel,
            exitLabel, mapsLabel, shareLabel, routeLabel, settingsLabel, menuLabel, helpLabel,
            listLabel, selectLabel, startLabel, endLabel, unlockLabel, enableLabel,
            disableLabel, resetLabel, gpsOnLabel, gpsOffLabel;
    // Menus: MainMenu2 (the main menu), MainMenu (options) and MenuList (cursor menu)
    public static String menuTitle, mainFormItem, categoriesItem, mapItem, optionsItem,
            searchItem, settingsItem, helpTopicsItem, loadItem, allCategoriesItem;
    /**
     * Like every label field, these stay null until init runs, and they keep the language and text
     * mode that init saw until it runs again.
     */
    public static String menuItem0, menuItem1, menuItem2, menuItem3, menuItem4, menuItem6;
    /**
     * menuListScreen is also the SMS form's title and menuAddPlace the upload form's title,
     * because init points smsTitle and placeTitle at the same objects.
     */
    public static String menuCursorInfo, menuStarAction, menuHashAction, menuListScreen,
            menuAddPlace;
    // Tools list shown with a route
    public static String toolsTitle, placesTool, animationTool, resetViewTool, gpsInfoTool,
            gpsStatsTool;
    // Settings list: each option is followed by its value
    public static String settingsTitle, showTilesOption, modeOption, autoRotateOption,
            showArrowsOption, onText, offText;
    // Titles of lists and forms
    public static String mapsListTitle, typeListTitle, localMapsTitle, downloadTitle,
            placesTitle, noticeTitle, feedbackTitle, smsTitle, regTitle, searchTitle,
            tileListTitle, resultsTitle, accountTitle, editTitle, placeTitle, loginTitle,
            unlockTitle, infoTitle, statsTitle;
    // Form fields: PlaceForm, SearchForm, AccountForm, SMS and registration forms
    public static String titleLabel, nameLabel, phoneLabel, addressLabel, categoryLabel,
            websiteLabel, resultsLabel, messageLabel, regPhoneLabel, regUserLabel, uidLabel,
            pwdLabel, codeLabel;
    // Place record: EditForm and InfoForm
    public static String labelTitle, labelName, labelPhone, labelAddress, labelCategory,
            labelWebsite, labelLongitude, labelLatitude;
    // GPS screens: InfoForm2 (position) and OptionsForm (trip)
    public static String latitudeLabel, accuracyLabel, altitudeLabel, altitudeAccuracyLabel, timeLabel,
            distanceLabel, speedLabel, averageSpeedLabel, topSpeedLabel;
    // Messages
    public static String noDataText, noDataMessage, noMapMessage, notRegisteredText,
            loginRequired, waitText, deletedText, mapText, eventText, successText, failedText,
            errorPrefix, hintText, languageMessage, loadingLabel, routeTotal, gpsEnabledText,
            gpsDisabledText, unlockInfo, unlockedMessage, wrongCodeMessage, paySentMessage,
            payFailedMessage;

    /** Fills every label for languageIndex and textMode. */
    public static void init() {
        // Each label call returns either the English literal or the Vietnamese literal passed
        // through localize. The fields set here are reused as aliases further down, so this block
        // must run first.
        backLabel = label("Quay lại", "Back");
        cancelLabel = label("Hủy", "Cancel");
        okLabel = label("Đồng ý", "OK");
        closeLabel = label("Đóng", "Close");
        mapLabel = label("Bản đồ", "Map");
        chooseLabel = label("Chọn", "Choose");
        openLabel = label("Mở", "Open");
        deleteLabel = label("Xóa", "Delete");
        editLabel = label("Sửa", "Edit");
        confirmLabel = label("Xác nhận", "Confirm");
        searchLabel = label("Tìm", "Search");
        routeConfirmLabel = label("Tìm đường", "Find route");
        exitLabel = label("Thoát", "Exit");
        mapsLabel = label("Tra cứu", "Browse");
        shareLabel = label("Tìm trực tuyến", "Online search");
        routeLabel = label("Địa điểm của tôi", "My places");
        // settingsLabel holds the "At the cursor" text, and settingsItem below shares this object.
        settingsLabel = label("Tại con trỏ", "At the cursor");
        menuLabel = label("Chức năng", "Menu");
        // helpLabel holds the unlock text, and mainFormItem below is this same object.
        helpLabel = label("Mua bản quyền", "Unlock");
        // listLabel holds the help text, and helpTopicsItem below is this same object.
        listLabel = label("Hướng dẫn", "Help");
        selectLabel = label("Đi đến", "Go to");
        startLabel = label("Đặt làm điểm đi", "Set as start");
        endLabel = label("Đặt làm điểm đến", "Set as end");
        unlockLabel = label("Mua mã qua SMS", "Buy code by SMS");
        enableLabel = label("Ghi hành trình", "Record trip");
        disableLabel = label("Dừng ghi", "Stop recording");
        resetLabel = label("Xóa hành trình", "Clear trip");
        gpsOnLabel = label("Bật GPS", "GPS on");
        gpsOffLabel = label("Tắt GPS", "GPS off");

        // This is a separate label call, but its text equals menuLabel's. In English and in text
        // mode 0 both calls return the same interned literal, so menuTitle == menuLabel. In modes
        // 1 and 2 localize builds two distinct String objects.
        menuTitle = label("Chức năng", "Menu");
        // Because this is an alias, a comparison with == cannot tell mainFormItem and helpLabel
        // apart.
        mainFormItem = helpLabel;
        categoriesItem = label("Danh mục", "Categories");
        mapItem = label("Xem bản đồ", "Show map");
        optionsItem = label("Tùy chọn", "Options");
        // searchItem is the routeLabel object, which holds the "My places" text.
        searchItem = routeLabel;
        settingsItem = settingsLabel;
        // The same object as listLabel: AppController tells the help list by this title.
        helpTopicsItem = listLabel;
        // loadItem is the exitLabel object, so this item shows the exit text.
        loadItem = exitLabel;
        allCategoriesItem = label("Tất cả tên đường", "All streets");
        menuItem0 = label("Bản đồ trên máy", "Local maps");
        menuItem1 = label("GPS", "GPS");
        menuItem2 = label("Tải bản đồ", "Download maps");
        menuItem3 = label("Lọc loại địa điểm", "Place types shown");
        menuItem4 = label("Cài đặt", "Settings");
        menuItem6 = label("Ngôn ngữ", "Language");
        menuCursorInfo = label("Thêm địa điểm tại đây", "New place here");
        // The key names in parentheses are part of the text and pass through localize unchanged.
        menuStarAction = label("Đặt điểm đi (*)", "Set start (*)");
        menuHashAction = label("Đặt điểm đến (#)", "Set end (#)");
        menuListScreen = label("Gửi vị trí qua SMS", "Send position by SMS");
        menuAddPlace = label("Gửi địa điểm lên mạng", "Upload a place");

        toolsTitle = label("Công cụ", "Tools");
        placesTool = label("Danh sách lộ trình", "Route list");
        animationTool = label("Mô phỏng lộ trình", "Animate route");
        resetViewTool = label("Xóa lộ trình", "Clear route");
        gpsInfoTool = label("Thông tin GPS", "GPS info");
        gpsStatsTool = label("Thống kê hành trình", "Trip statistics");

        // The settings list's title is the same object as the Settings menu item.
        settingsTitle = menuItem4;
        // Each option label ends in ": " so that onText, offText or a number can be appended to it
        // directly, as in "One-way arrows: on".
        showTilesOption = label("Lớp nền: ", "Background: ");
        modeOption = label("Tên đường (0-2): ", "Street names (0-2): ");
        autoRotateOption = label("Tự xoay theo GPS: ", "Turn with GPS: ");
        showArrowsOption = label("Mũi tên một chiều: ", "One-way arrows: ");
        onText = label("bật", "on");
        offText = label("tắt", "off");

        // These four titles reuse their menu entries' objects, so each list is titled exactly as
        // the item that opens it.
        mapsListTitle = mapsLabel;
        typeListTitle = menuItem3;
        localMapsTitle = menuItem0;
        downloadTitle = menuItem2;
        placesTitle = label("Lộ trình", "Route");
        noticeTitle = label("Thông báo", "Notice");
        feedbackTitle = label("Góp ý", "Feedback");
        // smsTitle is the menuListScreen object.
        smsTitle = menuListScreen;
        regTitle = label("Đăng ký", "Register");
        tileListTitle = label("Tên đường", "Streets");
        resultsTitle = label("Địa điểm", "Places");
        // Equal to resultsTitle, so that SearchForm goes to a place chosen from this list too.
        searchTitle = resultsTitle;
        accountTitle = label("Tìm địa điểm trực tuyến", "Online place search");
        // The Vietnamese text equals routeLabel's, so in text mode 0 both are one interned object.
        // The English texts differ, "My place" and "My places", so in English they are two
        // objects.
        editTitle = label("Địa điểm của tôi", "My place");
        placeTitle = menuAddPlace;
        loginTitle = label("Đăng nhập", "Login");
        unlockTitle = label("Bản quyền", "Licence");
        infoTitle = gpsInfoTool;
        statsTitle = label("Hành trình", "Trip");

        titleLabel = label("Tiêu đề", "Title");
        nameLabel = label("Tên", "Name");
        phoneLabel = label("Số điện thoại", "Phone");
        addressLabel = label("Địa chỉ", "Address");
        categoryLabel = label("Loại", "Category");
        websiteLabel = label("Trang web", "Website");
        resultsLabel = label("Kết quả", "Results");
        messageLabel = label("Tin nhắn", "Message");
        // The registration phone field shares the place form's phone label object.
        regPhoneLabel = phoneLabel;
        regUserLabel = label("Tên người dùng", "User name");
        uidLabel = label("Mã thành viên", "User ID");
        pwdLabel = label("Mật khẩu", "Password");
        codeLabel = label("Mã mở khóa", "Unlock code");

        // Each place-record label is an alias of the matching form-field label, so the same
        // wording appears in both places.
        labelTitle = titleLabel;
        labelName = nameLabel;
        labelPhone = phoneLabel;
        labelAddress = addressLabel;
        labelCategory = categoryLabel;
        labelWebsite = websiteLabel;
        labelLongitude = label("Kinh độ", "Longitude");
        labelLatitude = label("Vĩ độ", "Latitude");

        // The GPS latitude label is the same object as the place record's latitude label.
        latitudeLabel = labelLatitude;
        accuracyLabel = label("Sai số", "Accuracy");
        altitudeLabel = label("Độ cao", "Altitude");
        altitudeAccuracyLabel = label("Sai số độ cao", "Altitude accuracy");
        timeLabel = label("Thời gian", "Time");
        distanceLabel = label("Quãng đường", "Distance");
        speedLabel = label("Tốc độ", "Speed");
        averageSpeedLabel = label("Tốc độ trung bình", "Average speed");
        topSpeedLabel = label("Tốc độ tối đa", "Top speed");

        // From here to the end of the messages, each text gets its own label call. Equal texts can
        // still end up as one object through literal interning: in English, gpsDisabledText and
        // gpsOffLabel are both the literal "GPS off".
        noDataText = label("Không có dữ liệu", "No data");
        noDataMessage = label("Chưa có dữ liệu bản đồ", "No map data yet");
        noMapMessage = label("Chưa chọn bản đồ", "No map chosen");
        notRegisteredText = label("Bạn cần đăng nhập trước", "Please log in first");
        loginRequired = label("Cần đăng nhập để tải bản đồ", "Log in to download maps");
        waitText = label("Xin chờ...", "Please wait...");
        deletedText = label("Đã xóa", "Deleted");
        // In Vietnamese text mode 0 this literal equals menuItem2's, so mapText and menuItem2 are
        // one object there. In English the texts differ.
        mapText = label("Tải bản đồ", "Download of map");
        eventText = label("Gửi sự kiện", "Sending the event");
        successText = label("thành công", "succeeded");
        failedText = label("thất bại", "failed");
        // The prefix ends with ": " so that an error message can follow it directly.
        errorPrefix = label("Lỗi: ", "Error: ");
        hintText = label("Phím mềm trái mở menu, phím mềm phải mở công cụ khi có lộ trình.",
                "The left soft key opens the menu, the right one the tools once a route is shown.");
        languageMessage = label("Ngôn ngữ mới có hiệu lực từ lần khởi động sau.",
                "The new language applies from the next start.");
        // The trailing space lets a name be appended straight after the label.
        loadingLabel = label("Đang tải ", "Loading ");
        routeTotal = label("Tổng:", "Total:");
        gpsEnabledText = label("GPS đã bật, đang chờ tín hiệu", "GPS on, waiting for a fix");
        gpsDisabledText = label("GPS đã tắt", "GPS off");
        // The quoted command names sit inside the Vietnamese literal, so localize converts them
        // the same way it converts unlockLabel and confirmLabel. As a result, the quotes match the
        // actual command texts in every text mode.
        unlockInfo = label("Bản dùng thử cho phép 20 lần khởi động. Chọn \"Mua mã qua SMS\" để nhận mã, "
                + "rồi nhập mã và chọn \"Xác nhận\".",
                "The trial allows 20 starts. Choose \"Buy code by SMS\" to get a code, "
                + "then enter it and choose \"Confirm\".");
        unlockedMessage = label("Đã mở khóa. Cảm ơn bạn!", "Unlocked. Thank you!");
        wrongCodeMessage = label("Mã không đúng", "Wrong code");
        paySentMessage = label("Đã gửi tin nhắn, mã sẽ được gửi về máy bạn",
                "SMS sent; the code will be sent back to you");
        payFailedMessage = label("Không gửi được tin nhắn", "The SMS could not be sent");

        // Type 29 holds the map's text labels (drawn as text, no icon).
        placeTypes = new String[] {
            label("Địa điểm của tôi", "My places"), label("Cơ quan nhà nước", "Government offices"),
            label("Nhà hàng", "Restaurants"), label("Cà phê", "Cafés"),
            label("Khách sạn", "Hotels"), label("Ngân hàng, ATM", "Banks, ATMs"),
            label("Bệnh viện", "Hospitals"), label("Bưu điện", "Post offices"),
            label("Chợ, mua sắm", "Markets, shopping"), label("Trường học", "Schools"),
            label("Siêu thị", "Supermarkets"), label("Cửa hàng", "Shops"),
            label("Nhà thờ, đền chùa", "Churches, temples"), label("Bảo tàng", "Museums"),
            label("Nhà hát", "Theatres"), label("Cây xăng", "Petrol stations"),
            label("Bến xe", "Bus stations"), label("Ga tàu", "Railway stations"),
            label("Sân bay", "Airports"), label("Công an", "Police"),
            label("Nhà thuốc", "Pharmacies"), label("Giải trí", "Entertainment"),
            label("Công viên", "Parks"), label("Rạp chiếu phim", "Cinemas"),
            label("Thể thao", "Sports"), label("Công ty", "Companies"),
            label("Trung tâm thương mại", "Shopping centres"), label("Khách sạn mini", "Guest houses"),
            label("Khác", "Other"), label("Địa danh", "Area names"),
            label("Sự kiện", "Events"), label("Quận huyện", "Districts"),
            label("Phường xã", "Wards"), label("Tỉnh thành", "Provinces")
        };
    }

    /** Brings stored text (Vietnamese Unicode) into the chosen text mode. */
    public static String localize(String s) {
        // A null string comes back as null, so absent stored fields can be passed in without a
        // check.
        if (s == null) return null;
        // Mode 1 maps each toned letter to its base letter and then to its plain form. For
        // example, "Bản đồ" becomes "Ban do": ả is row 0 of tonedLetters, giving a; đ gives d; ồ
        // is index 35, giving letters[7], which is ô, and then o.
        if (textMode == 1) return ResourceLoader.toTextModeOne(s);
        // Mode 2 keeps the base letter and appends the tone as a combining mark. For example, ồ
        // (index 35) becomes ô followed by toneMarks[0], the grave accent. Letters with no tone,
        // such as đ or a bare ô, are copied unchanged.
        if (textMode == 2) return ResourceLoader.toTextModeTwo(s);
        // Text mode 0, or any value other than 1 or 2, returns the very same object. Interned
        // literals therefore keep their identity.
        return s;
    }

    // The label for the current language; the Vietnamese one follows the text mode.
    private static String label(String vi, String en) {
        // Only languageIndex 1 selects English. Every other value, 0 included, selects the
        // Vietnamese text in the current text mode.
        return languageIndex == 1 ? en : localize(vi);
    }
}
