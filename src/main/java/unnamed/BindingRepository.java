/*
 * Caches JSON binding definitions read through a BindingLoader.BindingSource, keyed as the
 * binding's "service" value, a slash and the file name. getBinding checks the cache first and, on
 * a miss, calls loadBindingFile, which parses the file as one object or else an array of objects,
 * then looks the key up again.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BindingRepository {

    private Map<String, JSONObject> repository;

    public BindingRepository() {
        repository = new HashMap<String, JSONObject>();
    }

    private void loadBindingFile(String fname, BindingLoader.BindingSource source) {
        String filecontent = source.load(fname);
        if (filecontent == null) {
            return;
        }
        boolean isObject = false;
        try {
            JSONObject bindings = new JSONObject(filecontent);
            String service = bindings.optString("service");
            // A missing "service" field gives an empty string, so the key becomes "/" plus the
            // file name.
            repository.put(service + "/" + fname, bindings);
            isObject = true;
        } catch (JSONException e) {
            Log.log(5, e.toString());
        }
        // not a single object: try an array of bindings
        if (!isObject) {
            try {
                JSONArray bindingsarray = new JSONArray(filecontent);
                // Elements sharing a service overwrite each other, so the last one wins; a
                // non-object element throws and leaves the earlier elements stored.
                for (int i = 0; i < bindingsarray.length(); i++) {
                    JSONObject bindings = bindingsarray.getJSONObject(i);
                    String service = bindings.optString("service");
                    repository.put(service + "/" + fname, bindings);
                }
            } catch (JSONException e) {
                Log.log("Binding file must be a JSON object or array");
                Log.log(e.toString());
            }
        }
    }

    public final JSONObject getBinding(String service, String interfacename, BindingLoader.BindingSource source) {
        String key = service + "/" + interfacename;
        if (repository.containsKey(key)) {
            return repository.get(key);
        }
        if (interfacename.equals("discovery")) {
            for (String bservice : repository.keySet()) {
                // This is a substring test on the whole key, so any cached key containing
                // "discovery" stops the load and returns null.
                if (bservice.contains("discovery")) {
                    return null;
                }
            }
        }
        loadBindingFile(interfacename, source);
        Log.log("Added to repository bindings for " + interfacename);
        // The lookup still misses when the file names a different service than requested, although
        // its bindings stay cached.
        if (repository.containsKey(key)) {
            return repository.get(key);
        } else {
            return null;
        }
    }
}
