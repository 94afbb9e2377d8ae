package com.raldevik.oneshot18;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

// Doc truyen.
//
// Thao tac:
//   UP/DOWN: cuon (het anh -> sang trang) . RIGHT/3: trang sau . LEFT/1: trang truoc
//   0: Fit/Scroll . *: Xoay . #: Toan man . FIRE: Goto
public class ReaderCanvas extends Canvas implements Runnable, CommandListener {

    int comicId;
    int chapterNumber;

    String[] pages;
    int currentIndex = 0;

    Image currentImage = null;
    Image fitImage = null;   // anh da thu nho vua man (null = dung anh goc)
    int imgW = 0;            // kich thuoc ANH GOC tu mang
    int imgH = 0;
    boolean fitAll = true;
    boolean rotated = false;
    boolean fullscreen = false;

    boolean loading = true;
    String status = "Dang tai...";

    // Vi tri cuon cua viewport (toa do trong anh dang hien, da xoay).
    int sx = 0;
    int sy = 0;

    // So thu tu tac vu: tac vu nen cu tu huy khi so da doi.
    int loadSeq = 0;   // tang moi khi load trang moi
    int fitSeq = 0;    // tang moi khi build lai anh fit

    Command cmdBack = new Command("Back", Command.BACK, 1);
    Command cmdExit = new Command("Exit", Command.EXIT, 2);
    Command cmdNext = new Command("Next", Command.SCREEN, 3);
    Command cmdPrev = new Command("Prev", Command.SCREEN, 4);
    Command cmdFit = new Command("Fit/Scroll", Command.SCREEN, 5);
    Command cmdRotate = new Command("Rotate", Command.SCREEN, 6);
    Command cmdFull = new Command("Fullscreen", Command.SCREEN, 7);
    Command cmdGoto = new Command("Go to page", Command.SCREEN, 8);

    public ReaderCanvas(int comicId, int chapterNumber) {
        this.comicId = comicId;
        this.chapterNumber = chapterNumber;
        addCommand(cmdBack);
        addCommand(cmdExit);
        addCommand(cmdPrev);
        addCommand(cmdNext);
        addCommand(cmdFit);
        addCommand(cmdRotate);
        addCommand(cmdFull);
        addCommand(cmdGoto);
        setCommandListener(this);
        // Loading the page list and the first image runs off the UI thread, so the canvas can
        // paint its status text right away.
        new Thread(this).start();
    }

    // =========================================================
    // Tai danh sach anh + tai trang dau
    // =========================================================
    public void run() {
        try {
            // Xin server tra anh da thu nho theo canh dai cua man
            // (phan tram so voi 1024 px, gioi han 10..100).
            int w = getWidth();
            int h = getHeight();
            int longSide = w > h ? w : h;
            if (longSide < 128) longSide = 128;
            // Percent of a 1024 px long side: 240 gives 240*100/1024 = 23, and the 128 px floor
            // gives 12.
            int scale = longSide * 100 / 1024;
            if (scale < 10) scale = 10;
            if (scale > 100) scale = 100;
            String url = Main.apiUrl + "?api=pages&comic_id=" + comicId
                    + "&chapter=" + chapterNumber
                    + "&scale=" + scale
                    + (Main.token != null ? "&token=" + Main.token : "");
            String data = Api.get(url);

            // An empty reply and a network error get a fixed message; other ERR| replies are shown
            // as the server sent them.
            if (data == null || data.length() == 0 || data.startsWith("ERR|NETWORK")) {
                showError("Khong tai duoc trang truyen.\nKiem tra ket noi.");
                return;
            }
            if (data.startsWith("ERR|")) {
                showError(data);
                return;
            }

            // One image URL per line; blank lines and surrounding spaces are dropped, so
            // pages.length counts only real URLs.
            String[] raw = ComicListScreen.split(data, '\n');
            Vector v = new Vector();
            for (int i = 0; i < raw.length; i++) {
                String s = raw[i].trim();
                if (s.length() > 0) v.addElement(s);
            }
            pages = new String[v.size()];
            v.copyInto(pages);

            if (pages.length == 0) {
                showError("Chuong khong co trang nao.");
                return;
            }
            currentIndex = 0;
            loadPage(false);

        } catch (Exception e) {
            status = "Loi: " + e.toString();
            loading = false;
            repaint();
        }
    }

    private void showError(final String msg) {
        loading = false;
        status = "Loi tai truyen";
        repaint();
        Alert a = new Alert("Error", msg, null, AlertType.ERROR);
        a.setTimeout(3000);
        Main.showAlert(a, this);
    }

    // =========================================================
    // Tai mot trang (chay NEN - khong chan UI)
    // =========================================================
    private void startLoad(final boolean scrollToEnd) {
        new Thread(new Runnable() {
            public void run() { loadPage(scrollToEnd); }
        }).start();
    }

    private void loadPage(final boolean scrollToEnd) {
        if (pages == null || pages.length == 0) return;

        int seq;
        // Bumping fitSeq here makes a fit build still running for the previous image stop at its
        // next row check.
        synchronized (this) { loadSeq++; seq = loadSeq; fitSeq++; }

        if (currentIndex < 0) currentIndex = 0;
        if (currentIndex > pages.length - 1) currentIndex = pages.length - 1;

        loading = true;
        status = "Dang tai " + (currentIndex + 1) + "/" + pages.length + "...";
        currentImage = null;
        fitImage = null;
        // References are dropped before gc so the old image can be freed before the new one is
        // decoded.
        System.gc();
        repaint();

        String imgUrl = pages[currentIndex];
        Image img = null;
        HttpConnection hc = null;
        InputStream is = null;
        try {
            hc = (HttpConnection) Connector.open(imgUrl);
            is = hc.openInputStream();
            img = Image.createImage(is);
        } catch (OutOfMemoryError e) {
            img = null;
            System.gc();
            status = "Het bo nho";
        } catch (Exception e) {
            img = null;
            status = "Loi tai anh";
        } finally {
            // Each close has its own try so a failing stream close still closes the connection.
            try { if (is != null) is.close(); } catch (Exception ignore) {}
            try { if (hc != null) hc.close(); } catch (Exception ignore) {}
        }

        // A later page change bumped loadSeq while this one downloaded, so this image is thrown
        // away.
        if (seq != loadSeq) return;   // da co lan tai moi hon -> bo ket qua nay

        if (img != null) {
            imgW = img.getWidth();
            imgH = img.getHeight();
            currentImage = img;
            buildFit();                       // dong bo
            // The fit build is slow, and the user may have changed page meanwhile.
            if (seq != loadSeq) return;       // kiem tra lai sau build
            resetScroll(scrollToEnd);
        }
        loading = false;
        repaint();
    }

    // =========================================================
    // Build anh fit cho huong xoay HIEN TAI
    // =========================================================
    private void rebuildFitAsync() {
        new Thread(new Runnable() {
            public void run() {
                buildFit();
                clampScroll();
                repaint();
            }
        }).start();
    }

    private void buildFit() {
        int seq;
        synchronized (this) { fitSeq++; seq = fitSeq; }
        Image src = currentImage;
        fitImage = null;
        if (!fitAll || src == null) return;   // che do 1:1 -> dung thang anh goc

        int sw = getWidth();
        int sh = getHeight();

        // kich thuoc hien thi (da xoay)
        int dw0 = rotated ? imgH : imgW;
        int dh0 = rotated ? imgW : imgH;
        // Chi THU NHO khi anh LON hon man.
        // Anh nho hon man -> dung 1:1, KHONG phong to.
        if (dw0 <= sw && dh0 <= sh) return;

        // fit vao man, giu ti le
        int tw, th;
        // Aspect ratios are compared by cross-multiplying, with no floats. For a 600x1200 image on
        // 240x320: 600*320 <= 1200*240, so th=320 and tw=160.
        if (dw0 * sh <= dh0 * sw) { th = sh; tw = (dw0 * sh) / dh0; }
        else { tw = sw; th = (dh0 * sw) / dw0; }
        // Very thin images could round to 0, so both sizes are kept at least 1.
        if (tw < 1) tw = 1; if (th < 1) th = 1;

        // doi lai ve huong cua anh goc (chua xoay)
        int fw = rotated ? th : tw;
        int fh = rotated ? tw : th;

        try {
            Image scaled = scaleBox(src, fw, fh, seq);
            synchronized (this) {
                // Publish only if no newer build started and the source image is still the current
                // one.
                if (seq == fitSeq && src == currentImage) fitImage = scaled;
            }
        } catch (OutOfMemoryError e) {
            fitImage = null; System.gc();
        } catch (Exception e) { fitImage = null; }
    }

    /** Thu nho anh bang box-average: moi pixel dich la TRUNG BINH cac pixel goc trong o cua no.
     *  Doc anh goc tung dong mot. Neu seq da cu thi tra ve src va bo do. */
    private Image scaleBox(Image src, int dw, int dh, int seq) {
        int sw = src.getWidth();
        int sh = src.getHeight();

        // khoang cot goc [x0, x1) cua moi cot dich, luon co >=1 pixel
        int[] x0 = new int[dw]; int[] x1 = new int[dw];
        for (int i = 0; i < dw; i++) {
            // Source columns [a, b) for each output column. With sw=600 and dw=160, column 0 takes
            // [0,3) and column 1 takes [3,7).
            int a = (i * sw) / dw, b = ((i + 1) * sw) / dw;
            if (b > sw) b = sw;
            // If the output is wider than the source, a range could be empty; it is forced to one
            // pixel, so cnt is never 0.
            if (b <= a) { if (a >= sw) a = sw - 1; b = a + 1; }
            x0[i] = a; x1[i] = b;
        }

        int[] row = new int[sw];          // 1 dong anh goc
        int[] r = new int[dw]; int[] g = new int[dw]; int[] b = new int[dw];
        int[] out = new int[dw * dh];

        for (int dy = 0; dy < dh; dy++) {
            // Returning src is harmless: buildFit only keeps the result if seq still equals
            // fitSeq.
            if (seq != fitSeq) return src;            // da cu, bo

            int y0 = (dy * sh) / dh, y1 = ((dy + 1) * sh) / dh;
            if (y1 > sh) y1 = sh;
            if (y1 <= y0) { if (y0 >= sh) y0 = sh - 1; y1 = y0 + 1; }
            int rows = y1 - y0;

            for (int i = 0; i < dw; i++) { r[i] = 0; g[i] = 0; b[i] = 0; }

            for (int y = y0; y < y1; y++) {
                // Reading one source row at a time keeps memory at sw ints instead of the whole
                // decoded image.
                src.getRGB(row, 0, sw, 0, y, sw, 1);
                // cong don dong nay vao tung o dich (box filter)
                for (int dx = 0; dx < dw; dx++) {
                    int rr = 0, gg = 0, bb = 0;
                    int end = x1[dx];
                    for (int x = x0[dx]; x < end; x++) {
                        int p = row[x];
                        // Alpha is dropped; the output is fully opaque and is created with
                        // processAlpha false.
                        rr += (p >> 16) & 0xff; gg += (p >> 8) & 0xff; bb += p & 0xff;
                    }
                    // Per-channel sums reach at most 255 per merged pixel, so an int holds about 8
                    // million pixels per cell.
                    r[dx] += rr; g[dx] += gg; b[dx] += bb;
                }
            }

            int base = dy * dw;
            for (int dx = 0; dx < dw; dx++) {
                int cnt = (x1[dx] - x0[dx]) * rows;       // so pixel goc da gop
                out[base + dx] = 0xFF000000
                        | ((r[dx] / cnt) << 16)
                        | ((g[dx] / cnt) << 8)
                        | (b[dx] / cnt);
            }
        }
        return Image.createRGBImage(out, dw, dh, false);
    }

    // =========================================================
    // Kich thuoc dang hien (theo fit + xoay) & toa do cuon
    // =========================================================
    private Image shown() { return (fitImage != null) ? fitImage : currentImage; }

    private int shownW() { Image s = shown(); return s == null ? 0 : s.getWidth(); }
    private int shownH() { Image s = shown(); return s == null ? 0 : s.getHeight(); }

    /**
     * When rotated, the on-screen width is the bitmap's height.
     */
    private int dispW() { return rotated ? shownH() : shownW(); }
    private int dispH() { return rotated ? shownW() : shownH(); }

    /**
     * Zero when the image is narrower than the screen, so it cannot scroll sideways.
     */
    private int maxX() { int m = dispW() - getWidth(); return m > 0 ? m : 0; }
    private int maxY() { int m = dispH() - getHeight(); return m > 0 ? m : 0; }

    private void clampScroll() {
        if (sx < 0) sx = 0;
        if (sy < 0) sy = 0;
        if (sx > maxX()) sx = maxX();
        if (sy > maxY()) sy = maxY();
    }

    /** Dat vi tri cuon khi doi trang: ve dau, hoac ve cuoi trang neu toEnd. */
    private void resetScroll(boolean toEnd) {
        sx = 0; sy = 0;
        if (toEnd) {
            // When rotated, reading runs horizontally, so the end of the page is the right edge.
            if (rotated) sx = maxX();
            else sy = maxY();
        }
        clampScroll();
    }

    // =========================================================
    protected void paint(Graphics g) {
        int sw = getWidth();
        int sh = getHeight();
        g.setClip(0, 0, sw, sh);
        g.setColor(0x000000);
        g.fillRect(0, 0, sw, sh);

        Image img = shown();
        if (img == null) {
            g.setColor(0xFFFFFF);
            Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            g.setFont(f);
            g.drawString(status, sw / 2, sh / 2, Graphics.HCENTER | Graphics.BASELINE);
            return;
        }

        int iw = img.getWidth();
        int ih = img.getHeight();
        int dw = dispW();
        int dh = dispH();

        // Vi tri dich: neu nho hon man -> can giua; neu lon hon -> theo sx/sy
        int x = (dw < sw) ? (sw - dw) / 2 : -sx;
        int y = (dh < sh) ? (sh - dh) / 2 : -sy;

        // ROT270 swaps width and height, matching dispW() and dispH().
        int trans = rotated ? Sprite.TRANS_ROT270 : Sprite.TRANS_NONE;
        g.drawRegion(img, 0, 0, iw, ih, trans, x, y, Graphics.TOP | Graphics.LEFT);

        // So trang + che do o goc duoi phai
        if (pages != null) {
            String info = (currentIndex + 1) + "/" + pages.length
                    + (fitAll ? " F" : "") + (rotated ? " R" : "");
            Font sf = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
            g.setFont(sf);
            int tw = sf.stringWidth(info) + 6;
            int th = sf.getHeight() + 2;
            g.setColor(0x000000);
            g.fillRect(sw - tw, sh - th, tw, th);
            g.setColor(0xFFFFFF);
            g.drawString(info, sw - 3, sh - 1, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    protected void sizeChanged(int w, int h) {
        // A new screen size can shrink maxX() and maxY(), so the scroll position is clamped before
        // any rebuild.
        clampScroll();
        // Build lai fit cho kich thuoc man moi
        if (currentImage != null && fitAll) rebuildFitAsync();
        repaint();
    }

    // =========================================================
    // Thao tac phim
    // =========================================================
    protected void keyPressed(int keyCode) { handleKey(keyCode); }

    protected void keyRepeated(int keyCode) {
        // Che do fit: khong lap phim.
        if (fitAll) return;
        // Che do 1:1: giu phim chi lap cho UP/DOWN (cuon).
        int ga = 0;
        try { ga = getGameAction(keyCode); } catch (IllegalArgumentException e) { return; }
        if (ga == Canvas.DOWN || ga == Canvas.UP) handleKey(keyCode);
    }

    private void handleKey(int keyCode) {
        // Phim so, * va # xu ly theo key code truoc khi doi sang game action.
        if (keyCode == Canvas.KEY_NUM0) { toggleFit(); return; }
        if (keyCode == Canvas.KEY_STAR) { toggleRotate(); return; }
        if (keyCode == Canvas.KEY_POUND) { toggleFullscreen(); return; }
        if (keyCode == Canvas.KEY_NUM1) { prevPage(); return; }
        if (keyCode == Canvas.KEY_NUM3) { nextPage(); return; }

        int ga = 0;
        // getGameAction throws for key codes that are not valid; such keys are ignored.
        try { ga = getGameAction(keyCode); } catch (IllegalArgumentException e) { return; }

        if (ga == Canvas.DOWN) scrollAlong(1);
        else if (ga == Canvas.UP) scrollAlong(-1);
        else if (ga == Canvas.RIGHT) nextPage();
        else if (ga == Canvas.LEFT) prevPage();
        else if (ga == Canvas.FIRE) showGoto();
    }

    // =========================================================
    // Goto
    // =========================================================
    private void showGoto() {
        if (pages == null || pages.length == 0) return;
        Main.display.setCurrent(new GotoForm(this));
    }

    private void gotoPage(int n) {
        int idx = n - 1;
        // Choosing the page already shown does nothing, unless its image failed to load.
        if (idx == currentIndex && currentImage != null) return;
        currentIndex = idx;
        startLoad(false);
    }

    /** Form nhap so trang bang TextField so. */
    private static class GotoForm extends Form implements CommandListener {
        TextField tfPage;
        Command cmdGo = new Command("Go", Command.OK, 1);
        Command cmdCancel = new Command("Cancel", Command.BACK, 2);
        private final ReaderCanvas reader;

        GotoForm(ReaderCanvas r) {
            super("Go to page");
            this.reader = r;
            // The NUMERIC field allows up to 5 digits and starts at the current page.
            tfPage = new TextField("Trang (1-" + r.pages.length + ")",
                    String.valueOf(r.currentIndex + 1),
                    5, TextField.NUMERIC);
            append(tfPage);
            addCommand(cmdGo);
            addCommand(cmdCancel);
            setCommandListener(this);
        }

        public void commandAction(Command c, Displayable d) {
            if (c == cmdGo) {
                // The fallback -1 fails the range check below, so text that cannot be parsed gets
                // the same error.
                int n = ComicListScreen.parseIntSafe(tfPage.getString(), -1);
                if (n < 1 || n > reader.pages.length) {
                    Alert a = new Alert("Error", "Nhap so tu 1 den " + reader.pages.length + ".", null, AlertType.ERROR);
                    a.setTimeout(2000);
                    Main.display.setCurrent(a, this);
                    return;
                }
                Main.display.setCurrent(reader);
                reader.gotoPage(n);
            } else if (c == cmdCancel) {
                Main.display.setCurrent(reader);
            }
        }
    }

    // =========================================================
    // Cuon theo chieu doc cua anh (ngang neu da xoay):
    //   dir>0 = tien, dir<0 = lui.
    // Het cuon o cuoi/dau anh -> sang trang sau/truoc.
    // =========================================================
    private void scrollAlong(int dir) {
        if (shown() == null) return;
        if (rotated) {
            // A step of 3/4 screen keeps a quarter overlap; a 240 px wide screen moves 180 px.
            int step = getWidth() * 3 / 4;
            if (dir > 0) {
                // At the edge, the next press turns the page instead of scrolling.
                if (sx >= maxX()) { nextPage(); return; }
                sx += step;
            } else {
                // Scrolling back past the top opens the previous page at its end, so reading
                // continues smoothly.
                if (sx <= 0) { prevPageToEnd(); return; }
                sx -= step;
            }
        } else {
            int step = getHeight() * 3 / 4;
            if (dir > 0) {
                if (sy >= maxY()) { nextPage(); return; }
                sy += step;
            } else {
                if (sy <= 0) { prevPageToEnd(); return; }
                sy -= step;
            }
        }
        clampScroll();
        repaint();
    }

    private void nextPage() {
        if (pages == null || pages.length == 0) return;
        if (currentIndex < pages.length - 1) {
            currentIndex++;
            startLoad(false);
        }
    }

    private void prevPage() {
        if (pages == null || pages.length == 0) return;
        if (currentIndex > 0) {
            currentIndex--;
            startLoad(false);
        }
    }

    /** Lui qua dau anh -> sang trang truoc, vao ngay cuoi trang. */
    private void prevPageToEnd() {
        if (pages == null || pages.length == 0) return;
        if (currentIndex > 0) {
            currentIndex--;
            startLoad(true);
        }
    }

    // =========================================================
    // Toggle
    // =========================================================
    private void toggleFit() {
        fitAll = !fitAll;
        // The mode still flips without an image, so the next page load uses it.
        if (currentImage == null) return;   // chua co anh -> khong build/reset
        if (!fitAll) {
            // Chuyen 1:1: huy build dang chay, bo anh da thu nho va don RAM.
            fitSeq++;
            fitImage = null;
            System.gc();
            resetScroll(false);
            repaint();
        } else {
            rebuildFitAsync();   // build nen
            repaint();
        }
    }

    private void toggleRotate() {
        if (currentImage == null) return;  // chua co anh -> bo qua
        rotated = !rotated;
        resetScroll(false);
        // Fit size depends on orientation, so the scaled bitmap is rebuilt for the new one.
        if (fitAll) rebuildFitAsync();
        repaint();
    }

    private void toggleFullscreen() {
        fullscreen = !fullscreen;
        // Fullscreen changes the canvas size, which changes the fit size and the scroll limits.
        setFullScreenMode(fullscreen);
        clampScroll();
        if (fitAll && currentImage != null) rebuildFitAsync();
        repaint();
    }

    // =========================================================
    public void commandAction(Command c, Displayable d) {
        if (c == cmdBack) {
            // Stops background loads and builds from repainting or publishing after the screen is
            // left.
            loadSeq++; fitSeq++;   // vo hieu cac thread cu truoc khi roi man
            Main.display.setCurrent(new ChapterListScreen(comicId));
        }
        if (c == cmdExit)   Main.midlet.notifyDestroyed();
        if (c == cmdNext)   nextPage();
        if (c == cmdPrev)   prevPage();
        if (c == cmdFit)    toggleFit();
        if (c == cmdRotate) toggleRotate();
        if (c == cmdFull)   toggleFullscreen();
        if (c == cmdGoto)   showGoto();
    }
}
