/*
 * Part of the backend stand-in (see StubServer): the in-memory store, one table of JSON records
 * per name, filled from seed.json. Each table's id field is named in the seed's "keys".
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

public class Store {

    private final Map<String, TreeMap<Integer, JSONObject>> tables = new HashMap<>();
    private final Map<String, String> keys = new HashMap<>();
    private final Map<String, Integer> nextIds = new HashMap<>();

    /** The seed: seed.json, then each area's seed-*.json; a row whose id is already there adds its keys to that row. */
    static final String[] SEEDS = {"seed.json", "seed-carriers.json", "seed-drivers.json", "seed-runads.json", "seed-runs.json", "seed-timecards.json"};

    public synchronized void load() {
        tables.clear();
        keys.clear();
        nextIds.clear();
        List<JSONObject> seeds = new ArrayList<>();
        for (String name : SEEDS) {
            try (InputStream in = Store.class.getResourceAsStream("/stubserver/" + name)) {
                if (in != null) {
                    seeds.add(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                }
            } catch (Exception e) {
                throw new IllegalStateException(name + " can't be read", e);
            }
        }
        try {
            for (JSONObject seed : seeds) {
                JSONObject keyNames = seed.getJSONObject("keys");
                for (String table : Json.keys(keyNames)) {
                    keys.put(table, keyNames.getString(table));
                    tables.putIfAbsent(table, new TreeMap<>());
                    nextIds.putIfAbsent(table, 1);
                }
            }
            for (JSONObject seed : seeds) {
                for (String table : Json.keys(seed)) {
                    JSONArray rows = seed.optJSONArray(table);
                    for (int i = 0; !table.equals("keys") && rows != null && i < rows.length(); i++) {
                        JSONObject row = rows.getJSONObject(i);
                        JSONObject there = find(table, row.optInt(keys.get(table), 0));
                        if (there == null) {
                            insert(table, row);
                        } else {
                            update(table, row.getInt(keys.get(table)), row);
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("the seed can't be read", e);
        }
    }

    private TreeMap<Integer, JSONObject> table(String name) {
        TreeMap<Integer, JSONObject> t = tables.get(name);
        if (t == null) {
            throw new IllegalArgumentException("no table " + name + " in seed.json keys");
        }
        return t;
    }

    public String key(String table) {
        return keys.get(table);
    }

    /** Stores a record; one without its id field gets the next id. Returns the stored record. */
    public synchronized JSONObject insert(String table, JSONObject record) {
        TreeMap<Integer, JSONObject> t = table(table);
        String key = keys.get(table);
        int id = record.optInt(key, 0);
        if (id == 0) {
            id = nextIds.get(table);
            Json.put(record, key, id);
        }
        nextIds.put(table, Math.max(nextIds.get(table), id + 1));
        t.put(id, record);
        return record;
    }

    public synchronized JSONObject find(String table, int id) {
        return table(table).get(id);
    }

    /** The record, or a 404 error the app sees as {"Message"}. */
    public JSONObject get(String table, int id) {
        JSONObject r = find(table, id);
        if (r == null) {
            throw new StubServer.ApiError(404, "No " + table + " record " + id + ".");
        }
        return r;
    }

    public synchronized List<JSONObject> all(String table) {
        return new ArrayList<>(table(table).values());
    }

    public synchronized List<JSONObject> where(String table, Predicate<JSONObject> test) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : table(table).values()) {
            if (test.test(r)) {
                out.add(r);
            }
        }
        return out;
    }

    public JSONObject first(String table, Predicate<JSONObject> test) {
        List<JSONObject> found = where(table, test);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Changes only the keys sent; the id stays. */
    public synchronized JSONObject update(String table, int id, JSONObject changes) {
        JSONObject r = get(table, id);
        for (String k : Json.keys(changes)) {
            if (!k.equals(keys.get(table))) {
                Json.put(r, k, changes.opt(k));
            }
        }
        return r;
    }

    public synchronized boolean delete(String table, int id) {
        return table(table).remove(id) != null;
    }

    /** A whole table as a JSON array, as the lookup lists go out. */
    public JSONArray list(String table) {
        return new JSONArray(all(table));
    }
}
