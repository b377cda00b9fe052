import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator (headless, 240x320) inside the test JVM, presses its keys as a
 * user would and reads the game's state from the running MIDlet's own classes.
 */
final class Phone {
    /**
     * Negative codes are the device key codes for the arrows, fire and soft keys. KEY_0 is the
     * character code of '0'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7, KEY_0 = 48;

    private static final File HOME = new File("target/phone-home");
    private static MIDlet midlet;

    static {
        // The emulator keeps its record stores under user.home; the tests start with none.
        deleteRecords();
        // This runs in the static block, before Headless.main starts the emulator, which reads
        // user.home.
        System.setProperty("user.home", HOME.getAbsolutePath());
    }

    private Phone() {
    }

    static void deleteRecords() {
        deleteTree(HOME);
    }

    private static void deleteTree(File f) {
        // Null for a plain file or a missing path. Then only the delete below is tried, and its
        // failure is ignored.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }

    /** Ends the running game through its own exit path, then starts it again. */
    static void restart() throws Exception {
        stop();
        start();
    }

    static void stop() throws Exception {
        // Asks the game to leave through appRunning and waits for its instance to clear. The 200
        // ms let its threads finish.
        if (midlet != null && get("Liu", "instance") != null) {
            set("appRunning", false);
            waitFor("the MIDlet to end", 10000, () -> get("Liu", "instance") == null);
            Thread.sleep(200);
        }
    }

    /** Starts the MIDlet unless it is running; record stores are kept in files, as on a phone. */
    static synchronized void start() throws Exception {
        // Returns when the same MIDlet is still running, so calls in a row keep one game.
        MIDlet current = MIDletBridge.getCurrentMIDlet();
        if (midlet != null && current == midlet && get("Liu", "instance") != null) {
            return;
        }
        // Headless 240x320 device with file record stores, starting the MIDlet class Liu.
        Headless.main(new String[]{"--rms", "file", "--resizableDevice", "240", "320", "Liu"});
        // Waits for a MIDlet other than the last one, so an ended instance is not taken for the
        // new one.
        waitFor("the MIDlet starts", 20000, () -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet() != midlet);
        midlet = MIDletBridge.getCurrentMIDlet();
        waitFor("the canvas", 20000, () -> canvas() != null);
    }

    /** Starts the MIDlet and passes the loading screen and the sound prompt (music off). */
    static void startAtMainMenu() throws Exception {
        start();
        // Screens above 3 are past the main menu, and only a restart leads back.
        if ((Integer) get("screenId") > 3) {
            restart();
        }
        if ((Integer) get("screenId") == 2) {
            waitFor("the sound prompt", 30000, () -> (Integer) get("screenId") == 1);
        }
        if ((Integer) get("screenId") == 1) {
            // The right soft key leaves music off.
            press(SOFT_RIGHT);
        }
    }

    /** From the main menu: new game, skipping the intro, through the opening to the player's turn. */
    static void newGame() throws Exception {
        restart();
        startAtMainMenu();
        while ((Integer) get("mainMenuCursor") != 4) {
            press(RIGHT);
        }
        press(FIRE);
        waitFor("the intro", 20000, () -> Boolean.TRUE.equals(get("crawlActive")));
        press(SOFT_LEFT);
        toPlayerTurn();
    }

    /** Closes speeches and message boxes with fire until the player can move a unit. */
    static void toPlayerTurn() throws Exception {
        waitFor("the player's turn", 60000, () -> {
            // Fire goes only to a pending speech or an open box, so no stray fire reaches the map.
            if (Boolean.TRUE.equals(get("speechPending")) || Boolean.TRUE.equals(get("messageBoxOpen"))) {
                press(FIRE);
            }
            return playerTurn();
        });
    }

    /** Presses fire until the speech panel has gone. */
    static void closeSpeech() throws Exception {
        waitFor("the speech to end", 30000, () -> {
            if (Boolean.TRUE.equals(get("speechPanelVisible"))) {
                press(FIRE);
            }
            return !(Boolean) get("speechPanelVisible") && !(Boolean) get("speechPending");
        });
    }

    static boolean playerTurn() throws Exception {
        // Every condition must hold: battle screen, keys on, no speech, box, intro or picture,
        // state 0, and the player's vector active.
        return (Integer) get("screenId") == 4 && Boolean.TRUE.equals(get("inputEnabled"))
                && !(Boolean) get("speechPending") && !(Boolean) get("messageBoxOpen") && !(Boolean) get("crawlDone")
                && !(Boolean) get("titleCardShown") && (Integer) get("state") == 0
                && get("activeUnits") == get("playerUnits") && !(Boolean) get("speechPanelVisible");
    }

    static Class<?> type(String name) throws Exception {
        // Classes come from the MIDlet's loader. Another loader would give separate copies, whose
        // static fields the game never touches.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    static Object canvas() throws Exception {
        // Null while no game instance runs.
        return get("Liu", "instance") == null ? null : field(type("Liu"), "canvas").get(get("Liu", "instance"));
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        // Lets the tests read and write private members.
        f.setAccessible(true);
        return f;
    }

    /** A DataReader field (static, or of the running canvas). */
    static Object get(String name) throws Exception {
        return get("DataReader", name);
    }

    static Object get(String cls, String name) throws Exception {
        Field f = field(type(cls), name);
        // Static fields take a null receiver. Instance fields are read from the canvas, so they
        // must belong to its class.
        return f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : canvas());
    }

    static void set(String name, Object value) throws Exception {
        Field f = field(type("DataReader"), name);
        f.set(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : canvas(), value);
    }

    /** Calls a DataReader method (static, or on the running canvas). */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : type("DataReader").getDeclaredMethods()) {
            // Takes the first method with this name and argument count, so such overloads are not
            // told apart.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : canvas(), args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A unit of the given side ("playerUnits" or "enemyUnits") by its script id. */
    static Object unit(String side, int id) throws Exception {
        for (Object u : (java.util.Vector<?>) get(side)) {
            if (u.getClass().getField("unitId").getInt(u) == id) {
                return u;
            }
        }
        // Null when no unit of that side has the id.
        return null;
    }

    static int stat(Object unit, String name) throws Exception {
        return ((Number) unit.getClass().getField(name).get(unit)).intValue();
    }

    static void setStat(Object unit, String name, int value) throws Exception {
        java.lang.reflect.Field f = unit.getClass().getField(name);
        // Byte fields need setByte, and the cast wraps values outside -128 to 127: 200 becomes
        // -56.
        if (f.getType() == byte.class) {
            f.setByte(unit, (byte) value);
        } else {
            f.setInt(unit, value);
        }
    }

    /** The game object (sprite) of a unit. */
    static Object object(Object unit) throws Exception {
        return ((Object[]) get("GameObject", "objects"))[stat(unit, "objectIndex")];
    }

    /** Pauses the game loop as the phone does when it hides the game. */
    static void hide() throws Exception {
        canvas().getClass().getMethod("hideNotify").invoke(canvas());
        // Gives the loop 150 ms to stop.
        Thread.sleep(150);
    }

    static void show() throws Exception {
        canvas().getClass().getMethod("showNotify").invoke(canvas());
    }

    static void keyDown(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    }

    static void keyUp(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }

    /** A short press: down for two frames of the game loop, then up for two. */
    static void press(int code) throws Exception {
        // Counts frames of the game's clock, not wall time, so a slow loop still sees the key
        // down.
        keyDown(code);
        frames(2);
        keyUp(code);
        frames(2);
    }

    static void frames(int n) throws Exception {
        final long end = (Long) get("clock") + n;
        // Also ends once the MIDlet is gone, so a press that exits the game does not time out.
        waitFor(n + " frames", 20000, () -> (Long) get("clock") >= end || get("Liu", "instance") == null);
    }

    /** Holds a direction key until the map cursor moves one cell. */
    static void step(int code) throws Exception {
        final int col = (Integer) get("cursorColumn"), row = (Integer) get("curRow");
        keyDown(code);
        try {
            waitFor("the cursor to move", 3000, () -> (Integer) get("cursorColumn") != col || (Integer) get("curRow") != row);
        } finally {
            keyUp(code);
        }
        Thread.sleep(100);
    }

    static void hold(int code, long ms) throws Exception {
        keyDown(code);
        Thread.sleep(ms);
        keyUp(code);
        Thread.sleep(150);
    }

    static void waitFor(String what, long ms, Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms. On timeout it throws an AssertionError that names what it waited for.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}
