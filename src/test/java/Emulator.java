/*
 * Test helper: starts the packaged suite (target/rat.jad and rat.jar) in MicroEmulator's headless
 * emulator, once per test JVM, with record stores in memory, on the Device below. The game's
 * classes live in the emulator's MIDlet class loader, so the tests reach its objects through
 * MIDletBridge and reflection, and send keys through the display as the emulator does.
 */
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.ui.AlertUI;
import org.microemu.device.ui.CanvasUI;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.device.ui.FormUI;
import org.microemu.device.ui.ListUI;
import org.microemu.device.ui.TextBoxUI;
import org.microemu.device.ui.UIFactory;

public final class Emulator {
    static MIDlet midlet;
    static Object splash;
    static Object game;

    /** Starts the MIDlet and waits for the title screen (11), where the start job ends. */
    static synchronized void start() {
        if (midlet != null) {
            return;
        }
        Headless.main(new String[]{"--device", Device.class.getName(), "--propertiesjad", "target/rat.jad",
                "--appclasspath", "target/rat.jar", "MainMidlet"});
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null);
        midlet = MIDletBridge.getCurrentMIDlet();
        splash = get(midlet, "splash");
        waitFor("the game screen", () -> get(midlet, "gameScreen") != null);
        game = get(midlet, "gameScreen");
        waitFor("the title screen", () -> screen() == 11 && get(midlet, "splash") == null && ready()
                && display().getCurrent() == game);
    }

    /**
     * The emulator's own device, but for one race: MicroEmulator 2.0.4's EventDispatcher.put reads
     * the pending paint twice while its event thread clears it under serviceRepaintsLock, so two
     * threads that repaint at once (the game's timer and a loader) can get a NullPointerException,
     * and the emulator's timer then drops the game's task for good. Here put holds that lock too.
     */
    public static class Device extends J2SEDevice {
        private final UIFactory base = super.getUIFactory();
        private final UIFactory ui = new UIFactory() {
            public EventDispatcher createEventDispatcher(javax.microedition.lcdui.Display display) {
                EventDispatcher dispatcher = new EventDispatcher() {
                    private final Object lock = repaintsLock(this);

                    public void put(Event event) {
                        synchronized (lock) {
                            super.put(event);
                        }
                    }
                };
                Thread thread = new Thread(dispatcher, "event-thread");
                thread.setDaemon(true);
                thread.start();
                return dispatcher;
            }

            public AlertUI createAlertUI(javax.microedition.lcdui.Alert alert) {
                return base.createAlertUI(alert);
            }

            public CanvasUI createCanvasUI(javax.microedition.lcdui.Canvas canvas) {
                return base.createCanvasUI(canvas);
            }

            public CommandUI createCommandUI(javax.microedition.lcdui.Command command) {
                return base.createCommandUI(command);
            }

            public FormUI createFormUI(javax.microedition.lcdui.Form form) {
                return base.createFormUI(form);
            }

            public ListUI createListUI(javax.microedition.lcdui.List list) {
                return base.createListUI(list);
            }

            public TextBoxUI createTextBoxUI(javax.microedition.lcdui.TextBox textBox) {
                return base.createTextBoxUI(textBox);
            }
        };

        public UIFactory getUIFactory() {
            return ui;
        }

        private static Object repaintsLock(EventDispatcher dispatcher) {
            try {
                Field f = EventDispatcher.class.getDeclaredField("serviceRepaintsLock");
                f.setAccessible(true);
                return f.get(dispatcher);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    static Class<?> type(String name) {
        try {
            return midlet.getClass().getClassLoader().loadClass(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A new object of one of the game's classes, made with its constructor without arguments. */
    static Object create(String name) {
        try {
            return type(name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object target, String name) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A field of an object, or a static field where target is a class or a class name. */
    static Object get(Object target, String name) {
        try {
            target = target instanceof String ? type((String) target) : target;
            return field(target, name).get(target instanceof Class ? null : target);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            target = target instanceof String ? type((String) target) : target;
            field(target, name).set(target instanceof Class ? null : target, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Object call(Object target, String name, Object... args) {
        try {
            target = target instanceof String ? type((String) target) : target;
            Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
            throw new AssertionError("no method " + name);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e.getCause() != null ? e.getCause() : e);
        }
    }

    /** A line of the game's allText.txt. */
    static String text(int line) {
        return ((String[]) get("GameScreen", "texts"))[line];
    }

    static int screen() {
        return (Integer) get(game, "screenId");
    }

    static boolean ready() {
        return (Boolean) get(game, "inputEnabled");
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /**
     * Waits until the game takes input, then presses and releases a key as the emulator does, and
     * waits until the display has handled both.
     */
    static void press(int keyCode) {
        waitFor("input", Emulator::ready);
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        handled();
    }

    /** Waits until the display has handled the events sent to it so far. */
    static void handled() {
        CountDownLatch done = new CountDownLatch(1);
        display().getDisplay().callSerially(done::countDown);
        try {
            done.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses a key on a screen, then waits for the game to show the next one and take input. */
    static void go(int keyCode, int screen) {
        press(keyCode);
        waitFor("screen " + screen, () -> screen() == screen && ready());
    }

    /** Starts the game if need be and goes to the main menu, from the title or with -7. */
    static void menu() {
        start();
        if (screen() != 12) {
            go(screen() == 11 ? 53 : -7, 12);
        }
        waitFor("the menu", () -> screen() == 12 && ready());
    }

    /** Slides the menu one item with a key, and waits for the slide to end. */
    static void slide(int keyCode) {
        press(keyCode);
        waitFor("the slide", Emulator::ready);
    }

    /** Slides the menu right to an item and selects it with 5. */
    static void choose(int item) {
        waitFor("input", Emulator::ready);
        while ((Byte) get(game, "menuIndex") != item) {
            slide(54);
        }
        press(53);
    }

    /** Selects a menu item and waits for the screen it opens to take input. */
    static void open(int item, int screen) {
        choose(item);
        waitFor("screen " + screen, () -> screen() == screen && ready());
    }

    /** Waits in play for the end of the start countdown. */
    static void countdown() {
        waitFor("the countdown", () -> (Integer) get("GameScreen", "tick") >= (Integer) get("GameScreen", "stageTime"));
    }

    /** Waits in play for the jelly to reach the best timing (88 - jellyWidth / 2 - 10), then jumps on it with 5. */
    static void jump() {
        waitFor("a jelly in reach", () -> screen() == 90 && (Integer) get("GameScreen", "attackKind") == 0
                && (Boolean) get(game, "canJump") && (Integer) get("GameScreen", "jellyX") >= 58);
        press(53);
    }

    /** Polls the game's state until the check holds, failing after 30 seconds. */
    static void waitFor(String what, BooleanSupplier check) {
        long end = System.currentTimeMillis() + 30000;
        while (!check.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
