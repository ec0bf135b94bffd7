/*
 * Part of the backend stand-in (see StubServer): small JSON and date helpers.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

final class Json {

    private Json() {
    }

    static Iterable<String> keys(JSONObject o) {
        List<String> names = new ArrayList<>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            names.add(it.next());
        }
        return names;
    }

    /** A shallow copy, so a reply can add or drop keys without touching the store. */
    static JSONObject copy(JSONObject o) {
        JSONObject c = new JSONObject();
        for (String k : keys(o)) {
            put(c, k, o.opt(k));
        }
        return c;
    }

    /** put without the checked exception: the keys here are never null. */
    static JSONObject put(JSONObject o, String key, Object value) {
        try {
            return o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static JSONArray array(List<JSONObject> rows) {
        JSONArray a = new JSONArray();
        for (JSONObject r : rows) {
            a.put(r);
        }
        return a;
    }

    /** A date as the app reads it: yyyy-MM-ddTHH:mm:ss. */
    static String date(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(d);
    }

    static String now() {
        return date(new Date());
    }

    /** Reads the dates the app sends: MM/dd/yyyy, or yyyy-MM-ddTHH:mm[:ss]. Null when blank or bad. */
    static Date parse(String s) {
        if (s == null || s.trim().isEmpty() || s.equals("null")) {
            return null;
        }
        String[] formats = {"MM/dd/yyyy", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd"};
        for (String f : formats) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(f, Locale.US);
                format.setLenient(false);
                return format.parse(s.trim());
            } catch (ParseException ignored) {
                // try the next form
            }
        }
        return null;
    }

    /** A string value where JSON null and absence both read as "". */
    static String str(JSONObject o, String key) {
        return o.isNull(key) ? "" : o.optString(key);
    }

    static JSONObject obj(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            put(o, (String) keysAndValues[i], keysAndValues[i + 1] == null ? JSONObject.NULL : keysAndValues[i + 1]);
        }
        return o;
    }
}
