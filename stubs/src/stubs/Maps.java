/*
 * Stand-in for the proprietary map service (HTTP, on services.chat.example), which MapScreen asks
 * for the picture of a shared location. Wire format (the builder is MapScreen's constructor):
 *   GET /map/?lt=LAT&lg=LNG&a=ACCURACY_M&w=W&h=H&z=ZOOM   (zoom 1..17, accuracy may be empty)
 *   -> image/png of W x H: the Web-Mercator view at that zoom centred on the location, with the
 *      graticule (lines of latitude and longitude at a spacing that suits the zoom, labelled), the
 *      accuracy circle to scale, a marker at the location, and the zoom and coordinates as text.
 *   A missing or unreadable latitude/longitude gives 400.
 * There is no map data here: the picture is drawn from the coordinates alone.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public class Maps implements HttpHandler {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    public void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> q = Accounts.parse(exchange.getRequestURI().getRawQuery());
            double lat;
            double lng;
            try {
                lat = Double.parseDouble(q.get("lt"));
                lng = Double.parseDouble(q.get("lg"));
            } catch (RuntimeException e) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            double accuracy = 0;
            try {
                accuracy = Double.parseDouble(q.get("a"));
            } catch (RuntimeException e) {
            }
            int zoom = Math.max(1, Math.min(17, Accounts.number(q.get("z"), 10)));
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(draw(lat, lng, accuracy, Accounts.number(q.get("w"), 176), Accounts.number(q.get("h"), 150), zoom),
                    "png", png);
            Accounts.reply(exchange, "image/png", png.toByteArray());
        } finally {
            exchange.close();
        }
    }

    /** World pixel x of a longitude at a zoom (256-pixel tiles). */
    static double x(double lng, int zoom) {
        return (lng + 180) / 360 * 256 * Math.pow(2, zoom);
    }

    /** World pixel y of a latitude at a zoom. */
    static double y(double lat, int zoom) {
        double s = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, lat))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * 256 * Math.pow(2, zoom);
    }

    static BufferedImage draw(double lat, double lng, double accuracy, int w, int h, int zoom) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0xF2EFE9));
        g.fillRect(0, 0, w, h);
        double cx = x(lng, zoom);
        double cy = y(lat, zoom);
        // graticule: about four lines across the width, at 1, 2 or 5 times a power of ten degrees
        double span = w / (256 * Math.pow(2, zoom)) * 360;
        double step = Math.pow(10, Math.floor(Math.log10(span / 4)));
        step = span / 4 >= 5 * step ? 5 * step : span / 4 >= 2 * step ? 2 * step : step;
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 9));
        g.setStroke(new BasicStroke(1));
        double west = lng - span / 2;
        for (double l = Math.ceil(west / step) * step; l <= lng + span / 2; l += step) {
            int px = (int) Math.round(x(l, zoom) - cx + w / 2.0);
            g.setColor(new Color(0xB8C7D9));
            g.drawLine(px, 0, px, h);
            g.setColor(new Color(0x5A6B80));
            g.drawString(format(l, step), px + 2, h - 3);
        }
        double north = lat + (h / 2.0) / (w / span) + step;
        for (double l = Math.floor(north / step) * step; l > -85 && y(l, zoom) - cy + h / 2.0 < h; l -= step) {
            int py = (int) Math.round(y(l, zoom) - cy + h / 2.0);
            if (py < 0) {
                continue;
            }
            g.setColor(new Color(0xB8C7D9));
            g.drawLine(0, py, w, py);
            g.setColor(new Color(0x5A6B80));
            g.drawString(format(l, step), 2, py - 2);
        }
        // accuracy circle to scale: metres per pixel at this latitude and zoom
        double metresPerPixel = 156543.03392 * Math.cos(Math.toRadians(lat)) / Math.pow(2, zoom);
        int r = (int) Math.round(accuracy / metresPerPixel);
        if (r > 0) {
            g.setColor(new Color(0x403070FF, true));
            g.fillOval(w / 2 - r, h / 2 - r, 2 * r, 2 * r);
            g.setColor(new Color(0x3070FF));
            g.drawOval(w / 2 - r, h / 2 - r, 2 * r, 2 * r);
        }
        g.setColor(new Color(0xD02020));
        g.fillOval(w / 2 - 4, h / 2 - 4, 8, 8);
        g.setColor(Color.BLACK);
        g.drawOval(w / 2 - 4, h / 2 - 4, 8, 8);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 10));
        g.drawString(String.format(Locale.ROOT, "z%d  %.5f, %.5f", zoom, lat, lng), 2, 11);
        g.dispose();
        return image;
    }

    private static String format(double degrees, double step) {
        int decimals = Math.max(0, (int) Math.ceil(-Math.log10(step)));
        return String.format(Locale.ROOT, "%." + decimals + "f", degrees);
    }
}
