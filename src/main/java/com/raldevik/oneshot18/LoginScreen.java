/*
 * Collects a user name and password and logs in through the API. The Login command runs run on a
 * new thread, which checks that both fields are filled and sends them percent-encoded in the query
 * string. On an "OK|" first line it stores the token, user name and coin in Main's static fields
 * and moves to a new comic list. Any failure keeps this form behind an alert so the user can
 * retry.
 */
package com.raldevik.oneshot18;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class LoginScreen extends Form implements CommandListener, Runnable {

    TextField tfUser;
    TextField tfPass;

    Command cmdLogin = new Command("Login", Command.OK, 1);
    Command cmdBack  = new Command("Back", Command.BACK, 2);
    Command cmdExit  = new Command("Exit", Command.EXIT, 3);

    public LoginScreen() {
        super("Login");
        // Both fields accept at most 32 characters.
        tfUser = new TextField("User", "", 32, TextField.ANY);
        tfPass = new TextField("Pass", "", 32, TextField.PASSWORD);

        append(tfUser);
        append(tfPass);

        addCommand(cmdLogin);
        addCommand(cmdBack);
        addCommand(cmdExit);
        setCommandListener(this);
    }

    public void run() {
        String u = tfUser.getString();
        String p = tfPass.getString();
        // Empty input stops here, before any network request.
        if (u == null || u.length() == 0 || p == null || p.length() == 0) {
            Alert a = new Alert("Error", "Nhap day du ten va mat khau.", null, AlertType.ERROR);
            a.setTimeout(3000);
            Main.display.setCurrent(a, this);
            return;
        }
        String url = Main.apiUrl + "?api=login&username=" + urlEncode(u) + "&password=" + urlEncode(p);
        String resp = Api.get(url);

        // As with buying, only a null or empty reply and "ERR|NETWORK" count as connection
        // failures. Other "ERR|" replies are handled below with the server's message.
        if (resp != null && resp.length() != 0 && !resp.startsWith("ERR|NETWORK")) {
            String line = resp;
            int nl = resp.indexOf('\n');
            if (nl != -1) line = resp.substring(0, nl);

            if (line.startsWith("OK|")) {
                String[] pArr = ComicListScreen.split(line, '|');
                // The success line needs at least five fields: token at index 1, user name at 3,
                // coin at 4. Index 2 isn't read, and with fewer fields the success alert still
                // shows but no session is stored.
                if (pArr.length >= 5) {
                    Main.token = pArr[1];
                    Main.username = pArr[3];
                    // A non-numeric coin field sets coin to 0 instead of failing the login.
                    try { Main.coin = Integer.parseInt(pArr[4]); } catch (Exception e) { Main.coin = 0; }
                }
                Alert a = new Alert("Success", "Dang nhap thanh cong.", null, AlertType.CONFIRMATION);
                a.setTimeout(2000);
                // A new list is built so it shows Logout for the new token.
                Main.display.setCurrent(a, new ComicListScreen());
            } else if (line.startsWith("ERR|")) {
                String[] pArr = ComicListScreen.split(line, '|');
                String msg = "Dang nhap that bai.";
                if (pArr.length >= 2) msg = pArr[1];
                Alert a = new Alert("Error", msg, null, AlertType.ERROR);
                a.setTimeout(3000);
                Main.display.setCurrent(a, this);
            } else {
                Alert a = new Alert("Error", "Phan hoi khong hop le.", null, AlertType.ERROR);
                a.setTimeout(3000);
                Main.display.setCurrent(a, this);
            }
        } else {
            Alert a = new Alert("Error", "Khong ket noi duoc den server.", null, AlertType.ERROR);
            a.setTimeout(3000);
            Main.display.setCurrent(a, this);
        }
    }

    // Percent-encodes a query parameter value (UTF-8), since CLDC has no URLEncoder.
    static String urlEncode(String s) {
        byte[] bytes;
        try {
            // If UTF-8 isn't supported, the platform default encoding is used instead.
            bytes = s.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            bytes = s.getBytes();
        }
        StringBuffer sb = new StringBuffer();
        String hex = "0123456789ABCDEF";
        for (int i = 0; i < bytes.length; i++) {
            // Masking turns the negative bytes of multi-byte characters into 128..255, so they get
            // escaped. For example, byte -61 becomes 195; 195>>4 is 12 ('C') and 195&15 is 3,
            // giving "%C3". A space (32) gives "%20".
            int ch = bytes[i] & 0xFF;
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
                    || ch == '-' || ch == '_' || ch == '.' || ch == '~') {
                sb.append((char) ch);
            } else {
                sb.append('%').append(hex.charAt(ch >> 4)).append(hex.charAt(ch & 15));
            }
        }
        return sb.toString();
    }

    public void commandAction(Command c, Displayable d) {
        if (c == cmdLogin) {
            // Each press starts another login thread.
            new Thread(this).start();
        }
        if (c == cmdBack) {
            Main.display.setCurrent(new ComicListScreen());
        }
        if (c == cmdExit) {
            Main.midlet.notifyDestroyed();
        }
    }
}
