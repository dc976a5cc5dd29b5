package allaza;

import org.json.JSONObject;

import allaza.utilities.Log;

/**
 * Experiment values from the experiments GCState keeps: JSON objects of groups, each mapping keys
 * to values. The override wins over the stored experiments.
 */
public class GCExperiments {
    private static final Log log = new Log("GCExperiments");

    /**
     * Null when neither the override nor the stored experiments hold the key in the group.
     */
    public static String get(String group, String key) {
        for (String experiments : new String[] { GCState.getExperimentsOverride(), GCState.getExperiments() }) {
            if (experiments == null || experiments.equals("")) {
                continue;
            }
            try {
                JSONObject values = new JSONObject(experiments).optJSONObject(group);
                if (values != null && values.has(key)) {
                    return values.getString(key);
                }
            } catch (Exception e) {
                log.error("unreadable experiments", e);
            }
        }
        return null;
    }
}
