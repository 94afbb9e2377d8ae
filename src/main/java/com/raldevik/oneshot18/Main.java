/*
 * The MIDlet entry point, which also holds shared state: static fields keep the Display, the
 * MIDlet, the API endpoint and the logged-in session that every screen reads. startApp loads the
 * saved endpoint settings once from a record store, then shows the comic list. The endpoint is
 * stored as a normalized base URL plus an API file name, and apiUrl has to be rebuilt after either
 * one changes. saveSettings writes the two strings back as a single record.
 */
package com.raldevik.oneshot18;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class Main extends MIDlet {

    public static final String DEFAULT_BASE_URL = "http://localhost/OneShot18C/";
    public static final String DEFAULT_API_FILE = "api.php";

    private static final String STORE_NAME = "oneshot18_cfg";

    public static Display display;
    public static Main midlet;

    public static String baseUrl = DEFAULT_BASE_URL;
    public static String apiFile = DEFAULT_API_FILE;
    /**
     * Derived value: whoever changes baseUrl or apiFile must call rebuildApiUrl, or requests keep
     * the old endpoint.
     */
    public static String apiUrl  = DEFAULT_BASE_URL + DEFAULT_API_FILE;

    /**
     * A null token means logged out; screens choose Login or Logout and allow buying based on it.
     */
    public static String token = null;
    public static String username = null;
    public static int coin = 0;

    /**
     * Limits loadSettings to the first startApp, so resuming after a pause keeps values changed
     * during the session.
     */
    private static boolean settingsLoaded = false;

    public void startApp() {
        try {
            midlet = this;
            display = Display.getDisplay(this);

            if (!settingsLoaded) {
                loadSettings();
                settingsLoaded = true;
            }

            display.setCurrent(new ComicListScreen());
        } catch (Exception e) {
            Form f = new Form("Error");
            f.append(e.toString());
            display.setCurrent(f);
        }
    }

    public void pauseApp() { }

    public void destroyApp(boolean unconditional) { }

    // A background load's alert waits behind the setCurrent of its own screen, which the host may
    // still have queued; shown at once, that screen would cover it.
    public static void showAlert(final Alert a, final Displayable next) {
        display.callSerially(new Runnable() {
            public void run() { display.setCurrent(a, next); }
        });
    }

    public static void logout() {
        token = null;
        username = null;
        coin = 0;
    }

    public static String normalizeBaseUrl(String s) {
        if (s == null) return DEFAULT_BASE_URL;
        s = s.trim();
        if (s.length() == 0) return DEFAULT_BASE_URL;
        if (!s.endsWith("/")) s = s + "/";
        return s;
    }

    /**
     * Strips every leading slash, so "//api.php" becomes "api.php". Null, blank, or slashes only
     * give the default.
     */
    public static String normalizeApiFile(String s) {
        if (s == null) return DEFAULT_API_FILE;
        s = s.trim();
        while (s.startsWith("/")) {
            s = s.substring(1);
        }
        if (s.length() == 0) return DEFAULT_API_FILE;
        return s;
    }

    public static void rebuildApiUrl() {
        apiUrl = baseUrl + apiFile;
    }

    public static void loadSettings() {
        RecordStore rs = null;
        try {
            // Passing false means the store isn't created, and a missing store raises
            // RecordStoreNotFoundException.
            rs = RecordStore.openRecordStore(STORE_NAME, false);
            if (rs.getNumRecords() > 0) {
                // The settings live in record 1 as two writeUTF strings, base URL then file, the
                // same layout saveSettings writes.
                byte[] data = rs.getRecord(1);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

                String b = in.readUTF();
                String f = in.readUTF();

                baseUrl = normalizeBaseUrl(b);
                apiFile = normalizeApiFile(f);
            }
        } catch (RecordStoreNotFoundException e) {
            // nothing saved yet; keep the defaults
        } catch (Exception e) {
            // An unreadable record resets both values to the defaults.
            baseUrl = DEFAULT_BASE_URL;
            apiFile = DEFAULT_API_FILE;
        } finally {
            if (rs != null) {
                try { rs.closeRecordStore(); } catch (Exception e) {}
            }
        }
        // Runs on every path, including a missing store, so apiUrl matches the two fields
        // afterwards.
        rebuildApiUrl();
    }

    public static boolean saveSettings() {
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);

            out.writeUTF(baseUrl);
            out.writeUTF(apiFile);
            out.flush();

            byte[] data = bos.toByteArray();

            rs = RecordStore.openRecordStore(STORE_NAME, true);
            // In a new store the first record gets ID 1, so the first save adds it and later saves
            // overwrite record 1.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            return true;
        } catch (Exception e) {
            // Any failure returns false and leaves the in-memory values unchanged; the finally
            // block closes the store on both paths.
            return false;
        } finally {
            if (rs != null) {
                try { rs.closeRecordStore(); } catch (Exception e) {}
            }
        }
    }
}
