package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/**
 * The mission data of the data server stand-in: each folder's time range, its products of a day
 * (one every 100 minutes, an orbit), and the product files, made from the product's name in the
 * format that the native engine stand-in parses (stubs/native/ersapp.c). Values are computed from
 * the place and time, with some fill values; nothing is stored.
 */
public class ProductFiles {

    /** folder: [first day, last day] of the mission's products (UTC). */
    static final String[][] RANGES = {
        {"ERS1", "19910803", "19960602"},
        {"ERS2", "19950514", "20030622"},
        {"ATSR_ERS1", "19910801", "19960601"},
        {"ATSR_ERS2", "19950601", "20030620"},
    };
    static final int PRODUCT_SECONDS = 6000;
    static final int ATSR_STEP_SECONDS = 10;
    static final double INCLINATION = Math.toRadians(98.52), PERIOD_SECONDS = 6027.9;

    /** The ATSR variables, one a folder: folder suffix, name, unit, description. */
    static final String[][] ATSR_VARIABLES = {
        {"_LST_SST", "LST", "\u00b0C", "Land surface temperature"},
        {"_SST", "SST", "\u00b0C", "Sea surface temperature"},
        {"", "BT 11um", "\u00b0C", "Brightness temperature at 11 micrometres"},
    };

    static boolean optical(String folder) {
        return folder.startsWith("ATSR");
    }

    /** The mission (ERS1, ERS2, ATSR_ERS1 or ATSR_ERS2) of a folder, or null. */
    static String[] range(String folder) {
        for (String[] range : RANGES)
            if (folder.equals(range[0]) || folder.startsWith(range[0] + "_"))
                return range;
        return null;
    }

    static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    static String stampPattern(String folder) {
        return optical(folder) ? "yyyyMMdd_HHmmss" : "yyyyMMdd'T'HHmmss";
    }

    /** One line: the first and last stamps at columns 0-14 and 19-33. */
    static String timeRange(String folder) {
        String[] range = range(folder);
        String suffix = optical(folder) ? "_000000" : "T000000";
        String last = optical(folder) ? "_235959" : "T235959";
        return range[1] + suffix + " -> " + range[2] + last + "\n";
    }

    /** The day's products, or none outside the mission's range. */
    static List<String> index(String folder, String day) throws ParseException {
        List<String> names = new ArrayList<>();
        String[] range = range(folder);
        if (range == null || day.compareTo(range[1]) < 0 || day.compareTo(range[2]) > 0)
            return names;
        long midnight = utc("yyyyMMdd").parse(day).getTime();
        SimpleDateFormat stamp = utc(stampPattern(folder));
        String satellite = folder.contains("ERS2") ? "E2" : "E1";
        for (int k = 0; k * PRODUCT_SECONDS < 86400; k++) {
            long start = midnight + k * PRODUCT_SECONDS * 1000L;
            long end = Math.min(start + (PRODUCT_SECONDS - 1) * 1000L, midnight + 86399000L);
            String stamps = stamp.format(new Date(start)) + "_" + stamp.format(new Date(end));
            if (optical(folder))
                names.add("ATS_NR__2P_" + satellite + "_" + stamps);
            else
                names.add(satellite + "_RA_GDR_" + stamps + (k % 2 == 1 ? "_iOS" : ""));
        }
        return names;
    }

    /** Whether the folder's index lists the product, by its name or (ATSR) by the name the views show: "<name to the day>.E1". */
    static boolean exists(String folder, String name) {
        Matcher matcher = Pattern.compile("_(\\d{8})([T_]\\d{6}_|\\.E[12]$)").matcher(name);
        try {
            if (!matcher.find())
                return false;
            for (String product : index(folder, matcher.group(1)))
                if (product.equals(name) || (name.matches(".*\\.E[12]") && product.startsWith(name.substring(0, name.length() - 3) + "_")))
                    return true;
            return false;
        } catch (ParseException e) {
            return false;
        }
    }

    /** The product file, gzipped, or null when the folder has no such product. */
    static byte[] product(String folder, String name) throws IOException, ParseException {
        String base = name.endsWith("_iOS") ? name.substring(0, name.length() - 4) : name;
        if (!exists(folder, name))
            return null;
        String[] stamps = base.substring(base.length() - 31).split("_(?=\\d{8})");
        SimpleDateFormat stamp = utc(stampPattern(folder));
        long start = stamp.parse(stamps[0]).getTime() / 1000, end = stamp.parse(stamps[1]).getTime() / 1000;
        int day_start = (int) (start % 86400);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) {
            if (optical(folder))
                writeOptical(out, folder, start, end, day_start);
            else
                writeAltimeter(out, start, end, day_start);
        }
        return bytes.toByteArray();
    }

    static void writeVariable(DataOutputStream out, char type, float scale, int fill, int min, int max,
                              String name, String unit, String description) throws IOException {
        out.writeByte(type);
        out.writeFloat(scale);
        out.writeInt(fill);
        out.writeInt(min);
        out.writeInt(max);
        out.writeUTF(name);
        out.writeUTF(unit);
        out.writeUTF(description);
    }

    /** The sub-satellite point at a time (seconds since 1970): latitude, longitude. */
    static double[] groundTrack(long seconds) {
        double u = 2 * Math.PI * ((seconds % PERIOD_SECONDS) / PERIOD_SECONDS);
        double earth = 2 * Math.PI * ((seconds % 86164) / 86164.0);
        double latitude = Math.toDegrees(Math.asin(Math.sin(INCLINATION) * Math.sin(u)));
        double longitude = Math.toDegrees(Math.atan2(Math.cos(INCLINATION) * Math.sin(u), Math.cos(u)) - earth);
        return new double[] {latitude, ((longitude % 360) + 540) % 360 - 180};
    }

    /** A minute in every 17 has no valid measurement. */
    static boolean gap(long seconds) {
        return (seconds / 60) % 17 == 0;
    }

    /**
     * RA: one record a second; wave height and wind speed (16-bit) and sea surface height (32-bit). Each variable's
     * valid range runs up to its fill value, so the views' clamp to the thresholds leaves a fill value as it is.
     */
    static void writeAltimeter(DataOutputStream out, long start, long end, int day_start) throws IOException {
        out.writeShort(3);
        writeVariable(out, 's', 0.01f, 32767, 0, 32767, "Significant wave height", "m", "Height of the highest third of the waves");
        writeVariable(out, 'i', 0.001f, Integer.MAX_VALUE, -100000, Integer.MAX_VALUE, "Sea surface height", "m", "Height of the sea above the reference ellipsoid");
        writeVariable(out, 's', 0.01f, 32767, 0, 32767, "Wind speed", "m/s", "Wind speed at 10 m above the sea");
        out.writeInt((int) (end - start + 1));
        for (long t = start; t <= end; t++) {
            double[] place = groundTrack(t);
            double phase = Math.toRadians(place[0] * 3 + place[1]);
            out.writeInt(day_start + (int) (t - start));
            out.writeFloat((float) place[0]);
            out.writeFloat((float) place[1]);
            boolean gap = gap(t);
            out.writeShort(gap ? 32767 : (int) Math.round(300 + 250 * Math.sin(phase) + 900 * Math.max(0, Math.sin(phase * 2))));
            out.writeInt(gap ? Integer.MAX_VALUE : (int) Math.round(60000 * Math.cos(Math.toRadians(place[0] * 2)) - 20000));
            out.writeShort(gap ? 32767 : (int) Math.round(800 + 600 * Math.cos(phase)));
        }
    }

    /** ATSR: a swath of five points across the track every ten seconds; only the folder's variable has values. Valid up to the fill value, as RA. */
    static void writeOptical(DataOutputStream out, String folder, long start, long end, int day_start) throws IOException {
        int measured = folder.endsWith(ATSR_VARIABLES[0][0]) ? 0 : folder.endsWith(ATSR_VARIABLES[1][0]) ? 1 : 2;
        out.writeShort(ATSR_VARIABLES.length);
        for (String[] variable : ATSR_VARIABLES)
            writeVariable(out, 's', 0.01f, 32767, 20000, 32767, variable[1], variable[2], variable[3]);
        out.writeInt((int) ((end - start) / ATSR_STEP_SECONDS + 1) * 5);
        for (long t = start; t <= end; t += ATSR_STEP_SECONDS) {
            double[] place = groundTrack(t);
            for (int across = -2; across <= 2; across++) {
                double latitude = place[0], longitude = ((place[1] + across * 1.2) + 540) % 360 - 180;
                out.writeInt(day_start + (int) (t - start));
                out.writeFloat((float) latitude);
                out.writeFloat((float) longitude);
                int kelvin = (int) Math.round(30000 - 40 * Math.abs(latitude) + 150 * Math.sin(Math.toRadians(longitude * 4)));
                for (int v = 0; v < ATSR_VARIABLES.length; v++)
                    out.writeShort(v == measured && !gap(t) ? kelvin - 300 * v : 32767);
            }
        }
    }
}
