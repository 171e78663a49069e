import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the maker's cross-promotion catalogue (an ad service, not rebuilt): a plain list.
 * Data ("moregames"): UTF-8 text, one game per line "image name", e.g. "mg0 T-game-0"; the first
 * word is asked of loadImage (null = no image), the rest is shown. No data or no line = inactive.
 * handleKey gets raw key codes: up/down (-1/-2, '2'/'8') move the selection; the right soft key
 * (-7) stops the screen (back to the menu); fire (-5, '5') calls onClose(), as the catalogue does
 * when it leaves the game for the chosen entry.
 */
public abstract class MoreGamesMenu {
    public Object[] images; // set by the game; the list does not use it
    public boolean running = true;
    private final int width, height;
    private final Vector names = new Vector(), icons = new Vector();
    private int selected, ticks;
    private boolean painted;

    public MoreGamesMenu(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public abstract Image loadImage(String name);

    public abstract void onClose();

    public void load(byte[] data) {
        String text = "";
        try {
            text = data == null ? "" : new String(data, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
        }
        for (int start = 0, end; start < text.length(); start = end + 1) {
            end = text.indexOf('\n', start);
            if (end < 0)
                end = text.length();
            String line = text.substring(start, end).trim() + " ";
            int space = line.indexOf(' ');
            if (space > 0) {
                icons.addElement(loadImage(line.substring(0, space)));
                names.addElement(line.substring(space).trim());
            }
        }
    }

    public boolean isActive() {
        return names.size() > 0;
    }

    public boolean isReady() {
        return isActive();
    }

    /** Screen 8 calls update() on entry, then update() and paint() each frame: two updates with no
     *  paint between mean the screen was entered again, so it runs again. */
    public void update() {
        if (!painted)
            running = true;
        painted = false;
        ticks++;
    }

    public void paint(Graphics g) {
        painted = true;
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        for (int i = 0, y = 4; i < names.size(); i++, y += Font.getDefaultFont().getHeight() + 4) {
            Image icon = (Image) icons.elementAt(i);
            if (icon != null)
                g.drawImage(icon, 12, y, Graphics.TOP | Graphics.LEFT);
            g.setColor(i == selected ? 0xffff00 : 0xffffff);
            g.drawString((String) names.elementAt(i), icon == null ? 12 : 14 + icon.getWidth(), y, Graphics.TOP | Graphics.LEFT);
            if (i == selected && (ticks & 8) == 0)
                g.drawString(">", 2, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public int handleKey(int key) {
        if (key == -1 || key == '2')
            selected = (selected + names.size() - 1) % names.size();
        else if (key == -2 || key == '8')
            selected = (selected + 1) % names.size();
        else if (key == -7 || key == -5 || key == '5') {
            if (key != -7)
                onClose();
            running = false;
            return 1;
        }
        return 0;
    }
}
