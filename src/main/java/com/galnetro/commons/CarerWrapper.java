/*
 * Keeps carer state (carer mode on or off, the selected carer id, a remembered carer id and a
 * timestamp) in the static fields of the nested _CarerInfos. Each method that reads or changes
 * that state first reloads it from JSON files, then writes all of it back to local and/or public
 * storage and may push it through GenericDataClient. Public copies are encrypted and local copies
 * are plain text. A separate carers string is saved and loaded with the same storage choice.
 * Incoming state is applied only when it is newer, and a screen-off receiver turns carer mode off.
 */
package com.galnetro.commons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.galnetro.commons.dataSharing.GenericDataClient;
import com.fennex.modules.FileUtility;
import com.fennex.modules.NativeUtility;

import org.json.JSONException;
import org.json.JSONObject;

public class CarerWrapper
{
    private static final String TAG = "CarerWrapper";

    private static final String MODE = "CarerMode";
    private static final String CARER_ID = "CarerID";
    private static final String REMEMBERED_ID = "RememberedCarerID";
    private static final String TIMESTAMP = "Timestamp";

    private static final String SELECTED_SAVE_FILE = "SelectedCarer.json";
    private static final String REMEMBERED_SAVE_FILE = "RememberedCarer.json";
    private static final String CARERS_SAVE_FILE = "CarersInfos.json";

    public static boolean isCarerMode()
    {

        return isCarerMode(NativeUtility.getMainActivity());
    }

    /**
     * Reloads from the files on every call, so the result follows storage rather than any earlier
     * in-memory value; it is false when no file holds a boolean under the mode key.
     */
    public static boolean isCarerMode(Context context)
    {

        _CarerInfos.load(context);

        return _CarerInfos.isCarer;
    }

    public static void setCarerMode(boolean isCarer, int carerId)
    {

        setCarerMode(NativeUtility.getMainActivity(), isCarer, carerId);
    }

    public static void setCarerMode(Context context, boolean isCarer, int carerId)
    {

        // Loading first keeps the rememberedCarerId from storage, because save rewrites both files
        // from all four static fields.
        _CarerInfos.load(context);

        _CarerInfos.isCarer = isCarer;
        _CarerInfos.carerId = carerId;
        // A fresh timestamp makes this change win later setCarerInfos comparisons against older
        // incoming data.
        _CarerInfos.timestamp = DeviceUtility.getTimestampNow();

        _CarerInfos.save(context);
        updateGenericDataClient(context);
    }

    /**
     * Returns a separate object, so changing its fields does not touch the shared static state.
     */
    public static CarerInfos getCarerInfos(Context context)
    {

        _CarerInfos.load(context);
        CarerInfos carerInfos = new CarerInfos();
        _CarerInfos.copyTo(carerInfos);
        return carerInfos;
    }

    public static void setCarerInfos(Context context, CarerInfos carerInfos)
    {

        _CarerInfos.load(context);

        // Only strictly newer data is applied: with a stored timestamp of 1000, incoming 1000
        // returns without saving, while incoming 1001 replaces all four fields and is saved and
        // pushed.
        if(_CarerInfos.timestamp >= carerInfos.timestamp)
        {
            return;
        }

        _CarerInfos.copyFrom(carerInfos);

        _CarerInfos.save(context);
        updateGenericDataClient(context);
    }

    public static int getSelectedCarer()
    {

        _CarerInfos.load(NativeUtility.getMainActivity());
        return _CarerInfos.carerId;
    }

    /**
     * Does nothing when there is no main activity.
     */
    public static void saveCarers(String carers)
    {

        if(NativeUtility.getMainActivity() != null)
        {
            saveCarers(NativeUtility.getMainActivity(), carers);
        }
    }

    /**
     * The public copy (isLocal false) is encrypted and the local copy is written as given; the
     * lock is held across encryption and write, and it is released even after a logged failure.
     */
    private static void saveToFile(Context context, String carers, boolean isLocal)
    {

        FileUtility.lockFile(getCarersSavePath(isLocal));
        try
        {
            String carersToSave = (!isLocal ? StringEncryption.encrypt(context, carers) : carers);
            FileUtility.writeLockedFile(getCarersSavePath(isLocal), carersToSave);
        }
        catch(Exception e)
        {
            Log.e(TAG, "saveCarers failed");
            e.printStackTrace();
        }
        FileUtility.unlockFile(getCarersSavePath(isLocal));
    }

    public static void saveCarers(Context context, String carers)
    {

        // Where isAutitablock holds, up to two copies are written: the public one if public
        // storage can be used, then the local one. Otherwise exactly one is written, public when
        // shouldUsePublicStorage holds and local if not.
        if(DeviceUtility.isAutitablock(context))
        {
            if(DeviceUtility.canUsePublicStorage())
            {
                saveToFile(context, carers, false);
            }
            saveToFile(context, carers, true);
        }
        else
        {
            saveToFile(context, carers, !DeviceUtility.shouldUsePublicStorage());
        }
    }

    /**
     * Returns an empty string when there is no main activity.
     */
    public static String loadCarers()
    {

        if(NativeUtility.getMainActivity() != null)
        {
            return loadCarers(NativeUtility.getMainActivity());
        }
        return "";
    }

    private static String loadFromFile(Context context, boolean isLocal)
    {

        // An empty string stands for every failure here (lock not taken, empty or absent file,
        // decryption error), and loadCarers reads it as "no data from this source".
        if(!FileUtility.lockFile(getCarersSavePath(isLocal)))
        {
            return "";
        }

        String encryptedCarers = FileUtility.getLockedFileContents(getCarersSavePath(isLocal));
        if(encryptedCarers == null || encryptedCarers.isEmpty())
        {
            FileUtility.unlockFile(getCarersSavePath(isLocal));
            return "";
        }

        try
        {
            String carers = (!isLocal ? StringEncryption.decrypt(context, encryptedCarers) : encryptedCarers);
            FileUtility.unlockFile(getCarersSavePath(isLocal));
            return carers;
        }
        catch(Exception e)
        {
            Log.e(TAG, "loadCarers failed");
            e.printStackTrace();
        }

        FileUtility.unlockFile(getCarersSavePath(isLocal));
        return "";
    }

    public static String loadCarers(Context context)
    {

        //Load carers depending on storage values scenario

        //File will be initialized in public storage
        String carersFromPublic = "";
        // Up to two sources are read, because the first and third conditions exclude each other.
        // Example: with canUsePublicStorage true and shouldUsePublicStorage false, the public file
        // and then the local file are read, and the local text wins when non-empty.
        if(DeviceUtility.canUsePublicStorage() && !DeviceUtility.shouldUsePublicStorage())
        {
            carersFromPublic = loadFromFile(context, false);
        }

        //File will be in local storage and has a greater precedence than public file when possible
        String carersFromLocal = "";
        if(DeviceUtility.isAutitablock(context) || !DeviceUtility.shouldUsePublicStorage())
        {
            carersFromLocal = loadFromFile(context, true);
        }

        //File will be in public storage and has a greater precedence than any local file
        String carersFromPublicAlternative = "";
        if(DeviceUtility.shouldUsePublicStorage())
        {
            carersFromPublicAlternative = loadFromFile(context, false);
        }

        //Return the first non empty source by precedence
        if(!carersFromPublicAlternative.isEmpty())
        {
            return carersFromPublicAlternative;
        }
        else if(!carersFromLocal.isEmpty())
        {
            return carersFromLocal;
        }
        else
        {
            return carersFromPublic;
        }
    }

    /**
     * Each screen-off turns carer mode off, sets the selected id to -1 and stamps the time.
     * Loading first keeps the remembered id. Each call registers one more receiver on the main
     * activity.
     */
    public static void addDeviceLockedListener()
    {

        IntentFilter screenCloseFilter = new IntentFilter();
        screenCloseFilter.addAction(Intent.ACTION_SCREEN_OFF);

        BroadcastReceiver screenCloseListener = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                _CarerInfos.load(context);
                _CarerInfos.isCarer = false;
                // This -1 differs from the -2 that load uses when no file supplies an id.
                _CarerInfos.carerId = -1;
                _CarerInfos.timestamp = DeviceUtility.getTimestampNow();

                _CarerInfos.save(context);
                updateGenericDataClient(context);
            }
        };

        NativeUtility.getMainActivity().registerReceiver(screenCloseListener, screenCloseFilter);
    }

    private static String getCarersSavePath(boolean isLocal)
    {

        return GalnetroActivity.getSavePath(isLocal) + CARERS_SAVE_FILE;
    }

    //Stuff for remembered carer
    public static int getRememberedCarer()
    {

        _CarerInfos.load(NativeUtility.getMainActivity());
        return _CarerInfos.rememberedCarerId;
    }

    /**
     * The timestamp is shared with the carer mode, so changing only the remembered id also makes
     * the whole state newer for setCarerInfos.
     */
    public static void setRememberedCarer(int rememberedCarerId)
    {

        _CarerInfos.load(NativeUtility.getMainActivity());
        _CarerInfos.rememberedCarerId = rememberedCarerId;
        _CarerInfos.timestamp = DeviceUtility.getTimestampNow();

        _CarerInfos.save(NativeUtility.getMainActivity());
        updateGenericDataClient(NativeUtility.getMainActivity());
    }

    /**
     * Plain value holder for passing state in and out; its defaults match the values load resets
     * to.
     */
    public static class CarerInfos
    {

        public boolean isCarer = false;
        public int carerId = -2;
        public int rememberedCarerId = -2;
        public Long timestamp = 0L;
    }

    /**
     * Pushes only when public storage is not the target, and copies whatever the static fields
     * hold, so it has to run after they are set and saved.
     */
    private static void updateGenericDataClient(Context context)
    {

        if(!DeviceUtility.shouldUsePublicStorage())
        {
            CarerInfos carerInfos = new CarerInfos();
            _CarerInfos.copyTo(carerInfos);
            GenericDataClient.pushCarerInfos(context, carerInfos);
        }
    }

    /**
     * Static fields shared by all callers, holding the last loaded state; load overwrites them
     * before each use.
     */
    private static class _CarerInfos
    {
        private static boolean isCarer;
        private static int carerId;
        private static int rememberedCarerId;
        private static Long timestamp;

        private static void copyTo(CarerInfos carerInfos)
        {

            carerInfos.isCarer = isCarer;
            carerInfos.carerId = carerId;
            carerInfos.rememberedCarerId = rememberedCarerId;
            carerInfos.timestamp = timestamp;
        }

        private static void copyFrom(CarerInfos carerInfos)
        {

            isCarer = carerInfos.isCarer;
            carerId = carerInfos.carerId;
            rememberedCarerId = carerInfos.rememberedCarerId;
            timestamp = carerInfos.timestamp;
        }

        private static String getCarerModeSavePath(boolean isLocal)
        {

            return GalnetroActivity.getSavePath(isLocal) + SELECTED_SAVE_FILE;
        }

        private static String getRememberedCarerSavePath(boolean isLocal)
        {

            return GalnetroActivity.getSavePath(isLocal) + REMEMBERED_SAVE_FILE;
        }

        /**
         * Both files are locked together, and if either lock fails both are unlocked and no field
         * changes. A field is overwritten only when its key exists with the expected JSON type, so
         * values from an earlier load pass survive keys that are missing here.
         */
        private static void loadFromFile(Context context, boolean isLocal)
        {

            boolean selectedLocked = FileUtility.lockFile(getCarerModeSavePath(isLocal));
            boolean rememberedLocked = FileUtility.lockFile(getRememberedCarerSavePath(isLocal));
            if(!selectedLocked || !rememberedLocked)
            {
                FileUtility.unlockFile(getCarerModeSavePath(isLocal));
                FileUtility.unlockFile(getRememberedCarerSavePath(isLocal));

                return;
            }

            String encryptedSelected = FileUtility.getLockedFileContents(getCarerModeSavePath(isLocal));
            if(encryptedSelected != null && !encryptedSelected.isEmpty())
            {
                try
                {
                    String json = (!isLocal ? StringEncryption.decrypt(context, encryptedSelected) : encryptedSelected);
                    JSONObject carerMap = new JSONObject(json);
                    if(carerMap.has(MODE) && carerMap.get(MODE) instanceof Boolean)
                    {
                        isCarer = carerMap.getBoolean(MODE);
                    }
                    // carerId is read only when isCarer is true at this point, which may come from
                    // this file or from an earlier pass; otherwise the earlier value, -2 by
                    // default, stays.
                    if(isCarer && carerMap.has(CARER_ID) && carerMap.get(CARER_ID) instanceof Integer)
                    {
                        carerId = carerMap.getInt(CARER_ID);
                    }
                    // The timestamp is stored as a decimal string; text that is not a number
                    // throws, is logged below, and leaves the fields already set.
                    if(carerMap.has(TIMESTAMP) && carerMap.get(TIMESTAMP) instanceof String)
                    {
                        timestamp = Long.parseLong(carerMap.getString(TIMESTAMP));
                    }
                }
                catch(Exception e)
                {
                    Log.e(TAG, "CarerInfos main load failed");
                    e.printStackTrace();
                }
            }

            String encryptedRemembered = FileUtility.getLockedFileContents(getRememberedCarerSavePath(isLocal));
            if(encryptedRemembered != null && !encryptedRemembered.isEmpty())
            {
                try
                {
                    String json = (!isLocal ? StringEncryption.decrypt(context, encryptedRemembered) : encryptedRemembered);
                    JSONObject carerMap = new JSONObject(json);
                    if(carerMap.has(REMEMBERED_ID) && carerMap.get(REMEMBERED_ID) instanceof Integer)
                    {
                        FileUtility.unlockFile(getRememberedCarerSavePath(isLocal));
                        rememberedCarerId = (Integer) carerMap.get(REMEMBERED_ID);
                    }
                }
                catch(Exception e)
                {
                    Log.e(TAG, "CarerInfos remembered load failed");
                    e.printStackTrace();
                }
            }

            FileUtility.unlockFile(getCarerModeSavePath(isLocal));
            FileUtility.unlockFile(getRememberedCarerSavePath(isLocal));
        }

        /**
         * Defaults are reset first so no stale value survives. Later passes overwrite earlier ones
         * key by key, which gives the precedence: public file read at setup, then local, then the
         * public file when it is the main store.
         */
        private static void load(Context context)
        {

            isCarer = false;
            carerId = -2;
            rememberedCarerId = -2;
            timestamp = 0L;

            //File will be initialized in public storage
            if(DeviceUtility.canUsePublicStorage() && !DeviceUtility.shouldUsePublicStorage())
            {
                loadFromFile(context, false);
            }

            //File will be in local storage and has a greater precedence than public file when possible
            if(DeviceUtility.isAutitablock(context) || !DeviceUtility.shouldUsePublicStorage())
            {
                loadFromFile(context, true);
            }

            //File will be in public storage and has a greater precedence than any local file
            if(DeviceUtility.shouldUsePublicStorage())
            {
                loadFromFile(context, false);
            }
        }

        /**
         * Writes the selected-carer file with mode, id and timestamp, and the remembered file with
         * only the remembered id; both are encrypted for the public copy.
         */
        private static void saveToFile(Context context, boolean isLocal)
        {

            boolean selectedLocked = FileUtility.lockFile(getCarerModeSavePath(isLocal));
            boolean rememberedLocked = FileUtility.lockFile(getRememberedCarerSavePath(isLocal));
            if(!selectedLocked || !rememberedLocked)
            {
                FileUtility.unlockFile(getCarerModeSavePath(isLocal));
                FileUtility.unlockFile(getRememberedCarerSavePath(isLocal));

                return;
            }

            JSONObject carerMap = new JSONObject();
            try
            {
                carerMap.put(MODE, isCarer);
                carerMap.put(CARER_ID, carerId);
                // Written as a string because load accepts only a String value under this key.
                carerMap.put(TIMESTAMP, Long.toString(timestamp));
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }

            try
            {
                String json = carerMap.toString();
                String carersToSave = (!isLocal ? StringEncryption.encrypt(context, json) : json);
                FileUtility.writeLockedFile(getCarerModeSavePath(isLocal), carersToSave);
            }
            catch(Exception e)
            {
                Log.e(TAG, "CarerInfos main save failed");
                e.printStackTrace();
            }

            JSONObject rememberedMap = new JSONObject();
            try
            {
                rememberedMap.put(REMEMBERED_ID, rememberedCarerId);
            }
            catch(JSONException e)
            {
                e.printStackTrace();

                FileUtility.unlockFile(getRememberedCarerSavePath(isLocal));
                return;
            }

            try
            {
                String json = rememberedMap.toString();
                String carersToSave = (!isLocal ? StringEncryption.encrypt(context, json) : json);
                FileUtility.writeLockedFile(getRememberedCarerSavePath(isLocal), carersToSave);
            }
            catch(Exception e)
            {
                Log.e(TAG, "CarerInfos remembered save failed");
                e.printStackTrace();
            }

            FileUtility.unlockFile(getCarerModeSavePath(isLocal));
            FileUtility.unlockFile(getRememberedCarerSavePath(isLocal));
        }

        /**
         * Picks its targets the same way as saveCarers, so the state and the carers list end up in
         * the same places.
         */
        private static void save(Context context)
        {

            if(DeviceUtility.isAutitablock(context))
            {
                if(DeviceUtility.canUsePublicStorage())
                {
                    saveToFile(context, false);
                }
                saveToFile(context, true);
            }
            else
            {
                saveToFile(context, !DeviceUtility.shouldUsePublicStorage());
            }
        }
    }
}
