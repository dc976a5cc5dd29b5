/*
 * Keeps string preferences shared across installed apps that expose a content provider whose
 * authority ends in ".rockstarprovider", with an in-memory cache per key. Reads run on the
 * caller's thread: the app's own provider is asked first, then each other discovered provider
 * until one returns a value. The value found is cached and queued to be written back to every
 * discovered provider. Writes only queue a PendingWrite per authority under _writeLock; a daemon
 * thread started in the constructor waits on that lock and performs the inserts. The authority
 * list is scanned once and kept until clearContentProviders resets it along with the cache.
 */
package allaza.preferences;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import allaza.utilities.Log;

public class GCSharedPreferences  {

    private static final Log log = new Log("SharedPreferences", false, true, true);
    private Context context;
    /**
     * Cached authority list from the package scan; null or empty makes the next lookup scan again.
     */
    ArrayList<String> gcproviders;
    private ContentResolver resolver;
    /**
     * The app's own authority, its package name plus the provider suffix; getValueForKey reads it
     * first and skips it in the loop over the other authorities.
     */
    private final String myauthority;


    /**
     * One queued insert; two entries with equal key and authority count as duplicates for the
     * writer thread.
     */
    private static class PendingWrite {
        public String authority;
        public String key;
        public String value;

        public PendingWrite(String auth, String key , String value){
            this.authority = auth;
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Guards _writeSets and is the monitor the writer thread waits on; setValueForAuth notifies it
     * after each add.
     */
    private final Object _writeLock = new Object();
    private ArrayList<PendingWrite> _writeSets = new ArrayList<>();
    /**
     * Checked first by getValueForKey, so a cached key never reaches any provider again until
     * clearContentProviders empties the cache.
     */
    HashMap<String,String> _keyValueCache = new HashMap<>();

    public GCSharedPreferences(Context cx) {
        context = cx;
        resolver = context.getContentResolver();
        myauthority = context.getPackageName() + ".rockstarprovider";

        // Runs for the life of the process; an interrupt is only printed and the wait resumes.
        Thread writer = new Thread( () -> {
            while (true) {
                PendingWrite ws;
                synchronized (_writeLock) {
                    // Rechecks after each wake so remove(0) below always has an entry.
                    while (_writeSets.size() == 0) {

                        try {
                            _writeLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }

                    // Remove the duplicates.
                    for (int i = _writeSets.size() - 1; i >= 0 && i < _writeSets.size(); i++) {
                        PendingWrite p = _writeSets.get(i);

                        for (int j = 0; j < i; j++) {
                            if (_writeSets.get(j).key.equals(p.key) && _writeSets.get(j).authority.equals(p.authority)) {
                                log.debug("Removing duplicate key: " + p.key + " for auth: " + p.authority);
                                _writeSets.remove(j);
                                i--;
                                j--;

                            }
                        }
                    }

                    // The insert below runs outside the lock, so callers queuing new writes are
                    // not held during the provider call.
                    ws = _writeSets.remove(0);

                }

                Uri uri = createUriForAuthority(ws.authority);

                ContentProviderClient client = null;

                try {
                    ContentValues val = new ContentValues();
                    val.put("key", ws.key);
                    val.put("value", ws.value);

                    // The resolver returns null when no provider matches the URI; the insert then
                    // throws, the catch logs it and finally skips close.
                    client =  resolver.acquireUnstableContentProviderClient(uri);
                    client.insert(uri, val);

                } catch (Exception e) {
                    // A failed insert is logged and dropped, never requeued.
                    log.error("Failed to set [" + ws.key + "]=[" + ws.value + "] on " + ws.authority, e);
                } finally {
                    if (client != null) {
                        client.close();
                    }
                }
            }
        });

        // As a daemon the thread does not keep the VM alive on its own.
        writer.setDaemon(true);
        writer.start();


    }

    private Uri createUriForAuthority(String authority) {
        return Uri.parse("content://" + authority + "/" +  "preferences");
    }

    /**
     * Appends timing text to buff only when a scan actually runs, e.g. "LIST:35ms ".
     */
    private ArrayList<String> getGameClubContentProviderAuthorities(StringBuffer buff)
    {
        if (gcproviders == null || gcproviders.size() == 0) {
            long t0 = System.currentTimeMillis();
            ArrayList<String> providers = new ArrayList<>();
            try {
                PackageManager pm = context.getPackageManager();

                // GET_PROVIDERS is what fills PackageInfo.providers; without it the loop finds
                // nothing.
                List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_PROVIDERS);

                for (PackageInfo p: packages) {

                    if (p.providers != null) {
                        for (ProviderInfo pi : p.providers) {

                            // The suffix test also matches this app's own provider, so the list
                            // includes myauthority.
                            if (pi != null && pi.authority != null && pi.authority.endsWith(".rockstarprovider")) {
                                providers.add(pi.authority);
                            }

                        }
                    }
                }


            }
            catch (Exception ex) {
                log.error("Unable to get Rockstar mobile providers", ex);
            }

            // Assigned even after an exception, so whatever was collected before the failure is
            // kept.
            gcproviders = providers;

            buff.append("LIST:");
            buff.append(System.currentTimeMillis() - t0);
            buff.append("ms ");
        }

        return gcproviders;
    }

    /**
     * Queries with selection "key" and the key as argument, then scans the rows and returns the
     * value of the first row whose key column equals the key, else null. Cursor and client are
     * closed and the timing appended in finally, so this happens on return and on throw alike.
     */
    private String getValueForAuth(String authName, String key, StringBuffer buff) throws android.os.RemoteException {
        long t0 = System.currentTimeMillis();

        Uri providerUri = createUriForAuthority(authName);
        android.content.ContentProviderClient client = null;
        Cursor cursor = null;
        try {
            client =  resolver.acquireUnstableContentProviderClient(providerUri);
            cursor = client.query(providerUri, new String[]{"key", "value"}, "key", new String[]{key}, null);

            if (cursor != null) {

                while (cursor.moveToNext() == true) {
                    String k = cursor.getString(0);
                    String val = cursor.getString(1);
                    log.info("read cursor " + k + "=" + val);
                    if (k.equals(key)) {

                        return val;
                    }
                }
            }

        } finally {
            if (cursor !=null) {
                cursor.close();
            }

            if (client != null) {
                client.close();
            }

            buff.append("GET ");
            buff.append(authName);
            buff.append(":");
            buff.append(System.currentTimeMillis() - t0);
            buff.append("ms ");
        }

        return null;

    }

    /**
     * Only queues; the insert happens later on the writer thread, which notify wakes.
     */
    private void setValueForAuth(String authName, String key, String value) {
        synchronized (_writeLock) {
            _writeSets.add(new PendingWrite(authName, key, value));
            _writeLock.notify();
        }
    }

    /**
     * The next lookup rescans packages and asks the providers again for every key.
     */
    public void clearContentProviders() {
        _keyValueCache.clear();
        gcproviders = null;
    }


    /**
     * Example: cache miss, own provider returns "A", the first other provider returns null and the
     * second returns "B": the result is "B", which is cached and queued to every provider,
     * including the own one. If no provider has the key, the caller's non-null default is cached
     * and written out the same way.
     */
    public String getValueForKey(String key, String defaultValue) {
        String result = _keyValueCache.get(key);

        if (result != null) {
            return result;
        }

        long t0 = System.currentTimeMillis();
        StringBuffer buff = new StringBuffer();
        int passes = 0;
        int fails = 0;

        try {
            try {
                result = getValueForAuth(myauthority, key, buff);
                if (result != null) {
                    // If we've got a local value then we use that.
                    // All other values will be overwritten when we go to the other authories
                    // but we provide this interface and continue on just in case the other calls throw
                    defaultValue = result;

                }
                // Counts a provider that answered without throwing, whether or not it had the key.
                ++passes;
            } catch (Exception e) {
                // a failing own provider still leaves the other games' providers to ask
                log.error("err" + e.toString());
                ++fails;
            }

            // The scan catches its own failures; the outer catch covers anything else thrown while
            // iterating.
            for (String s: getGameClubContentProviderAuthorities(buff)) {

                if (s.equals(myauthority))
                    continue;

                try {
                    log.debug("Trying to get shared preference (" + s + ") " + key );

                    result = getValueForAuth(s, key, buff);

                    ++passes;
                    if (result != null) {
                        defaultValue = result;
                        break;
                    }


                } catch (Exception e) {
                    log.error("err" + e.toString());
                    ++fails;
                }
            }
        }
        catch (Exception e ) {
            log.error("err" + e.toString());
                ++fails;
        }

        if (passes == 0) {
            log.error("All content providers (" + fails + ") failed to provide shared preference " + key);
        }

        long elapsed = System.currentTimeMillis() - t0;
        // buff then holds the per-step timings, e.g. "GET a.b.rockstarprovider:12ms LIST:35ms ".
        if (elapsed > 500) {
            log.error("Excessive time (" + elapsed + "ms) used to look up shared property with key [" + key + "] " + buff.toString());
        }

        // A null result with a null default writes nothing and caches nothing.
        if (defaultValue != null && !defaultValue.equals(_keyValueCache.get(key))) {
            _keyValueCache.put(key, defaultValue);

            // We get the value from the cache now, then write it to any providers in the background
            setValueForKey(key, defaultValue);
        }

        return defaultValue;
    }

    /**
     * Queues one write per discovered authority; the cache is updated only when at least one
     * authority exists, otherwise the error is logged with zero fails.
     */
    public void setValueForKey(String key, String value) {
        int passes = 0;
        int fails = 0;

        for (String s : getGameClubContentProviderAuthorities(new StringBuffer())) {
            try {
                log.debug("Trying to insert new shared preference (" + s + ") " + key + "=" + value );

                setValueForAuth(s, key, value);
                ++passes;
            } catch (Exception e) {

                ++fails;
            }
        }

        if (passes == 0) {
            log.error("All content providers (" + fails + ") failed to insert new shared preference " + key + "=" + value);
        }
        else {
            _keyValueCache.put(key, value);
        }
    }


}
