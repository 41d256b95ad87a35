package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's data and media servers (the photo gallery, the movie list, the mission
 * pdfs, the RSS feed and the mission data), one HTTP server on port 80 that every host name of
 * stubs/hosts reaches. Its lists are made from the small catalogues below; its pictures are plain
 * solid images made on request; its video is stubs/media/ers.mp4.
 */
public class DataServer {
    public static final int PORT = 80;

    public static final String[] PHOTO_CAPTIONS = {
        "ERS-1 in the clean room", "ERS-2 before launch", "Ariane 4 lift-off", "The SAR antenna"
    };
    public static final String[][] MOVIES = {   // title, date, caption, file
        {"ERS-1 launch", "17 July 1991", "Ariane 4 takes ERS-1 to orbit", "ers1_launch"},
        {"ERS-2 in orbit", "21 April 1995", "The second ERS satellite at work", "ers2_orbit"},
    };

    private static HttpServer _server;

    /** Starts the server once in this JVM; where another process already serves the port, uses that one. */
    public static synchronized void ensureStarted() throws IOException {
        if (_server != null)
            return;
        try {
            _server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 16);
        } catch (BindException e) {
            return;
        }
        _server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange, exchange.getRequestURI().getPath());
                } catch (RuntimeException e) {
                    reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                } finally {
                    exchange.close();
                }
            }
        });
        _server.start();
    }

    /** Takes the server down, as when the network can't be had; ensureStarted brings it back. */
    public static synchronized void stop() {
        if (_server != null)
            _server.stop(0);
        _server = null;
    }

    public static void main(String[] args) throws IOException {
        ensureStarted();
        System.out.println("Data server on port " + PORT);
    }

    static void serve(HttpExchange exchange, String path) throws IOException {
        if (path.equals("/gallery/xml/images.xml")) {
            reply(exchange, 200, "application/xml", imagesXml());
        } else if (path.matches("/gallery/images/(large|small|thumb)/\\d+\\.png")) {
            String kind = path.split("/")[3];
            int index = Integer.parseInt(path.replaceAll("\\D", ""));
            int width = kind.equals("large") ? 800 : kind.equals("small") ? 400 : 120;
            reply(exchange, 200, "image/png", solidPng(width, kind.equals("thumb") ? 120 : width * 3 / 4, index));
        } else if (path.equals("/webiphone/ERSApp/xml/movies.xml")) {
            reply(exchange, 200, "application/xml", moviesXml());
        } else if (path.matches("/webiphone/ERSApp/thumbs/\\d+\\.png")) {
            reply(exchange, 200, "image/png", solidPng(120, 120, 10 + Integer.parseInt(path.replaceAll("\\D", ""))));
        } else if (path.matches("/webiphone/ERSApp/video/\\w+\\.mp4")) {
            // Each video name that matches gets the same bytes read from one file on every
            // request, so unlike a real media server the name picks nothing, and a missing file
            // throws an IOException rather than giving a 404.
            reply(exchange, 200, "video/mp4", Files.readAllBytes(Paths.get("stubs/media/ers.mp4")));
        } else if (path.matches("/webiphone/ERSApp/pdf/\\w+\\.pdf")) {
            reply(exchange, 200, "application/pdf", pdf(path.substring(path.lastIndexOf('/') + 1)));
        } else if (path.matches("/webiphone/ERSApp/data/\\w+/Data/.+") && ProductFiles.range(path.split("/")[4]) != null) {
            serveData(exchange, path.split("/")[4], path.substring(path.indexOf("/Data/") + 6));
        } else if (path.equals("/rss/ers.xml")) {
            reply(exchange, 200, "application/rss+xml", rssXml());
        } else {
            reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** TimeRange.txt, Index/yyyyMMdd.idx (404 for a day with no products) and Products/<name>.gz. */
    static void serveData(HttpExchange exchange, String folder, String file) throws IOException {
        byte[] body = null;
        try {
            if (file.equals("TimeRange.txt")) {
                body = ProductFiles.timeRange(folder).getBytes(StandardCharsets.UTF_8);
            } else if (file.matches("Index/\\d{8}\\.idx")) {
                List<String> names = ProductFiles.index(folder, file.substring(6, 14));
                if (!names.isEmpty())
                    body = (String.join("\n", names) + "\n").getBytes(StandardCharsets.UTF_8);
            } else if (file.startsWith("Products/") && file.endsWith(".gz")) {
                body = ProductFiles.product(folder, file.substring(9, file.length() - 3));
            }
        } catch (java.text.ParseException e) {
            body = null;
        }
        if (body == null)
            reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        else
            reply(exchange, 200, file.endsWith(".gz") ? "application/gzip" : "text/plain", body);
    }

    static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static byte[] imagesXml() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gallery>\n");
        String base = "http://ftp.photos.example/gallery/images/";
        for (int i = 0; i < PHOTO_CAPTIONS.length; i++) {
            xml.append("<photo><caption>").append(PHOTO_CAPTIONS[i]).append("</caption>")
               .append("<urlLarge>").append(base).append("large/").append(i).append(".png</urlLarge>")
               .append("<urlSmall>").append(base).append("small/").append(i).append(".png</urlSmall>")
               .append("<urlThumb>").append(base).append("thumb/").append(i).append(".png</urlThumb></photo>\n");
        }
        return xml.append("</gallery>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    static byte[] moviesXml() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<movies>\n");
        String base = "http://media.vendor.example/webiphone/ERSApp/";
        for (int i = 0; i < MOVIES.length; i++) {
            String[] movie = MOVIES[i];
            xml.append("<movie>\n <title>").append(movie[0]).append("</title>\n <date>").append(movie[1])
               .append("</date>\n <caption>").append(movie[2]).append("</caption>\n <videoLink>")
               .append(base).append("video/").append(movie[3]).append(".mov</videoLink>\n <urlThumb>")
               .append(base).append("thumbs/").append(i).append(".png</urlThumb>\n</movie>\n");
        }
        return xml.append("</movies>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    /** One item a photo and a movie, a day apart, newest first; the oldest has no description, which RSS allows. */
    static byte[] rssXml() {
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        rfc822.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>ERS news</title>\n");
        // The item dates are fixed, one a day counting back from this instant, so the feed never
        // changes between requests, unlike a live news feed.
        long day = 24L * 3600 * 1000, newest = 1420070400000L;   // 1 January 2015
        for (int i = 0; i < PHOTO_CAPTIONS.length + MOVIES.length; i++) {
            String title = i < PHOTO_CAPTIONS.length ? PHOTO_CAPTIONS[i] : MOVIES[i - PHOTO_CAPTIONS.length][0];
            xml.append("<item><title> ").append(title).append(" </title>");
            if (i < PHOTO_CAPTIONS.length + MOVIES.length - 1)
                xml.append("<description>About: ").append(title).append("</description>");
            xml.append("<link>http://data-server.example/news/").append(i)
               .append(".html</link><pubDate>").append(rfc822.format(newest - i * day)).append("</pubDate></item>\n");
        }
        return xml.append("</channel></rss>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A picture of one colour, the hue following the index. */
    static byte[] solidPng(int width, int height, int index) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((index * 0.13f) % 1f, 0.6f, 0.8f);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                image.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** A one-page pdf that shows its own name. */
    static byte[] pdf(String name) {
        String text = "BT /F1 18 Tf 72 720 Td (" + name + ") Tj ET";
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
           .append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
