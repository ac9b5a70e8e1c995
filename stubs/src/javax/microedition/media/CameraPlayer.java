/*
 * Device stand-in: the phone's camera, the player Manager.createPlayer("capture://image") (or
 * "capture://video") gives. Its VideoControl shows nothing on the canvas and takes snapshots: a
 * picture drawn here (a sky, a sun at the time's angle and a ground), of the size and encoding
 * asked for ("encoding=png&width=160&height=120"; png or jpeg, default 640 x 480 png), so the
 * snapshot size chosen in the settings is the size of the photo sent.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

class CameraPlayer extends StandInPlayer implements VideoControl {
    static final int WIDTH = 640, HEIGHT = 480;
    private int x, y, width = WIDTH, height = HEIGHT;
    private boolean visible;

    CameraPlayer(String locator) {
        super("video/raw", TIME_UNKNOWN);
    }

    public Control getControl(String name) {
        return name.endsWith("VideoControl") || name.endsWith("GUIControl") ? this : null;
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public Object initDisplayMode(int mode, Object arg) {
        return null;
    }

    public void setDisplayLocation(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setDisplaySize(int width, int height) throws MediaException {
        this.width = width;
        this.height = height;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getSourceWidth() {
        return WIDTH;
    }

    public int getSourceHeight() {
        return HEIGHT;
    }

    public int getDisplayWidth() {
        return width;
    }

    public int getDisplayHeight() {
        return height;
    }

    public byte[] getSnapshot(String imageType) throws MediaException {
        if (getState() == CLOSED) {
            throw new IllegalStateException("closed");
        }
        String encoding = value(imageType, "encoding", "png");
        if (encoding.startsWith("image/")) {
            encoding = encoding.substring(6);
        }
        if (encoding.equals("jpg")) {
            encoding = "jpeg";
        }
        int w = Integer.parseInt(value(imageType, "width", "" + WIDTH));
        int h = Integer.parseInt(value(imageType, "height", "" + HEIGHT));
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x87CEEB));
        g.fillRect(0, 0, w, h * 2 / 3);
        g.setColor(new Color(0x228B22));
        g.fillRect(0, h * 2 / 3, w, h - h * 2 / 3);
        double angle = (System.currentTimeMillis() / 1000 % 60) * Math.PI / 60;
        g.setColor(Color.YELLOW);
        int r = Math.max(2, h / 8);
        g.fillOval((int) (w / 2 - Math.cos(angle) * w / 3) - r, (int) (h / 2 - Math.sin(angle) * h / 3) - r, 2 * r, 2 * r);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (!ImageIO.write(image, encoding, out)) {
                throw new MediaException("unsupported encoding " + encoding);
            }
        } catch (IOException e) {
            throw new MediaException(e.getMessage());
        }
        return out.toByteArray();
    }

    /** The value of key in "key=value&key=value", or the default. */
    static String value(String params, String key, String otherwise) {
        if (params != null) {
            String[] pairs = params.split("&");
            for (int i = 0; i < pairs.length; i++) {
                if (pairs[i].startsWith(key + "=")) {
                    return pairs[i].substring(key.length() + 1);
                }
            }
        }
        return otherwise;
    }
}
