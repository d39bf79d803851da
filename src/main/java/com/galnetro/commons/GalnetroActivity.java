/*
 * Base activity that supplies the local and public save folders used by the other classes. On each
 * create it records the subclass's debug flag in a local file, so the static isDebug can read it
 * without an instance, and on each resume it pulls all shared data.
 */
package com.galnetro.commons;

import android.os.Bundle;

import com.galnetro.commons.dataSharing.GenericDataClient;
import com.fennex.modules.ActivityResultNotifier;
import com.fennex.modules.FileUtility;

public abstract class GalnetroActivity extends ActivityResultNotifier
{

    private static final String DEBUG_SAVE_FILE = "/is_debug.txt";

    public static String getSavePath(boolean isLocal)
    {

        // The trailing "/" lets callers append a bare file name, as in getSavePath(true) +
        // "CarersInfos.json".
        return (isLocal ? FileUtility.getLocalPath() : getPublicPath()) + "/";
    }

    public static String getPublicPath()
    {

        return FileUtility.getPublicPath() + "/Android/data/Galnetro/";
    }

    /**
     * False when the file cannot be locked or is empty; otherwise Boolean.parseBoolean, so any
     * text other than "true", in any case, gives false.
     */
    public static boolean isDebug()
    {

        if(!FileUtility.lockFile(FileUtility.getLocalPath() + DEBUG_SAVE_FILE))
        {
            return false;
        }

        String content = FileUtility.getLockedFileContents(FileUtility.getLocalPath() + DEBUG_SAVE_FILE);
        FileUtility.unlockFile(FileUtility.getLocalPath() + DEBUG_SAVE_FILE);

        if(content == null || content.isEmpty())
        {
            return false;
        }

        return Boolean.parseBoolean(content);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        //Écriture du fichier de debug à la création de l'activité
        if(!FileUtility.lockFile(FileUtility.getLocalPath() + DEBUG_SAVE_FILE))
        {
            return;
        }

        FileUtility.writeLockedFile(FileUtility.getLocalPath() + DEBUG_SAVE_FILE, String.valueOf(isDebugInternal()));
        FileUtility.unlockFile(FileUtility.getLocalPath() + DEBUG_SAVE_FILE);
    }

    @Override
    public void onResume()
    {

        super.onResume();
        // Runs on every resume, so data shared by other apps is refreshed each time the activity
        // returns to the foreground.
        GenericDataClient.pullAll(this);
    }

    @Override
    public abstract String getPublicKey();

    protected abstract boolean isDebugInternal();
}
