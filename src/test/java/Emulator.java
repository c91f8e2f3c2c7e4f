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

    static void key(int code) {
        access().keyPressed(code);
        access().keyReleased(code);
    }

    static String describe(Displayable d) {
        return d == null ? "none" : d.getClass().getName() + " '" + d.getTitle() + "'";
    }
}
