/*
 * Edits the API base URL and API file name. Save rejects blank input, normalizes both values
 * through Main, stores them in Main's shared static fields and rebuilds the API URL. It logs out
 * if either value changed, then tries to persist the settings and returns to the comic list with
 * an alert. Default only refills the form and applies nothing until Save is pressed.
 */
package com.raldevik.oneshot18;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class SettingsScreen extends Form implements CommandListener {

    TextField tfBaseUrl;
    TextField tfApiFile;
    StringItem siApiUrl;

    Command cmdSave = new Command("Save", Command.OK, 1);
    Command cmdDefault = new Command("Default", Command.SCREEN, 2);
    Command cmdBack = new Command("Back", Command.BACK, 3);
    Command cmdExit = new Command("Exit", Command.EXIT, 4);

    public SettingsScreen() {
        super("Settings");

        tfBaseUrl = new TextField("Base URL", Main.baseUrl, 128, TextField.URL);
        tfApiFile = new TextField("API file", Main.apiFile, 64, TextField.ANY);

        // The combined URL is read-only text; typing in the fields does not refresh it, only
        // Default does.
        siApiUrl = new StringItem("API URL", Main.apiUrl);

        append(tfBaseUrl);
        append(tfApiFile);
        append(siApiUrl);

        addCommand(cmdSave);
        addCommand(cmdDefault);
        addCommand(cmdBack);
        addCommand(cmdExit);

        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == cmdSave) {
            String b = tfBaseUrl.getString();
            String f = tfApiFile.getString();

            // The trim check also rejects input that is only spaces; the alert returns to this
            // form with the typed text kept.
            if (b == null || b.trim().length() == 0
                    || f == null || f.trim().length() == 0) {
                Alert alert = new Alert("Error", "Vui long nhap ca Base URL va API file.", null, AlertType.ERROR);
                alert.setTimeout(3000);
                Main.display.setCurrent(alert, this);
                return;
            }

            applyAndSave(Main.normalizeBaseUrl(b), Main.normalizeApiFile(f));
        } else if (c == cmdDefault) {
            tfBaseUrl.setString(Main.DEFAULT_BASE_URL);
            tfApiFile.setString(Main.DEFAULT_API_FILE);
            // Shows the default combined URL as plain concatenation, without the normalization
            // that Save applies.
            siApiUrl.setText(Main.DEFAULT_BASE_URL + Main.DEFAULT_API_FILE);
        } else if (c == cmdBack) {
            Main.display.setCurrent(new ComicListScreen());
        } else if (c == cmdExit) {
            Main.midlet.notifyDestroyed();
        }
    }

    private void applyAndSave(String base, String file) {
        // Doi nguon API (host/duong dan) -> dang xuat.
        boolean changed = !base.equals(Main.baseUrl) || !file.equals(Main.apiFile);
        Main.baseUrl = base;
        Main.apiFile = file;
        Main.rebuildApiUrl();
        if (changed) Main.logout();

        // Luu vao may. Neu khong luu duoc van GIU gia tri da ap dung, chi canh bao.
        boolean ok = Main.saveSettings();
        String msg = ok
                ? "Cai dat da duoc luu."
                : "Ap dung duoc nhung khong luu duoc vao may. Cai dat se mat khi thoat app.";
        Alert alert = new Alert(ok ? "Saved" : "Warning", msg, null,
                ok ? AlertType.CONFIRMATION : AlertType.WARNING);
        alert.setTimeout(ok ? 2000 : 4000);
        // ve man hinh chinh roi hien popup tren do
        Main.display.setCurrent(alert, new ComicListScreen());
    }
}
