/*
 * Exchanges files with another app through broadcasts that carry FileProvider content URIs.
 * Outgoing files are written or copied into exposed_resources/ in the app's external files folder.
 * They are then sent to the target package as a "<package>.SEND_FILE" broadcast with read and
 * write grants. Incoming broadcasts are copied into received_resources/ under the name in the
 * "file" extra, and the source is then deleted. loadFileFor, pullFile and cleanFile read, copy out
 * and remove received files, and the public static methods use the main activity as context, doing
 * nothing when there is none.
 */
package com.galnetro.commons;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.fennex.modules.ActivityResultNotifier;
import com.fennex.modules.FileUtility;
import com.fennex.modules.NativeUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ContentSharer extends BroadcastReceiver
{
    private static final String EXPOSED_FOLDER = "exposed_resources/";
    private static final String RECEIVED_FOLDER = "received_resources/";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Only intents with extras that include EXTRA_STREAM are handled, as an incoming file.
        if(intent.getExtras() == null)
        {
            return;
        }

        if(intent.getExtras().getParcelable(Intent.EXTRA_STREAM) != null)
        {
            //We're receiving a file
            String fileName = intent.getExtras().getString("file");
            Uri uri = intent.getExtras().getParcelable(Intent.EXTRA_STREAM);

            if(uri != null)
            {
                // The sender's content is deleted only once a local copy exists; a file already
                // received under that name also counts, without being read again.
                if(pullFromExternalApp(context, uri, fileName))
                {
                    context.getContentResolver().delete(uri, null, null);
                }
            }
        }
    }

    /**
     * Writes the content as "<carerId>.json" in the exposed folder (carerId 12 gives
     * exposed_resources/12.json). If the lock fails it returns silently, and it broadcasts only
     * when the file exists after writing.
     */
    public static void saveToFile(String packageName, int carerId, String fileContent)
    {
        if(NativeUtility.getMainActivity() == null)
        {
            return;
        }

        Context context = NativeUtility.getMainActivity();

        String fileName = carerId + ".json";
        String filePath = context.getExternalFilesDir(null) + File.separator + EXPOSED_FOLDER + fileName;

        if(!FileUtility.lockFile(filePath))
        {
            return;
        }
        FileUtility.writeLockedFile(filePath, fileContent);
        FileUtility.unlockFile(filePath);

        File exposedFile = new File(filePath);
        if(exposedFile.exists())
        {
            sendBroadCastForFile(context, packageName, exposedFile, fileName);
        }
    }

    public static void pushFile(String packageName, String filePath)
    {
        if(NativeUtility.getMainActivity() == null)
        {
            return;
        }

        ActivityResultNotifier activity = NativeUtility.getMainActivity();
        File fileToSend = exposeResource(activity, filePath);

        if(fileToSend == null || !fileToSend.exists())
        {
            return;
        }

        // The name sent keeps the leading slash: "a/b/c.png" is sent as "/c.png".
        sendBroadCastForFile(activity, packageName, fileToSend, filePath.substring(filePath.lastIndexOf("/")));
    }

    private static void sendBroadCastForFile(Context context, String packageName, File file, String fileName)
    {
        // Builds the URI under the authority "<own package>.file_provider".
        Uri uriToSend = FileProvider.getUriForFile(context, context.getPackageName() + ".file_provider", file);

        //Grant access to the receiving package
        context.grantUriPermission(packageName, uriToSend,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        try
        {
            Intent intent = new Intent(packageName + ".SEND_FILE");
            intent.putExtra(Intent.EXTRA_STREAM, uriToSend);
            intent.setType(getMimeType(fileName));
            // Putting the URI in the ClipData lets the intent's grant flags apply to it.
            intent.setClipData(ClipData.newRawUri("", uriToSend));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra("file", fileName);
            //Then set the package we are sending the file to
            intent.setPackage(packageName);
            context.sendBroadcast(intent);
        }
        catch(IllegalArgumentException e)
        {

            //If something goes wrong, delete the exposed file
            e.printStackTrace();
            file.delete();
        }
    }

    /**
     * Looks the type up from the name's extension, falling back to "application/json" for "json"
     * when the platform map has none; other unknown types give null.
     */
    private static String getMimeType(String fileName)
    {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
        if(extension != null)
        {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        if(type == null && extension.equals("json"))
        {
            type = "application/json";
        }

        return type;
    }

    /**
     * Copies the resource into the exposed folder only the first time; an existing file of the
     * same name is returned as is. It returns null when the folder cannot be created or the copy
     * fails.
     */
    private static File exposeResource(Context context, String resourcePath)
    {
        String fileName = resourcePath.substring(resourcePath.lastIndexOf("/"));

        File parentFolderF = new File(context.getExternalFilesDir(null) + File.separator + EXPOSED_FOLDER);

        if(!parentFolderF.exists())
        {
            if(!parentFolderF.mkdirs())
            {
                return null;
            }
        }

        File destinationFileF = new File(context.getExternalFilesDir(null) + File.separator + EXPOSED_FOLDER + fileName);

        if(!destinationFileF.exists())
        {
            return copyFile(context, resourcePath, destinationFileF);
        }

        return destinationFileF;
    }

    /**
     * Reads received_resources/<carerId>.json and returns an empty string when the file is absent
     * or cannot be locked.
     */
    public static String loadFileFor(int carerId)
    {
        if(NativeUtility.getMainActivity() == null)
        {
            return "";
        }

        Context context = NativeUtility.getMainActivity();

        String fileName = carerId + ".json";
        String filePath = context.getExternalFilesDir(null) + File.separator + RECEIVED_FOLDER + fileName;

        File earlyCheck = new File(filePath);
        if(!earlyCheck.exists() || !FileUtility.lockFile(filePath))
        {
            return "";
        }
        String contents = FileUtility.getLockedFileContents(filePath);
        FileUtility.unlockFile(filePath);

        return contents;
    }

    /**
     * Copies a received file out to destinationPath, creating parent folders and replacing any
     * existing destination; the received copy stays until cleanFile removes it.
     */
    public static void pullFile(String fileCarerName, String destinationPath)
    {
        if(NativeUtility.getMainActivity() == null)
        {
            return;
        }

        Context context = NativeUtility.getMainActivity();

        String oldPath = context.getExternalFilesDir(null) + File.separator + RECEIVED_FOLDER + fileCarerName;

        if(destinationPath.contains("/"))
        {
            String parentFolder = destinationPath.substring(0, destinationPath.lastIndexOf("/"));
            File parentFolderF = new File(parentFolder);
            if(!parentFolderF.exists())
            {
                if(!parentFolderF.mkdirs())
                {
                    return;
                }
            }
        }

        File destinationFile = new File(destinationPath);
        if(destinationFile.exists())
        {
            destinationFile.delete();
        }
        copyFile(context, oldPath, destinationFile);
    }

    public static void cleanFile(String fileCarerName)
    {
        if(NativeUtility.getMainActivity() == null)
        {
            return;
        }

        File tmpFile = new File(NativeUtility.getMainActivity().getExternalFilesDir(null) + File.separator + RECEIVED_FOLDER + fileCarerName);
        tmpFile.delete();
    }

    private static boolean pullFromExternalApp(Context context, Uri content, String fileName)
    {
        File parentFolderF = new File(context.getExternalFilesDir(null) + File.separator + RECEIVED_FOLDER);
        if(!parentFolderF.exists())
        {
            if(!parentFolderF.mkdirs())
            {
                return false;
            }
        }

        File saved = new File(context.getExternalFilesDir(null) + File.separator + RECEIVED_FOLDER + fileName);

        // The name comes from the incoming intent, so a name such as "../x" resolves outside
        // received_resources/ and is refused.
        if(!isInsideFolder(parentFolderF, saved))
        {
            return false;
        }

        // An existing file of that name is kept, and the stream is not read.
        if(!saved.exists())
        {
            InputStream stream;

            try
            {
                stream = context.getContentResolver().openInputStream(content);
                if(stream == null)
                {
                    return false;
                }

                OutputStream outputStream = new FileOutputStream(saved);
                copy(stream, outputStream);
            }
            catch(Exception e)
            {
                Log.e("ReminderReceiver", "Could not retrieve file " + fileName);
                // A cut-off copy is not kept, so the file is not taken as received.
                saved.delete();
            }
        }

        return saved.exists();
    }

    private static boolean isInsideFolder(File folder, File file)
    {
        try
        {
            // The trailing separator stops a sibling folder that only shares the prefix, such as
            // "received_resources_old", from passing.
            String folderPath = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(folderPath);
        }
        catch(IOException e)
        {
            return false;
        }
    }

    /**
     * Reads the path as a plain file first. If that is not found, a path starting with "assets/"
     * is read from the app's assets without that prefix ("assets/img/a.png" becomes "img/a.png").
     * On any failure the destination is deleted and null is returned.
     */
    static File copyFile(Context context, String originFile, File destinationFile)
    {
        String currentFileName = originFile.substring(originFile.lastIndexOf("/"));

        InputStream stream = null;
        try
        {
            try
            {
                stream = new FileInputStream(originFile);
            }
            catch(FileNotFoundException e)
            {
                if(originFile.startsWith("assets/"))
                {
                    String assetFileName = originFile.substring(7); //assets/ is 7 char long
                    stream = context.getAssets().open(assetFileName);
                }
                else
                {
                    throw e;
                }
            }

            OutputStream outputStream = new FileOutputStream(destinationFile);
            copy(stream, outputStream);
            return destinationFile;
        }
        catch(Exception e)
        {
            Log.i("FileUtility", "Could not move file : " + currentFileName);
            e.printStackTrace();
            destinationFile.delete();
        }

        return null;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, and closes both streams even after a
     * failure.
     */
    private static void copy(InputStream in, OutputStream out) throws Exception
    {
        byte[] buffer = new byte[1024];
        int read;
        try
        {
            while((read = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, read);
            }
        }
        finally
        {
            in.close();

            // Flush and close streams, also when a read or write failed.
            out.flush();
            out.close();
        }
    }
}
