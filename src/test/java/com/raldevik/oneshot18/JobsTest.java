/*
 * Drives the MIDlet end to end through its real screens, with one comic server and one MIDlet
 * shared by every step. NAME_ASCENDING makes step01 to step10 run in that order. Each step starts
 * from the screen and server state the previous one left, such as the logged-in user, bought
 * comics and coins left. The helpers poll Main.display with waitUntil instead of sleeping a fixed
 * time. Keys and commands are sent on the host's event thread through ui, and alerts are awaited
 * until they time out, so each step sees the screen that follows them.
 */
package com.raldevik.oneshot18;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import comicserver.ComicServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The jobs of the app, in the order a user meets them, through its real screens: the MIDlet runs in
 * MicroEmulator's headless host against the comic server stand-in from stubs/ on a free port.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

    /**
     * One server for all steps, so its coins and purchases carry over: after step05 buys comic 2,
     * user "an" keeps 5 coins and can read it in step06.
     */
    static ComicServer server;
    static String serverBase;

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        server = new ComicServer();
        // Port 0 lets the OS choose a free port, and start returns it, so the run does not depend
        // on port 80 being free.
        serverBase = "http://localhost:" + server.start(0) + "/OneShot18C/";
        // The system class loader makes the host load Main from the test's own classpath, so the
        // statics the steps read, such as Main.display and Main.token, are the ones the app sets.
        org.microemu.app.Headless.main(new String[] {
            "--rms", "memory", "--appclassloader", "system", "com.raldevik.oneshot18.Main"});
        // The first list asks the default server: wait until it has its comics or its alert has gone.
        waitUntil(() -> Main.display != null
                && (current() instanceof Alert || current() instanceof List && ((List) current()).size() > 0));
        // If the default server is unreachable, this also waits for its alert to time out and the
        // list to come back.
        screen(ComicListScreen.class);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void step01SettingsSaveValidateDefaultAndNoServer() throws Exception {
        // Binding port 0 and closing the socket at once leaves a port with nothing listening, so
        // requests there fail quickly with a network error.
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        String closedUrl = "http://localhost:" + closedPort + "/OneShot18C/api.php";
        SettingsScreen settings = openSettings();
        // The spaces, the missing trailing slash and the leading slash on the API file are
        // expected to be normalized into closedUrl.
        settings.tfBaseUrl.setString(" http://localhost:" + closedPort + "/OneShot18C ");
        settings.tfApiFile.setString("/api.php");
        // A token is set first to show that saving a different server clears it.
        Main.token = "old";
        press(settings, "Save");
        assertEquals(closedUrl, Main.apiUrl);
        assertNull("a changed server logs the user out", Main.token);
        // After the save, the comic list reloads from the closed port, and the test expects the
        // load-failed alert.
        expectAlert("Khong tai duoc danh sach truyen.\nKiem tra ket noi.");

        settings = openSettings();
        // A blank API file is expected to be refused, leaving apiUrl at closedUrl, as the check
        // after Default confirms.
        settings.tfApiFile.setString("  ");
        press(settings, "Save");
        expectAlert("Vui long nhap ca Base URL va API file.");
        // Default only refills the two fields without saving, so apiUrl must still be closedUrl.
        press(settings, "Default");
        assertEquals(Main.DEFAULT_BASE_URL, settings.tfBaseUrl.getString());
        assertEquals(Main.DEFAULT_API_FILE, settings.tfApiFile.getString());
        assertEquals(closedUrl, Main.apiUrl);

        settings.tfBaseUrl.setString(serverBase);
        settings.tfApiFile.setString("api.php");
        press(settings, "Save");
        expectAlert("Cai dat da duoc luu.");
        assertEquals(serverBase + "api.php", Main.apiUrl);
        // Waits for the three comics from the running server, which shows the save took effect.
        comicList();
    }

    @Test
    public void step02StartReadsSavedSettings() throws Exception {
        // A new start of the MIDlet, with nothing in memory but the record store.
        Field loaded = Main.class.getDeclaredField("settingsLoaded");
        // Clearing settingsLoaded and resetting baseUrl to the default means the restarted app can
        // only get the test server's URL back by reading the saved record.
        loaded.setAccessible(true);
        loaded.setBoolean(null, false);
        Main.baseUrl = Main.DEFAULT_BASE_URL;
        Main.rebuildApiUrl();
        Displayable before = current();
        // startApp is called directly to imitate a fresh start, and the wait ends when it puts up
        // a new screen.
        Main.midlet.startApp();
        waitUntil(() -> current() != before);
        assertEquals(serverBase + "api.php", Main.apiUrl);
        assertEquals(3, comicList().size());
    }

    @Test
    public void step03ComicAndChapterLists() throws Exception {
        ComicListScreen comics = comicList();
        // The rows follow the server's catalogue order: index 0 is comic id 1 and index 2 is comic
        // id 3.
        assertEquals("Co Be Quang Khan Do", comics.getString(0));
        assertEquals("Rong Bien", comics.getString(2));
        // Index 1 is the comic with three chapters, titled "Chuong N: title" as the server builds
        // them.
        ChapterListScreen chapters = openComic(1);
        assertEquals("Chuong 1: Thanh kiem", chapters.getString(0));
        assertEquals("Chuong 3: Ket", chapters.getString(2));
        press(chapters, "Back");
        comicList();

        // No comic has id 99, so the server refuses the chapter request, and the test expects the
        // screen's own message, not the server's text.
        Main.display.setCurrent(new ChapterListScreen(99));
        expectAlert("Khong tai duoc danh sach chuong.");
        // After the alert, the screen shown is the chapter list for id 99; Back leaves it so
        // step04 finds the comic list.
        press(current(), "Back");
    }

    @Test
    public void step04LoginAndLogout() throws Exception {
        press(comicList(), "Login");
        LoginScreen login = (LoginScreen) screen(LoginScreen.class);
        // With both fields empty, the login is expected to be refused before any request is sent.
        press(login, "Login");
        expectAlert("Nhap day du ten va mat khau.");
        login.tfUser.setString("an");
        login.tfPass.setString("wrong");
        press(login, "Login");
        // For a failed login the alert shows the server's text after "ERR|", and no token is kept.
        expectAlert("Sai ten dang nhap hoac mat khau.");
        assertNull(Main.token);

        // The server replies "OK|token|id|username|coins"; the username and coin checks below
        // match the "an" row of its accounts.
        login("an", "an123");
        assertNotNull(Main.token);
        assertEquals("an", Main.username);
        assertEquals(10, Main.coin);
        ComicListScreen home = comicList();
        // Once logged in, the list no longer offers Login.
        assertNull(command(home, "Login"));

        // A server that takes the request and does not answer yet: the screens go on meanwhile.
        String apiUrl = Main.apiUrl;
        // The socket is bound but never accepts, so the logout request is queued with no reply;
        // the alert must still come, showing logout does not wait for the server.
        try (ServerSocket slow = new ServerSocket(0)) {
            Main.apiUrl = "http://localhost:" + slow.getLocalPort() + "/OneShot18C/api.php";
            press(home, "Logout");
            expectAlert("Da dang xuat.");
        } finally {
            Main.apiUrl = apiUrl;
        }
        // The list reload after logout also went to the silent address, and closing that socket at
        // the end of the try makes it fail, which gives this alert.
        expectAlert("Khong tai duoc danh sach truyen.\nKiem tra ket noi.");
        assertNull(Main.token);
        assertNull(Main.username);
        assertEquals(0, Main.coin);
        // Leaving Settings shows the comic list again, loaded from the restored address and
        // offering Login once more.
        press(openSettings(), "Back");
        assertNotNull(command(comicList(), "Login"));
    }

    @Test
    public void step05BuyAndPageListRefusals() throws Exception {
        ChapterListScreen chapters = openComic(1);
        // Buying while logged out is expected to be refused without asking the server.
        press(chapters, "Buy");
        expectAlert("Ban can dang nhap truoc khi mua.");
        select(chapters, 0);
        // Comic id 2 costs 5 coins and is not bought yet, so the server refuses its pages; the
        // alert shows the reply whole, "ERR|" included.
        expectAlert("ERR|Ban chua mua truyen nay.");
        press(current(), "Back");
        press(screen(ChapterListScreen.class), "Back");

        press(comicList(), "Login");
        login("an", "an123");
        chapters = openComic(2);
        press(chapters, "Buy");
        // Comic id 3 costs 20 coins and "an" has 10, so the server refuses with both numbers.
        expectAlert("Khong du xu: can 20, con 10.");
        press(chapters, "Back");
        chapters = openComic(1);
        press(chapters, "Buy");
        // Comic id 2 costs 5: 10 - 5 = 5 coins left, and the purchase stays in the server's set
        // for the reading steps.
        expectAlert("Da mua Kiem Si Mua Thu. Con 5 xu.");

        String apiUrl = Main.apiUrl;
        try (ServerSocket slow = new ServerSocket(0)) {
            Main.apiUrl = "http://localhost:" + slow.getLocalPort() + "/OneShot18C/api.php";
            // Against a server that never answers, the press returns at once; closing the socket
            // after the try makes the buy fail with the connection alert.
            press(chapters, "Buy");
        } finally {
            Main.apiUrl = apiUrl;
        }
        expectAlert("Khong ket noi duoc den server de mua truyen.");
    }

    @Test
    public void step06ReadChapterAndTurnPages() throws Exception {
        // Chapter 1 of the comic just bought, which has three pages in the catalogue.
        select((ChapterListScreen) screen(ChapterListScreen.class), 0);
        ReaderCanvas reader = (ReaderCanvas) screen(ReaderCanvas.class);
        waitUntil(() -> reader.currentImage != null && !reader.loading);
        assertEquals(3, reader.pages.length);
        // The first page URL comes from the server's pages reply, and the test expects the app to
        // ask for scale 17, which lies within the server's 10 to 100 clamp.
        assertTrue(reader.pages[0], reader.pages[0].endsWith("&chapter=1&page=1&scale=17"));
        assertEquals(0, reader.currentIndex);

        // Key 3, RIGHT and Next each move forward, while Prev, LEFT and key 1 each move back; turn
        // waits for each new page to load.
        turn(reader, () -> key(reader, Canvas.KEY_NUM3));
        assertEquals(1, reader.currentIndex);
        turn(reader, () -> press(reader, "Prev"));
        assertEquals(0, reader.currentIndex);
        turn(reader, () -> key(reader, reader.getKeyCode(Canvas.RIGHT)));
        turn(reader, () -> press(reader, "Next"));
        assertEquals(2, reader.currentIndex);
        turn(reader, () -> key(reader, reader.getKeyCode(Canvas.LEFT)));
        turn(reader, () -> key(reader, Canvas.KEY_NUM1));
        assertEquals(0, reader.currentIndex);
        // The page fits the screen, so DOWN is at its end at once and UP at its top.
        turn(reader, () -> key(reader, reader.getKeyCode(Canvas.DOWN)));
        assertEquals(1, reader.currentIndex);
        turn(reader, () -> key(reader, reader.getKeyCode(Canvas.UP)));
        assertEquals(0, reader.currentIndex);
    }

    @Test
    public void step07FitRotateAndFullscreen() throws Exception {
        ReaderCanvas reader = (ReaderCanvas) screen(ReaderCanvas.class);
        // Fit is on when this step starts, so key 0 turns it off and the Fit/Scroll command turns
        // it on again; rotate and full screen are likewise toggled by a key and then by a command.
        key(reader, Canvas.KEY_NUM0);
        assertFalse(reader.fitAll);
        press(reader, "Fit/Scroll");
        assertTrue(reader.fitAll);

        key(reader, Canvas.KEY_STAR);
        assertTrue(reader.rotated);
        press(reader, "Rotate");
        assertFalse(reader.rotated);

        // Full screen gives the canvas more height; the new size may not apply at once, hence the
        // waits.
        int height = reader.getHeight();
        key(reader, Canvas.KEY_POUND);
        assertTrue(reader.fullscreen);
        waitUntil(() -> reader.getHeight() > height);
        press(reader, "Fullscreen");
        waitUntil(() -> reader.getHeight() == height);
    }

    @Test
    public void step08FitShrinksByBoxAverageAndScrollStopsAtTheEnds() throws Exception {
        ReaderCanvas reader = (ReaderCanvas) screen(ReaderCanvas.class);
        // Lets any page load finish first so it cannot replace the test image set below.
        waitUntil(() -> !reader.loading);
        // A page four screens wide and two high, in a black and white checkerboard of single pixels.
        int w = reader.getWidth() * 4, h = reader.getHeight() * 2;
        int[] rgb = new int[w * h];
        // Pixel i sits at x = i % w and y = i / w; it is white when x + y is even, so every 4x4
        // block has 8 white and 8 black pixels.
        for (int i = 0; i < rgb.length; i++) rgb[i] = ((i % w + i / w) % 2 == 0) ? 0xFFFFFFFF : 0xFF000000;
        // Turns fit off before swapping in the image, so the DOWN and UP keys below scroll it.
        key(reader, Canvas.KEY_NUM0);
        reader.currentImage = Image.createRGBImage(rgb, w, h, false);
        reader.imgW = w;
        reader.imgH = h;

        // With screen height H and image height 2H, the scroll can reach H; e.g. for H = 320, DOWN
        // gives 240, then 480 is clamped to 320, UP gives 80 and then 0.
        int step = reader.getHeight() * 3 / 4;
        key(reader, reader.getKeyCode(Canvas.DOWN));
        assertEquals(step, reader.sy);
        key(reader, reader.getKeyCode(Canvas.DOWN));
        assertEquals(h - reader.getHeight(), reader.sy);
        key(reader, reader.getKeyCode(Canvas.UP));
        key(reader, reader.getKeyCode(Canvas.UP));
        assertEquals(0, reader.sy);

        // Turning fit back on builds fitImage in the background: a width of 4W shrinks to W, so
        // the height 2H becomes H/2.
        key(reader, Canvas.KEY_NUM0);
        waitUntil(() -> reader.fitImage != null);
        assertEquals(reader.getWidth(), reader.fitImage.getWidth());
        assertEquals(reader.getHeight() / 2, reader.fitImage.getHeight());
        // Each fitted pixel averages a 4x4 block: (8 * 255 + 8 * 0) / 16 = 127.5, which truncates
        // to 0x7F per channel.
        int[] pixel = new int[1];
        reader.fitImage.getRGB(pixel, 0, 1, 5, 5, 1, 1);
        assertEquals(0xFF7F7F7F, pixel[0]);
    }

    @Test
    public void step09GoToPage() throws Exception {
        ReaderCanvas reader = (ReaderCanvas) screen(ReaderCanvas.class);
        // FIRE opens the go-to-page form with the page number field first.
        key(reader, reader.getKeyCode(Canvas.FIRE));
        Form form = (Form) screen(Form.class);
        TextField page = (TextField) form.get(0);
        // The chapter has three pages, so 4 is refused, and so is an empty field.
        page.setString("4");
        press(form, "Go");
        expectAlert("Nhap so tu 1 den 3.");
        page.setString("");
        press(form, "Go");
        expectAlert("Nhap so tu 1 den 3.");
        page.setString("3");
        // Page 3 is index 2, and turn waits until that page is loaded.
        turn(reader, () -> press(form, "Go"));
        assertEquals(2, reader.currentIndex);

        press(reader, "Go to page");
        // Cancel must return to the reader without changing the page.
        press(screen(Form.class), "Cancel");
        waitUntil(() -> current() == reader);
    }

    @Test
    public void step10BackAndExit() throws Exception {
        ReaderCanvas reader = (ReaderCanvas) screen(ReaderCanvas.class);
        press(reader, "Back");
        ChapterListScreen chapters = (ChapterListScreen) screen(ChapterListScreen.class);
        // Back reloads the chapter list, which has three chapters here.
        waitUntil(() -> chapters.size() == 3);
        assertEquals(Main.midlet, MIDletBridge.getCurrentMIDlet());
        // After Exit the host no longer reports this MIDlet as current; the step runs last because
        // nothing can follow it.
        press(chapters, "Exit");
        assertNotSame(Main.midlet, MIDletBridge.getCurrentMIDlet());
    }

    // ---- helpers: what a user sees and presses ----

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitUntil(Check check) throws Exception {
        // The wait polls every 20 ms for up to 15 s, and on timeout reports what is on screen,
        // including an alert's text.
        long end = System.currentTimeMillis() + 15000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) fail("timed out; showing " + describe(current()));
            Thread.sleep(20);
        }
    }

    static Displayable current() {
        return Main.display.getCurrent();
    }

    static String describe(Displayable d) {
        return d instanceof Alert ? "alert \"" + ((Alert) d).getString() + "\"" : String.valueOf(d);
    }

    static Displayable screen(Class type) throws Exception {
        waitUntil(() -> type.isInstance(current()));
        return current();
    }

    /** Waits for the alert, then for it to time out. */
    static void expectAlert(String text) throws Exception {
        // The text must match exactly; waiting for the alert to leave means the caller continues
        // on the screen that follows it.
        waitUntil(() -> current() instanceof Alert && text.equals(((Alert) current()).getString()));
        Displayable alert = current();
        waitUntil(() -> current() != alert);
    }

    static ComicListScreen comicList() throws Exception {
        ComicListScreen comics = (ComicListScreen) screen(ComicListScreen.class);
        // The server's catalogue has three comics, so size 3 means the list has finished loading,
        // not just appeared.
        waitUntil(() -> comics.size() == 3);
        return comics;
    }

    static SettingsScreen openSettings() throws Exception {
        press(screen(ComicListScreen.class), "Settings");
        return (SettingsScreen) screen(SettingsScreen.class);
    }

    static ChapterListScreen openComic(int index) throws Exception {
        select(comicList(), index);
        ChapterListScreen chapters = (ChapterListScreen) screen(ChapterListScreen.class);
        waitUntil(() -> chapters.size() > 0);
        return chapters;
    }

    static void login(String user, String pass) throws Exception {
        LoginScreen login = (LoginScreen) screen(LoginScreen.class);
        login.tfUser.setString(user);
        login.tfPass.setString(pass);
        press(login, "Login");
        expectAlert("Dang nhap thanh cong.");
    }

    interface Action {
        void run() throws Exception;
    }

    /** Runs the action on the host's event thread, where it delivers keys and commands, and waits for it. */
    static void ui(Runnable action) throws Exception {
        // callSerially runs the action on the host's event thread; the latch lets the test wait
        // for it, and the finally block counts down even if the action throws.
        CountDownLatch done = new CountDownLatch(1);
        Main.display.callSerially(() -> {
            try {
                action.run();
            } finally {
                done.countDown();
            }
        });
        // The assertion fails if the action has not finished within 15 s.
        assertTrue("the event thread is stuck", done.await(15, TimeUnit.SECONDS));
    }

    static void key(ReaderCanvas reader, int keyCode) throws Exception {
        ui(() -> reader.keyPressed(keyCode));
    }

    static void select(List list, int index) throws Exception {
        // The list is selected first, then SELECT_COMMAND is sent as when the user picks a row;
        // this relies on the list being its own CommandListener.
        list.setSelectedIndex(index, true);
        ui(() -> ((CommandListener) list).commandAction(List.SELECT_COMMAND, list));
    }

    /** Does what the action starts and waits until the reader shows the new page. */
    static void turn(ReaderCanvas reader, Action action) throws Exception {
        // Pages are compared by Image identity, so loading the same page again as a new Image also
        // counts as a turn.
        Image before = reader.currentImage;
        action.run();
        waitUntil(() -> reader.currentImage != null && reader.currentImage != before && !reader.loading);
    }

    static void press(Displayable d, String label) throws Exception {
        Command c = command(d, label);
        ui(() -> ((CommandListener) d).commandAction(c, d));
    }

    /** The command with this label that the screen offers now, or null. */
    static Command command(Displayable d, String label) {
        try {
            // getCommands is not public, so reflection reads the commands the screen currently
            // offers, and the first one with a matching label is used.
            Method commands = Displayable.class.getDeclaredMethod("getCommands");
            commands.setAccessible(true);
            Vector v = (Vector) commands.invoke(d);
            for (int i = 0; i < v.size(); i++) {
                Command c = (Command) v.elementAt(i);
                if (c.getLabel().equals(label)) return c;
            }
            return null;
        } catch (Exception e) {
            // Reflection's checked exceptions are rethrown unchecked so callers need no throws
            // clause for them.
            throw new RuntimeException(e);
        }
    }
}
