/*
 * Shows the chapters of one comic and lets the user open a chapter in the reader or buy the comic.
 * The constructor starts a background thread whose run fetches the chapter list and appends one
 * title per reply line. It keeps the chapter numbers in a parallel array, so a list index maps to
 * the number passed to ReaderCanvas. commandAction dispatches on the chosen command, and buying
 * runs its request on its own thread and reports the result in an alert that returns to this
 * screen.
 */
package com.raldevik.oneshot18;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class ChapterListScreen extends List implements CommandListener, Runnable {

    int comicId;
    /**
     * Parallel to the list entries: entry i shows the title whose chapter number is
     * chapterNumbers[i]. It stays null until run finishes parsing.
     */
    int[] chapterNumbers;
    Command cmdBack = new Command("Back", Command.BACK, 1);
    Command cmdExit = new Command("Exit", Command.EXIT, 2);
    Command cmdBuy  = new Command("Buy", Command.SCREEN, 3);

    public ChapterListScreen(int comicId) {
        super("Chapters", List.IMPLICIT);
        this.comicId = comicId;

        addCommand(cmdBack);
        addCommand(cmdExit);
        addCommand(cmdBuy);
        setCommandListener(this);

        // The fetch starts last, after commands and listener are set, so the empty screen can be
        // shown at once and fills in when the data arrives.
        new Thread(this).start();
    }

    public void run() {
        String url = Main.apiUrl + "?api=chapters&comic_id=" + comicId;
        String data = Api.get(url);
        // A null, empty or "ERR|" reply shows an error alert and leaves the list empty with
        // chapterNumbers null, so commandAction ignores selections.
        if (data == null || data.length() == 0 || data.startsWith("ERR|")) {
            Alert a = new Alert("Error", "Khong tai duoc danh sach chuong.", null, AlertType.ERROR);
            a.setTimeout(3000);
            Main.showAlert(a, this);
            return;
        }

        // Each non-blank line is read as "number|title", so "3|Chapter 3" appends "Chapter 3" and
        // records 3. A line with fewer than two fields or a number below zero or not parseable
        // adds neither, which keeps the list and the array aligned.
        String[] lines = ComicListScreen.split(data, '\n');
        Vector chVec = new Vector();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.length() == 0) continue;
            String[] p = ComicListScreen.split(line, '|');
            if (p.length >= 2) {
                int num = ComicListScreen.parseIntSafe(p[0], -1);
                if (num >= 0) {
                    chVec.addElement(new Integer(num));
                    append(p[1], null);
                }
            }
        }
        // The Vector becomes a plain int array only after every line is handled, so its length
        // equals the number of appended entries.
        chapterNumbers = new int[chVec.size()];
        for (int i = 0; i < chVec.size(); i++) {
            chapterNumbers[i] = ((Integer) chVec.elementAt(i)).intValue();
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == List.SELECT_COMMAND) {
            int index = getSelectedIndex();
            // Covers a selection made before loading finished, on an empty list, or with nothing
            // selected.
            if (chapterNumbers == null || index < 0 || index >= chapterNumbers.length) return;
            Main.display.setCurrent(new ReaderCanvas(comicId, chapterNumbers[index]));
        }

        if (c == cmdBack) {
            // A new ComicListScreen is built rather than reused, so the comic list is fetched
            // again.
            Main.display.setCurrent(new ComicListScreen());
        }

        if (c == cmdExit) {
            Main.midlet.notifyDestroyed();
        }

        if (c == cmdBuy) {
            // Buying needs a session token, which Main sets at login and clears at logout.
            if (Main.token == null) {
                Alert a = new Alert("Info", "Ban can dang nhap truoc khi mua.", null, AlertType.INFO);
                a.setTimeout(3000);
                Main.display.setCurrent(a, this);
                return;
            }
            // The purchase names the whole comic by comicId, not the selected chapter.
            final String url = Main.apiUrl + "?api=buy&comic_id=" + comicId + "&token=" + Main.token;
            // The request runs off the event thread, which a slow server would hold.
            new Thread(new Runnable() {
                public void run() {
                    String resp = Api.get(url);
                    // Only a null or empty reply and "ERR|NETWORK" count as connection failures
                    // here. Other "ERR|" replies fall through, so the server's own message can be
                    // shown.
                    if (resp == null || resp.length() == 0 || resp.startsWith("ERR|NETWORK")) {
                        Alert a = new Alert("Error", "Khong ket noi duoc den server de mua truyen.", null, AlertType.ERROR);
                        a.setTimeout(3000);
                        Main.display.setCurrent(a, ChapterListScreen.this);
                        return;
                    }

                    // Only the first line is parsed, so "OK|Done\nmore" shows "Done". A bare "OK|"
                    // splits into ["OK", ""] and shows an empty message.
                    String line = resp;
                    int nl = resp.indexOf('\n');
                    if (nl != -1) line = resp.substring(0, nl);

                    if (line.startsWith("OK|")) {
                        String[] p = ComicListScreen.split(line, '|');
                        String message = "Mua thanh cong.";
                        if (p.length >= 2) message = p[1];
                        Alert a = new Alert("Success", message, null, AlertType.CONFIRMATION);
                        a.setTimeout(3000);
                        Main.display.setCurrent(a, ChapterListScreen.this);
                    } else if (line.startsWith("ERR|")) {
                        String[] p = ComicListScreen.split(line, '|');
                        String msg = "Khong mua duoc truyen.";
                        if (p.length >= 2) msg = p[1];
                        Alert a = new Alert("Loi", msg, null, AlertType.ERROR);
                        a.setTimeout(3000);
                        Main.display.setCurrent(a, ChapterListScreen.this);
                    } else {
                        Alert a = new Alert("Error", "Phan hoi khong hop le khi mua truyen.", null, AlertType.ERROR);
                        a.setTimeout(3000);
                        Main.display.setCurrent(a, ChapterListScreen.this);
                    }
                }
            }).start();
        }
    }
}
