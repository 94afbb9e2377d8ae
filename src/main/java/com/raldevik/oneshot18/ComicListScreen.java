/*
 * Lists the comics fetched from the API and acts as the hub screen: selecting a comic opens its
 * chapter list, and commands lead to login, logout, settings or exit. The constructor picks Login
 * or Logout from whether Main.token is set, then starts a background thread that parses "id|title"
 * lines into list entries and a parallel id array. The static helpers split and parseIntSafe are
 * the field parsers that the other screens also call.
 */
package com.raldevik.oneshot18;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class ComicListScreen extends List implements CommandListener, Runnable {

    Command cmdExit = new Command("Exit", Command.EXIT, 1);
    Command cmdLogin = new Command("Login", Command.SCREEN, 2);
    Command cmdLogout = new Command("Logout", Command.SCREEN, 3);
    Command cmdSettings = new Command("Settings", Command.SCREEN, 4);
    /**
     * Parallel to the list entries; null until run finishes, and stays null after a failed fetch.
     */
    int[] ids;

    public ComicListScreen() {
        super("Comics", List.IMPLICIT);
        addCommand(cmdExit);

        // The command is chosen once, at construction. Login and logout therefore both finish by
        // showing a new ComicListScreen so the command matches the session.
        if (Main.token == null) addCommand(cmdLogin);
        else addCommand(cmdLogout);

        addCommand(cmdSettings);
        setCommandListener(this);

        new Thread(this).start();
    }

    public void run() {
        String data = Api.get(Main.apiUrl + "?api=comics");
        if (data == null || data.length() == 0 || data.startsWith("ERR|")) {
            Alert a = new Alert("Error", "Khong tai duoc danh sach truyen.\nKiem tra ket noi.", null, AlertType.ERROR);
            a.setTimeout(3000);
            Main.showAlert(a, this);
            return;
        }

        String[] lines = split(data, '\n');
        Vector idVec = new Vector();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.length() == 0) continue;
            // Lines with fewer than two fields or a negative or non-numeric id are skipped
            // entirely, so ids[i] always belongs to entry i.
            String[] parts = split(line, '|');
            if (parts.length >= 2) {
                int id = parseIntSafe(parts[0], -1);
                if (id >= 0) {
                    idVec.addElement(new Integer(id));
                    append(parts[1], null);
                }
            }
        }
        ids = new int[idVec.size()];
        for (int i = 0; i < idVec.size(); i++) {
            ids[i] = ((Integer) idVec.elementAt(i)).intValue();
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == List.SELECT_COMMAND) {
            int index = getSelectedIndex();
            // Ignores a selection made before or without a successful load.
            if (ids == null || index < 0 || index >= ids.length) return;
            Main.display.setCurrent(new ChapterListScreen(ids[index]));
        }
        if (c == cmdExit) {
            Main.midlet.notifyDestroyed();
        }
        if (c == cmdLogin) {
            Main.display.setCurrent(new LoginScreen());
        }
        if (c == cmdLogout) {
            // The request runs off the event thread, which a slow server would hold.
            new Thread(new Runnable() {
                public void run() {
                    Api.get(Main.apiUrl + "?api=logout");
                }
            }).start();
            // The local session is cleared at once, without waiting for the request thread.
            Main.logout();
            Alert a = new Alert("Info", "Da dang xuat.", null, AlertType.INFO);
            a.setTimeout(2000);
            // The alert returns to a new list, which then offers Login because the token is now
            // null.
            Main.display.setCurrent(a, new ComicListScreen());
        }
        if (c == cmdSettings) {
            Main.display.setCurrent(new SettingsScreen());
        }
    }

    /**
     * Returns the default for null, empty, blank or non-numeric text. For example, " 12 " gives 12
     * and "abc" gives -1 when the default is -1. "-5" parses to -5, which callers drop with their
     * >= 0 check.
     */
    public static int parseIntSafe(String s, int defaultValue) {
        if (s == null || s.length() == 0) return defaultValue;
        s = s.trim();
        if (s.length() == 0) return defaultValue;
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Unlike String.split, this keeps empty fields, including trailing ones: "a||b|" gives ["a",
     * "", "b", ""]. An empty string gives [""], and the result is never empty.
     */
    public static String[] split(String s, char c) {
        Vector v = new Vector();
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == c) {
                v.addElement(s.substring(start, i));
                start = i + 1;
            }
        }
        v.addElement(s.substring(start));
        String[] arr = new String[v.size()];
        v.copyInto(arr);
        return arr;
    }
}
