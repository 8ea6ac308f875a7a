/*
 * State of the stand-in backend (see StandInServer): tables of JSON rows, first read from
 * stubs/server/data.json (or the file named by -Dstandin.data), changed by the requests.
 * Row fields carry the names that the app reads.
 */
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Data {

    final JSONObject tables;
    /** Uploaded files by the path they are served under. */
    final Map<String, byte[]> uploads = new HashMap<String, byte[]>();

    Data(JSONObject tables) {
        this.tables = tables;
    }

    static Data load() throws IOException {
        String file = System.getProperty("standin.data", "stubs/server/data.json");
        try {
            return new Data(new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IOException(file + ": " + e.getMessage(), e);
        }
    }

    /** A table's rows; an empty table is made on first use. */
    public JSONArray table(String name) {
        JSONArray rows = tables.optJSONArray(name);
        if (rows == null) {
            rows = new JSONArray();
            put(tables, name, rows);
        }
        return rows;
    }

    /** All rows of a table, in order. */
    public List<JSONObject> rows(String table) {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        JSONArray all = table(table);
        for (int i = 0; i < all.length(); i++) {
            rows.add(all.optJSONObject(i));
        }
        return rows;
    }

    /** The first row whose field equals the value (compared as text), or null. */
    public JSONObject find(String table, String field, Object value) {
        List<JSONObject> rows = where(table, field, value);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Rows whose field equals the value (compared as text), in table order. */
    public List<JSONObject> where(String table, String field, Object value) {
        List<JSONObject> found = new ArrayList<JSONObject>();
        JSONArray rows = table(table);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && row.optString(field).equals(String.valueOf(value))) {
                found.add(row);
            }
        }
        return found;
    }

    /** Adds the row with the next free id in idField; returns it. */
    public JSONObject insert(String table, String idField, JSONObject row) {
        JSONArray rows = table(table);
        int max = 0;
        for (int i = 0; i < rows.length(); i++) {
            max = Math.max(max, rows.optJSONObject(i).optInt(idField));
        }
        put(row, idField, max + 1);
        rows.put(row);
        return row;
    }

    public void remove(String table, JSONObject row) {
        JSONArray rows = table(table);
        for (int i = 0; i < rows.length(); i++) {
            if (rows.opt(i) == row) {
                rows.remove(i);
                return;
            }
        }
    }

    public JSONObject member(int memberId) {
        return find("members", "member_id", memberId);
    }

    /** The member's fields as the app reads them, without the passwords, and rs 1. */
    public static JSONObject memberInfo(JSONObject member) {
        JSONObject info = copy(member);
        info.remove("password");
        info.remove("pay_password");
        put(info, "rs", 1);
        return info;
    }

    /** Whether any text in the state is this path. */
    boolean names(String path) {
        return tables.toString().replace("\\/", "/").contains("\"" + path + "\"");
    }

    public static JSONObject copy(JSONObject row) {
        JSONObject copy = new JSONObject();
        Iterator<String> keys = row.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            put(copy, key, row.opt(key));
        }
        return copy;
    }

    /** An object from name, value pairs. */
    public static JSONObject obj(Object... pairs) {
        JSONObject object = new JSONObject();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            put(object, (String) pairs[i], pairs[i + 1]);
        }
        return object;
    }

    public static JSONObject put(JSONObject object, String name, Object value) {
        try {
            return object.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static JSONArray array(List<JSONObject> rows) {
        JSONArray array = new JSONArray();
        for (JSONObject row : rows) {
            array.put(row);
        }
        return array;
    }

    public static long now() {
        return System.currentTimeMillis() / 1000;
    }

    public static String time(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(seconds * 1000));
    }

    /** Adds the amount (negative: takes it) to a money field of the row, in cents. */
    public static void add(JSONObject row, String field, double amount) {
        put(row, field, cents(row.optDouble(field) + amount));
    }

    /**
     * Takes the amount from the member's cash_member_cash, then from limit_cash; answers the part
     * that came from cash_member_cash, or -1 (and takes nothing) when the two are too low together.
     */
    public static double charge(JSONObject member, double amount) {
        double cash = member.optDouble("cash_member_cash");
        if (amount > cents(cash + member.optDouble("limit_cash"))) {
            return -1;
        }
        double fromCash = Math.min(cash, amount);
        add(member, "cash_member_cash", -fromCash);
        add(member, "limit_cash", -cents(amount - fromCash));
        return fromCash;
    }

    /** Money rounded to cents. */
    public static double cents(double value) {
        return Math.round(value * 100) / 100.0;
    }
}
