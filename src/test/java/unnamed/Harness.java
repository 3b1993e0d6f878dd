package unnamed;

import java.awt.Graphics2D;
import java.io.File;
import java.io.InputStream;
import java.util.*;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.*;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.*;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.*;
import org.microemu.device.ui.CommandUI;

/**
 * Boots one MIDlet headless in MicroEmulator 2.0.4 inside the test JVM (once per JVM) and drives it like a player.
 * The launch is org.microemu.app.Headless.main's (same Common.initParams/initMIDlet calls, device and options:
 * --rms memory --appclassloader system [--propertiesjad jad]) with its EmulatorContext swapped for one whose display
 * and mutable images (GameCanvas buffer included) hand out a recording Graphics, so drawn strings can be read back.
 */
public final class Harness
{
    /** Key codes of MicroEmulator's default device (ButtonDetaultDeviceKeyCodes); digits, '*', '#' are their chars. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    /** How long press() holds a key down, so a game loop polling getKeyStates() sees it. */
    public static long holdMs = 120;

    private static final Object LOCK = new Object();
    private static final Surface screen = new Surface();
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private static volatile Common emu;
    private static volatile Throwable bootError;
    private static volatile boolean destroyed;
    private static volatile Displayable painted;

    private Harness() {}

    /** Starts the emulator on a background thread; returns once the MIDlet's Display has a current Displayable. */
    public static synchronized void boot(String midletClass, File jadOrNull) throws Exception
    {
        if (emu != null) throw new IllegalStateException("MicroEmulator is booted once per JVM");
        System.setProperty("java.awt.headless", "true");
        Class.forName(midletClass); // --appclassloader system loads it from here: fail now, not after the wait
        final List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system"));
        if (jadOrNull != null) args.addAll(Arrays.asList("--propertiesjad", jadOrNull.getAbsolutePath()));
        args.add(midletClass);
        emu = new Common(new Ctx())
        {
            public void notifyDestroyed(MIDletContext c) { destroyed = true; super.notifyDestroyed(c); }
        };
        Thread t = new Thread(() ->
        {
            emu.initParams(args, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
            emu.initMIDlet(true);
        }, "harness-boot");
        t.setUncaughtExceptionHandler((th, e) -> bootError = e);
        t.setDaemon(true);
        t.start();
        long end = System.currentTimeMillis() + 30000;
        while (current() == null && bootError == null && System.currentTimeMillis() < end) Thread.sleep(20);
        if (bootError != null) throw new AssertionError("boot failed", bootError);
        if (current() == null) throw new AssertionError("no current Displayable 30s after boot of " + midletClass);
    }

    /** The running MIDlet's DisplayAccess (MicroEmulator's door into its Display). */
    public static DisplayAccess display() { MIDletAccess ma = MIDletBridge.getMIDletAccess(); return ma == null ? null : ma.getDisplayAccess(); }

    public static Displayable current() { DisplayAccess da = display(); return da == null ? null : da.getCurrent(); }

    /** True once the MIDlet called notifyDestroyed() (MicroEmulator then runs destroyApp and shows its launcher List). */
    public static boolean destroyed() { return destroyed; }

    /** URLs the MIDlet passed to platformRequest(), in order (each call returned false). */
    public static List<String> platformRequests() { return new ArrayList<String>(requests); }

    /** Waits (up to 2s) until the emulator's event thread has handled what was queued before: keys, paints, callSerially. */
    public static void sync() throws InterruptedException
    {
        DisplayAccess da = display();
        if (da == null) return; // the MIDlet is gone (destroyed)
        CountDownLatch done = new CountDownLatch(1);
        da.getDisplay().callSerially(done::countDown);
        done.await(2, TimeUnit.SECONDS);
    }

    /** Presses, holds holdMs and releases a key, through DisplayAccess as the emulator's keypad does, then sync(). */
    public static void press(int keyCode) throws InterruptedException
    {
        DisplayAccess da = display();
        da.keyPressed(keyCode);
        Thread.sleep(holdMs);
        da.keyReleased(keyCode);
        sync();
    }

    /** Presses the key the device maps to a game action (Canvas.UP, Canvas.FIRE, Canvas.GAME_A, ...). */
    public static void pressAction(int gameAction) throws InterruptedException
    {
        press(DeviceFactory.getDevice().getInputMethod().getKeyCode(gameAction));
    }

    /** The current Form's item by index (Integer) or by label (String, compared trimmed). */
    public static Item item(Object indexOrLabel)
    {
        Form f = (Form) current();
        if (indexOrLabel instanceof Integer) return f.get((Integer) indexOrLabel);
        for (int i = 0; i < f.size(); i++)
            if (f.get(i).getLabel() != null && f.get(i).getLabel().trim().equals(((String) indexOrLabel).trim())) return f.get(i);
        throw new AssertionError("no item labelled '" + indexOrLabel + "' on " + screenText());
    }

    /** Types text into a TextField (by index or label) and notifies the Form's ItemStateListener as user input does. */
    public static void setText(Object indexOrLabel, String text)
    {
        Item it = item(indexOrLabel);
        ((TextField) it).setString(text);
        it.notifyStateChanged();
    }

    /** Selects the entry whose text is entry in a ChoiceGroup (by index or label) and notifies the listener. */
    public static void select(Object indexOrLabel, String entry)
    {
        Item it = item(indexOrLabel);
        Choice c = (Choice) it;
        for (int i = 0; i < c.size(); i++)
        {
            if (entry.equals(c.getString(i)))
            {
                c.setSelectedIndex(i, true);
                it.notifyStateChanged();
                return;
            }
        }
        throw new AssertionError("no entry '" + entry + "' in " + it.getLabel());
    }

    /** Commands on the current Displayable, as the emulator's UI holds them. */
    public static List<Command> commands()
    {
        List<Command> out = new ArrayList<Command>();
        DisplayAccess da = display();
        Vector<?> v = da == null || da.getCurrentUI() == null ? null : da.getCurrentUI().getCommandsUI();
        for (int i = 0; v != null && i < v.size(); i++) out.add(((CommandUI) v.elementAt(i)).getCommand());
        return out;
    }

    /** Fires a command by label (or long label) through DisplayAccess.commandAction, as the soft keys/menu do; then sync(). */
    public static void fire(String label) throws InterruptedException
    {
        for (Command c : commands())
        {
            if (label.equals(c.getLabel()) || label.equals(c.getLongLabel()))
            {
                display().commandAction(c, current());
                sync();
                return;
            }
        }
        throw new AssertionError("no command '" + label + "' on " + screenText());
    }

    /** Strings shown now: those drawn on the display not painted over since, then a Screen's own texts and commands. */
    public static List<String> shown()
    {
        LinkedHashSet<String> out = new LinkedHashSet<String>();
        Displayable d = current();
        synchronized (LOCK) { if (d != null && d == painted) for (Txt t : screen.texts) add(out, t.s); }
        if (d == null || d instanceof Canvas) return new ArrayList<String>(out);
        add(out, d.getTitle());
        if (d instanceof Alert) add(out, ((Alert) d).getString());
        if (d instanceof TextBox) add(out, ((TextBox) d).getString());
        if (d instanceof Choice) for (int i = 0; i < ((Choice) d).size(); i++) add(out, ((Choice) d).getString(i));
        for (int i = 0; d instanceof Form && i < ((Form) d).size(); i++)
        {
            Item it = ((Form) d).get(i);
            add(out, it.getLabel());
            if (it instanceof StringItem) add(out, ((StringItem) it).getText());
            if (it instanceof TextField) add(out, ((TextField) it).getString());
            if (it instanceof Choice) for (int j = 0; j < ((Choice) it).size(); j++) add(out, ((Choice) it).getString(j));
        }
        for (Command c : commands()) add(out, c.getLabel());
        return new ArrayList<String>(out);
    }

    private static void add(Set<String> out, String s) { if (s != null && s.trim().length() > 0) out.add(s); }

    /** Everything shown now, a string a line, after the current Displayable's class: for failure messages. */
    public static String screenText()
    {
        Displayable d = current();
        StringBuilder b = new StringBuilder("[" + (d == null ? "no current Displayable" : d.getClass().getName()) + "]");
        for (String s : shown()) b.append('\n').append(s);
        return b.toString();
    }

    /** The centre's y of the string text drawn on the display now, or -1. */
    public static int shownY(String text)
    {
        synchronized (LOCK) { for (Txt t : screen.texts) if (t.s.equals(text)) return t.y; }
        return -1;
    }

    public static boolean isShown(String text)
    {
        for (String s : shown()) if (s.contains(text)) return true;
        return false;
    }

    /** True as soon as a shown string contains text (canvas, form or alert); false after timeoutMs. */
    public static boolean waitFor(String text, long timeoutMs) throws InterruptedException
    {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!isShown(text) && System.currentTimeMillis() < end) Thread.sleep(20);
        return isShown(text);
    }

    /** Headless's context, with the recording display and platformRequest kept. */
    static final class Ctx implements EmulatorContext
    {
        final DisplayComponent component = new NoUiDisplayComponent();
        final InputMethod input = new J2SEInputMethod();
        final DeviceDisplay deviceDisplay = new RecDisplay(this);
        final FontManager fonts = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() { return component; }
        public InputMethod getDeviceInputMethod() { return input; }
        public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
        public FontManager getDeviceFontManager() { return fonts; }
        public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
        public boolean platformRequest(String url) { requests.add(url); return false; }
    }

    static final class RecDisplay extends J2SEDeviceDisplay
    {
        RecDisplay(EmulatorContext c) { super(c); }

        public Image createImage(int w, int h)
        {
            if (w <= 0 || h <= 0) throw new IllegalArgumentException();
            return new RecImage(w, h);
        }

        /** J2SEDeviceDisplay.paintDisplayable, painting through a recording Graphics. */
        public void paintDisplayable(java.awt.Graphics g, int x, int y, int w, int h)
        {
            DisplayAccess da = display();
            Displayable d = da == null ? null : da.getCurrent();
            if (d == null) return;
            Rectangle r = getDisplayRectangle(), p = getDisplayPaintable();
            boolean full = d instanceof Canvas && ((Canvas) d).getWidth() == r.width && ((Canvas) d).getHeight() == r.height;
            g.setColor(new java.awt.Color(getForegroundColor().getRGB()));
            java.awt.Shape clip = g.getClip();
            if (!full) g.translate(p.x, p.y);
            g.setClip(x, y, w, h);
            java.awt.Font font = g.getFont();
            synchronized (LOCK)
            {
                if (d != painted) screen.texts.clear();
                painted = d;
                screen.w = full ? r.width : p.width;
                screen.h = full ? r.height : p.height;
            }
            da.paint(new RecGraphics((Graphics2D) g, getDisplayImage(), screen));
            g.setFont(font);
            if (!full) g.translate(-p.x, -p.y);
            g.setClip(clip);
        }
    }

    static final class RecImage extends J2SEMutableImage
    {
        final Surface surface = new Surface();

        RecImage(int w, int h) { super(w, h); surface.w = w; surface.h = h; }

        /** J2SEMutableImage.getGraphics, recording. */
        public javax.microedition.lcdui.Graphics getGraphics()
        {
            Graphics2D g = (Graphics2D) getImage().getGraphics();
            g.setClip(0, 0, getWidth(), getHeight());
            RecGraphics r = new RecGraphics(g, this, surface);
            r.setColor(0);
            return r;
        }
    }

    /** A string drawn, at the centre of its box in surface coordinates. */
    static final class Txt
    {
        final String s;
        final int x, y;

        Txt(String s, int x, int y) { this.s = s; this.x = x; this.y = y; }
    }

    /** The strings on a drawing surface; one is gone once its centre is painted over. */
    static final class Surface
    {
        final List<Txt> texts = new ArrayList<Txt>();
        int w, h;

        void erase(int x, int y, int w, int h) { texts.removeIf(t -> t.x >= x && t.x < x + w && t.y >= y && t.y < y + h); }
    }

    /** Records drawString (Graphics.drawChar/drawChars/drawSubstring call it), fillRect and image blits. */
    static final class RecGraphics extends J2SEDisplayGraphics
    {
        final Surface surface;

        RecGraphics(Graphics2D g, MutableImage img, Surface s) { super(g, img); surface = s; }

        public void drawString(String s, int x, int y, int anchor)
        {
            super.drawString(s, x, y, anchor);
            Font f = getFont();
            int w = f.stringWidth(s), h = f.getHeight();
            int l = x + getTranslateX() - ((anchor & HCENTER) != 0 ? w / 2 : (anchor & RIGHT) != 0 ? w : 0);
            int t = y + getTranslateY() - ((anchor & VCENTER) != 0 ? h / 2 : (anchor & BOTTOM) != 0 ? h : (anchor & BASELINE) != 0 ? f.getBaselinePosition() : 0);
            synchronized (LOCK)
            {
                surface.erase(l, t, Math.max(w, 1), h);
                surface.texts.add(new Txt(s, l + w / 2, t + h / 2));
            }
        }

        public void fillRect(int x, int y, int w, int h)
        {
            super.fillRect(x, y, w, h);
            int l = Math.max(x, getClipX()), t = Math.max(y, getClipY());
            int r = Math.min(x + w, getClipX() + getClipWidth()), b = Math.min(y + h, getClipY() + getClipHeight());
            synchronized (LOCK) { surface.erase(l + getTranslateX(), t + getTranslateY(), r - l, b - t); }
        }

        public void drawImage(Image img, int x, int y, int anchor)
        {
            super.drawImage(img, x, y, anchor);
            blit(img, 0, 0, img.getWidth(), img.getHeight(), x, y, anchor);
        }

        public void drawRegion(Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor)
        {
            super.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
            boolean swap = transform >= 4; // the 90/270 degree transforms swap width and height
            blit(img, sx, sy, swap ? h : w, swap ? w : h, x, y, anchor);
        }

        /** A blit covering the whole surface clears it, a mutable (opaque) one erases what it covers; its strings come along. */
        private void blit(Image img, int sx, int sy, int w, int h, int x, int y, int anchor)
        {
            int l = x + getTranslateX() - ((anchor & HCENTER) != 0 ? w / 2 : (anchor & RIGHT) != 0 ? w : 0);
            int t = y + getTranslateY() - ((anchor & VCENTER) != 0 ? h / 2 : (anchor & BOTTOM) != 0 ? h : 0);
            synchronized (LOCK)
            {
                if (l <= 0 && t <= 0 && l + w >= surface.w && t + h >= surface.h) surface.texts.clear();
                else if (img.isMutable()) surface.erase(l, t, w, h);
                if (!(img instanceof RecImage) || ((RecImage) img).surface == surface) return;
                for (Txt s : ((RecImage) img).surface.texts)
                    if (s.x >= sx && s.x < sx + w && s.y >= sy && s.y < sy + h) surface.texts.add(new Txt(s.s, s.x - sx + l, s.y - sy + t));
            }
        }
    }
}
