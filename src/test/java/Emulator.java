import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts MMap headless in MicroEmulator inside the test JVM (empty in-memory record
 * store) and drives its screens through the program's own listeners.
 */
final class Emulator {

    private Emulator() {
    }

    static void start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MMap"});
        await(() -> MMap.instance != null && MMap.display.getCurrent() != null);
    }

    /** First start in English, up to the local maps list. */
    static void startInEnglish() throws Exception {
        start();
        await(LanguageForm.class);
        select(3);
        awaitTitle(Strings.localMapsTitle);
    }

    /** First start in English, then opens built-in map {@code index} from the local maps list. */
    static void startOnMap(int index) throws Exception {
        startInEnglish();
        select(index);
        await(() -> AppState.mapView.loadState == 2 && current() == MMap.appState);
    }

    /**
     * Restarts MMap in this JVM on the same record store: ends it as Exit does (MicroEmulator then
     * shows its launcher, as --quit is not given), then has MicroEmulator start the MIDlet again.
     * Its classes stay loaded, so MMap.appState is cleared first, as a new VM would have it, and
     * {@code forget} may change other statics, so that what the new start shows comes from the store.
     */
    static void restart() throws Exception {
        restart(() -> { });
    }

    static void restart(Runnable forget) throws Exception {
        if (!ended()) MMap.instance.quit();
        await(Emulator::ended);
        MMap old = MMap.instance;
        MMap.appState = null;
        forget.run();
        ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        await(() -> MMap.instance != old && MMap.appState != null && current() != null);
    }

    /** True once the MIDlet has ended and MicroEmulator runs its launcher. */
    static boolean ended() {
        return MIDletBridge.getMIDletContext() != null && MIDletBridge.getMIDletContext().isLauncher();
    }

    static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return MMap.display.getCurrent();
    }

    /** Waits until the current screen is of the given type, and returns it. */
    static <T> T await(Class<T> type) throws Exception {
        await(() -> type.isInstance(current()));
        return type.cast(current());
    }

    /** Waits until the current screen has this title, and returns it. */
    static Displayable awaitTitle(String title) throws Exception {
        await(() -> current() != null && title.equals(current().getTitle()));
        return current();
    }

    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; current screen: " + describe(current()));
            }
            Thread.sleep(20);
        }
    }

    /** Fires a command at the current screen, as a soft key would. */
    static void command(Command command) {
        access().commandAction(command, current());
    }

    /** Fires the current screen's command with this label. */
    static void command(String label) {
        command(commandLabeled(label));
    }

    /** Opens MainMenu2 with the left soft key and selects the entry with this text. */
    static void menu(String entry) throws Exception {
        key(-6);
        await(MainMenu2.class);
        select(indexOf(entry));
    }

    /** Selects an entry of the current list, as FIRE on it would. */
    static void select(int index) {
        List list = (List) current();
        list.setSelectedIndex(index, true);
        access().commandAction(List.SELECT_COMMAND, list);
    }

    /** Index of the entry with this text in the current list. */
    static int indexOf(String text) {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(text)) {
                return i;
            }
        }
        throw new AssertionError("no entry " + text + " in " + describe(list));
    }

    /** Selects the entry with this text in a choice group of the current form. */
    static void choose(javax.microedition.lcdui.ChoiceGroup group, String text) {
        for (int i = 0; i < group.size(); i++) {
            if (group.getString(i).equals(text)) {
                group.setSelectedIndex(i, true);
                return;
            }
        }
        throw new AssertionError("no entry " + text + " in " + group.getLabel());
    }

    static void key(int code) throws InterruptedException {
        // The map's frame loop takes one key (pendingKey) at a time, so a key sent before it has
        // taken the last one would replace it: a person is never that fast.
        long end = System.currentTimeMillis() + 2000;
        while (current() == MMap.appState && MMap.appState.pendingKey != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        access().keyPressed(code);
        access().keyReleased(code);
    }

    /** Holds a key for some frames of the map's frame loop, then releases it. */
    static void hold(int code, int millis) throws Exception {
        access().keyPressed(code);
        Thread.sleep(millis);
        access().keyReleased(code);
    }

    /** Presses and releases the pointer on the map point (x, y), given in map units. */
    static void tapMap(int x, int y) throws InterruptedException {
        MapView v = AppState.mapView;
        int sx = v.screenX(x, y) - v.offsetX, sy = v.screenY(x, y) - v.offsetY;
        access().pointerPressed(sx, sy);
        access().pointerReleased(sx, sy);
        Thread.sleep(150); // a few frames for the loop to take it
    }

    /** The command with this label on the current screen, as its soft key shows it. */
    static Command commandLabeled(String label) {
        for (Object ui : access().getCurrentUI().getCommandsUI()) {
            Command c = ((org.microemu.device.ui.CommandUI) ui).getCommand();
            if (c.getLabel().equals(label)) {
                return c;
            }
        }
        throw new AssertionError("no command " + label + " on " + describe(current()));
    }

    /** Starts the map service stand-in on a free loopback port and points http:// at it. */
    static mapservice.MapService service(java.io.File maps) throws Exception {
        mapservice.MapService service = new mapservice.MapService(maps, "1.1.5");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(service.start(0)));
        return service;
    }

    /** Signs in from LoginForm (MainMenu item 5, or the one shown), and waits for the answer to be handled. */
    static void login(String uid, String pwd) throws Exception {
        if (!(current() instanceof LoginForm)) {
            menu(Strings.optionsItem);
            await(MainMenu.class);
            select(5);
        }
        LoginForm form = await(LoginForm.class);
        ((javax.microedition.lcdui.TextField) form.get(0)).setString(uid);
        ((javax.microedition.lcdui.TextField) form.get(1)).setString(pwd);
        command(Strings.okLabel);
        await(() -> form.busy || current() != form);
        await(() -> !form.busy);
    }

    static String describe(Displayable d) {
        return d == null ? "none" : d.getClass().getName() + " '" + d.getTitle() + "'";
    }
}
