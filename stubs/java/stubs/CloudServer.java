package stubs;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the cloud order server, which copies ordered products into the user's Dropbox:
 * TCP on ports 8011 to 8014 (ERS-1 RA, ERS-2 RA, ERS-1 ATSR, ERS-2 ATSR). Requests come with no
 * line end, often back to back; each starts with "<code>:<device uuid>:".
 *   0 register the device: "<dropbox token>  <push token> <esa user> <esa password>"
 *   1 order a product; 2 order one of a collection: "<folder> <i> <n> <product>|"
 *   3 list the device's orders, by date (0) or by type (1): "<date>, <product>, <state>, <id>"
 *     lines, then "endmonitor"
 *   4 order again one in error; 5 delete one
 * An order's state is 1, 2, then 3 (done) as the device follows it; or an error: -1 no ESA
 * account registered, -2 ESA credentials refused, -3 no such product on the data server, -4 no
 * Dropbox account, -5 over the Dropbox quota.
 */
public class CloudServer {
    public static final int[] PORTS = {8011, 8012, 8013, 8014};
    static final String[] FOLDERS = {"ERS1", "ERS2", "ATSR_ERS1", "ATSR_ERS2"};
    static final double[] PRODUCT_MEGABYTES = {8.9, 8.9, 56, 56};
    static final Pattern REQUEST = Pattern.compile("([0-5]):([0-9a-fA-F-]{36}):");

    static class Order {
        int id, state;
        String uuid, product, collection;
        Date date;
    }

    private static boolean _started = false;
    /** For each port: the registrations (uuid: token, push token, user, password) and the orders. */
    private static final List<Map<String, String[]>> _devices = new ArrayList<>();
    private static final List<List<Order>> _orders = new ArrayList<>();
    private static int _next_id = 1;

    public static synchronized void ensureStarted() throws IOException {
        if (_started)
            return;
        for (int i = 0; i < PORTS.length; i++) {
            _devices.add(new HashMap<>());
            _orders.add(new ArrayList<>());
            final int family = i;
            final ServerSocket server = new ServerSocket(PORTS[i], 16, InetAddress.getByName("127.0.0.1"));
            Thread acceptor = new Thread(() -> {
                while (true) {
                    try {
                        Socket socket = server.accept();
                        Thread client = new Thread(() -> serve(family, socket), "cloud-client-" + PORTS[family]);
                        client.setDaemon(true);
                        client.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }, "cloud-" + PORTS[i]);
            acceptor.setDaemon(true);
            acceptor.start();
        }
        _started = true;
    }

    /** Reads requests until the connection closes; a request ends where the next starts or at a pause. */
    static void serve(int family, Socket socket) {
        try (Socket s = socket; Reader in = new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8);
             PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
            s.setSoTimeout(150);
            StringBuilder pending = new StringBuilder();
            char[] buffer = new char[4096];
            while (true) {
                int read;
                try {
                    read = in.read(buffer);
                } catch (SocketTimeoutException pause) {
                    handleAll(family, pending, true, out);
                    continue;
                }
                if (read < 0)
                    break;
                pending.append(buffer, 0, read);
                handleAll(family, pending, false, out);
            }
            handleAll(family, pending, true, out);
        } catch (IOException e) {
            // the device went away
        }
    }

    /** Handles the complete requests of pending: all of them after a pause, else all but the last. */
    static void handleAll(int family, StringBuilder pending, boolean paused, PrintWriter out) {
        Matcher matcher = REQUEST.matcher(pending);
        List<Integer> starts = new ArrayList<>();
        while (matcher.find())
            starts.add(matcher.start());
        int complete = paused ? starts.size() : starts.size() - 1;
        for (int r = 0; r < complete; r++) {
            int end = r + 1 < starts.size() ? starts.get(r + 1) : pending.length();
            matcher.find(starts.get(r));
            String payload = pending.substring(matcher.end(), end).trim().replaceAll("[|:]+$", "");
            handle(family, matcher.group(1).charAt(0), matcher.group(2), payload, out);
        }
        if (complete > 0)
            pending.delete(0, complete < starts.size() ? starts.get(complete) : pending.length());
        else if (paused && starts.isEmpty())
            pending.setLength(0);
    }

    static synchronized void handle(int family, char code, String uuid, String payload, PrintWriter out) {
        Map<String, String[]> devices = _devices.get(family);
        List<Order> orders = _orders.get(family);
        switch (code) {
            case '0': {
                int split = payload.indexOf("  ");
                String token = split < 0 ? payload : payload.substring(0, split);
                String[] rest = split < 0 ? new String[0] : payload.substring(split + 2).split(" ", 3);
                devices.put(uuid, new String[] {token, rest.length > 0 ? rest[0] : "",
                        rest.length > 1 ? rest[1] : "", rest.length > 2 ? rest[2] : ""});
                break;
            }
            case '1':
            case '2': {
                Order order = new Order();
                order.id = _next_id++;
                order.uuid = uuid;
                order.date = new Date();
                String[] words = payload.split(" ");
                order.product = words[words.length - 1];
                order.collection = code == '2' ? words[0] : "";
                order.state = evaluate(family, devices.get(uuid), order.product);
                orders.add(order);
                break;
            }
            case '3': {
                List<Order> mine = new ArrayList<>();
                for (Order order : orders)
                    if (order.uuid.equals(uuid))
                        mine.add(order);
                Comparator<Order> by_date = Comparator.comparing((Order o) -> o.date).thenComparingInt(o -> o.id);
                mine.sort(payload.trim().equals("1") ? Comparator.comparing((Order o) -> o.product).thenComparing(by_date) : by_date);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                for (Order order : mine) {
                    out.print(format.format(order.date) + ", " + order.product + ", " + order.state + ", " + order.id + "\n");
                    if (order.state == 1 || order.state == 2)
                        order.state++;
                }
                out.print("endmonitor\n");
                out.flush();
                break;
            }
            case '4':
                for (Order order : orders)
                    if (order.uuid.equals(uuid) && String.valueOf(order.id).equals(payload) && order.state < 0)
                        order.state = evaluate(family, devices.get(uuid), order.product);
                break;
            case '5':
                orders.removeIf(order -> order.uuid.equals(uuid) && String.valueOf(order.id).equals(payload));
                break;
            default:
                break;
        }
    }

    /** The state of a new order: 1 when it can proceed, else the error. */
    static int evaluate(int family, String[] device, String product) {
        if (device == null || device[2].isEmpty())
            return -1;
        if (!EsaFtpServer.accepts(device[2], device[3]))
            return -2;
        if (!ProductFiles.exists(FOLDERS[family], product) && !ProductFiles.exists(FOLDERS[family], product + "_iOS"))
            return -3;
        if (!DropboxServer.knows(device[0]))
            return -4;
        if (!DropboxServer.store(device[0], PRODUCT_MEGABYTES[family]))
            return -5;
        return 1;
    }
}
