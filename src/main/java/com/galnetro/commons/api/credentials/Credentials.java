package com.galnetro.commons.api.credentials;

import android.content.Context;
import android.util.Log;

import com.galnetro.commons.GalnetroActivity;
import com.galnetro.commons.DeviceUtility;
import com.galnetro.commons.StringEncryption;
import com.fennex.modules.FileUtility;
import com.fennex.modules.NativeUtility;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe permettant de sauvegarder/charger en local les credentials de l'utilisateur. Ne stocke cependant que les jetons,
 * et pas le couple identifiant/password.
 */
public class Credentials {
    public static final int NO_ASSOCIATED_RESIDENT = -1;
    public static final int UNKNOWN_RESIDENT = -2;

    private static final String TAG = "Credential";

	//Début génération ID

	//Identifiant d'appareil unique pour l'utilisateur, utilisé notamment pour chiffrer les credentials
	private static volatile String uniqueDeviceID = null;

	/**
	 * Returns the cached ID without locking; only the first resolution runs under the class lock
	 * and may create, save or delete ID files.
	 */
	public static String getUniqueDeviceID(Context context) throws IllegalAccessException{
		//Return cached value if it is defined
		if(uniqueDeviceID != null){
			return uniqueDeviceID;
		}

		synchronized (Credentials.class){
			// Another thread may have resolved or updated it while this one waited for the lock.
			if(uniqueDeviceID != null){
				return uniqueDeviceID;
			}

			IDInformation internalID = loadUniqueID(true);
			IDInformation externalID = null;

			if(DeviceUtility.canUsePublicStorage()){
				externalID = loadUniqueID(false);
			}

			IDInformation finalInfos = resolveIDInfos(context, internalID, externalID);

			//Get final ID (and make sure it is not null)
			if(finalInfos != null){
				uniqueDeviceID = finalInfos.id;
				return uniqueDeviceID;
			}else{
				// resolveIDInfos only returns null when a branch leaves selectedID unset without
				// setting createNewID, so this guards that invariant.
				throw new AssertionError("Credentials: null ID information would get returned in getUniqueDeviceID");
			}
		}
	}

	//Set the tokens information and save them
	static synchronized void setCredential(String accessToken, String refreshToken, long refreshTokenTimestamp, int residentId, String publicIdentifier, String picture)
	{
		_accessToken = accessToken;
		_refreshToken = refreshToken;
		_tokenTimestamp = refreshTokenTimestamp;
		_residentId = residentId;
		_publicIdentifier = publicIdentifier;
		_pictureLink = picture;

		if (NativeUtility.getMainActivity() != null)
			save(NativeUtility.getMainActivity());
	}

	public static synchronized int getResidentId(Context context)
	{
		load(context);
		return _residentId;
	}

	public static synchronized String getToken(Context context)
	{
		load(context);
		return _accessToken;
	}
	
	public static synchronized String getRefreshToken(Context context)
	{
		load(context);
		return _refreshToken;
	}
	
	public static synchronized long getRefreshTokenTimestamp(Context context)
	{
		load(context);
		return _tokenTimestamp;
	}

	public static synchronized void setRefreshToken(Context context, String refreshToken, long refreshTokenTimestamp)
	{
		load(context);
		// A token is replaced only when it differs and is strictly newer; an equal timestamp or
		// the same token is ignored, so an older refresh cannot overwrite a newer one.
		if (!refreshToken.equals(_refreshToken) && refreshTokenTimestamp > _tokenTimestamp)
		{
			_refreshToken = refreshToken;
			_tokenTimestamp = refreshTokenTimestamp;
			
			// The access token is cleared because it belonged to the previous refresh token and
			// must be fetched again.
			_accessToken = "";
			save(context);
		}
	}

	//Get ID minimal information
	public static synchronized IDInformation getUniqueDeviceIDInfos(Context context) throws IllegalAccessException{
		IDInformation internalID = loadUniqueID(true);
		IDInformation externalID = null;

		if(DeviceUtility.canUsePublicStorage()){
			externalID = loadUniqueID(false);
		}

		IDInformation finalInfos = resolveIDInfos(context, internalID, externalID);

		if(finalInfos != null){
			return finalInfos;
		}else{
			throw new AssertionError("Credentials: null ID information would get returned in getUniqueDeviceIDInfos");
		}
	}

	/**
	 * Only the internal ID file is written here; the external copy is left as it is.
	 */
	public static synchronized void updateWithExternalIDInfos(String uid, Long createdDate) {
	    IDInformation incomingInfos = new IDInformation(uid, "", createdDate);
	    IDInformation currentInfos = loadUniqueID(true);

        //Update unique ID if it does not exist or is newer than the incoming one: the older ID
        //wins, as in resolveIDInfos
        if(currentInfos == null || incomingInfos.isOlderThan(currentInfos)){
            //Save unique ID to file
            saveUniqueID(incomingInfos, true);
            //Update cache
            uniqueDeviceID = incomingInfos.id;
        }
    }
	
	static synchronized JSONObject getJSONRepresentation(Context context)
	{
		// Returns null when loading fails or no refresh token is stored, so callers see "no
		// credentials" rather than an empty object.
		if (load(context) && !_refreshToken.isEmpty())
		{
			try
			{
				JSONObject json = new JSONObject();
				
				json.put(ACCESS_TOKEN, _accessToken);
				json.put(REFRESH_TOKEN, _refreshToken);
				json.put(REFRESH_TOKEN_TIMESTAMP, _tokenTimestamp);
				json.put(RESIDENT_ID, _residentId);
				json.put(PUBLIC_IDENTIFIER, _publicIdentifier);
				json.put(PICTURE_LINK, _pictureLink);
				
				return json;
			} catch (JSONException e)
			{
				Log.e(TAG, "getJSONRepresentation failed");
				e.printStackTrace();
			}
		}

		return null;
	}

	//region Gestion de l'identifiant unique
	//Load unique id of device
	public static IDInformation loadUniqueID(boolean internal) {
		if (!internal && !DeviceUtility.canUsePublicStorage()){
			throw new AssertionError("external Credentials::loadUniqueID is not allowed on this Android version");
		}else {
            String filename = GalnetroActivity.getSavePath(internal) + UNIQUE_ID_FILENAME;

			// A lock failure is treated the same as a missing file: null, which callers read as
			// "no ID yet".
			if(!FileUtility.lockFile(filename)){
				return null;
			}

			String json = FileUtility.getLockedFileContents(filename);
			FileUtility.unlockFile(filename);

			if (json != null && !json.isEmpty()) {
				try {
					JSONObject jsonObject = new JSONObject(json);

					return new IDInformation(jsonObject);
				} catch (Exception ex) {
					Log.w(TAG, "Load of unique ID failed");
				}
			}

			return null;
		}
	}

	//Chooses the internal or external identifier to return, and saves the device ID if needed
    private static IDInformation resolveIDInfos(Context context, IDInformation internalID, IDInformation externalID) throws IllegalAccessException {
        //Current timestamp
        long now = System.currentTimeMillis();

        String thisPackage = context.getPackageName();

        //This boolean indicates if the checks below led to no usable ID, so that a new one must be generated
        boolean createNewID = false;
        IDInformation selectedID = null;
        //Indicate if any credentials have been modified in this function (do they need to be saved)
        boolean selectionChanged = false;

        if(!DeviceUtility.canUsePublicStorage()){
            //Without public storage access, use internal unique ID if it exists
            if(internalID != null){
                selectedID = internalID;
                selectionChanged = false;
		    }else{
		        //if it does not exist, create one
                selectedID = new IDInformation(NativeUtility.getUniqueIdentifierByContext(context), thisPackage, now / 1000);
                selectionChanged = true;
            }
        }else{

            boolean publicCredentialsExists = doesPublicCredentialsExists();

		    //Check private unique ID
            if(internalID == null && externalID == null){
                //Create new ones and save them
                selectedID = new IDInformation(NativeUtility.getUniqueIdentifierByContext(context), thisPackage, now / 1000);
                selectionChanged = true;
            }else{
                if(internalID != null){
                    if(externalID == null){
                        //We can only process internal credentials if they exists
                        if(publicCredentialsExists && !canDecryptPublicCredentials(internalID.id)){
                            //If external credentials exists but cannot be decrypted, force using another ID
                            createNewID = true;
                            selectionChanged = false;
                        }else{
                            //If public credentials are not available or can be used, continue using internal credentials
                            selectedID = internalID;
                            selectionChanged = true;
                        }
                    }else{
                        //Internal and external exists, we want to compare them
                        if(!publicCredentialsExists){
                            // Without a public credentials file there is nothing to decrypt, so
                            // the older ID wins to keep one ID stable across packages.
                            selectedID = internalID.isOlderThan(externalID) ? internalID : externalID;
                            selectionChanged = !internalID.equals(externalID);
                        }else{
                            //If we can decrypt our current credentials, keep them and overwrite external credentials
                            if(canDecryptPublicCredentials(internalID.id)){
                                selectedID = internalID;
                                selectionChanged = !internalID.equals(externalID);
                            }else{
                                //We need to see if we can decrypt external credentials
                                if(!canDecryptPublicCredentials(externalID.id)){
                                    //If we cannot do this, let's continue with the custom ID thing
                                    createNewID = true;
                                    selectionChanged = false;
                                }else{
                                    //If we can, overwrite our current credentials
                                    selectedID = externalID;
                                    selectionChanged = true;
                                }
                            }
                        }
                    }
                }else{
                    //There is no internal credentials, we can only process external ones they can be read
                    if(publicCredentialsExists && !canDecryptPublicCredentials(externalID.id)){
                        createNewID = true;
                        selectionChanged = false;
                    }else{
                        //If public credentials are not available or can be used, continue using external credentials
                        selectedID = externalID;
                        selectionChanged = true;
                    }
                }
            }
        }

        //Error during management process, we need to generate new Creds
        if(createNewID){
            // A freshly generated ID is checked against the public file too; if it also fails,
            // both ID files are deleted before throwing so the next call starts from scratch.
            if (!canDecryptPublicCredentials(NativeUtility.getUniqueIdentifierByContext(context))) {
                if(internalID != null)
                    removeUniqueIDFile(true);
                if(externalID != null)
                    removeUniqueIDFile(false);
                throw new IllegalAccessException("Could not find a suitable Device ID that allow decrypting credentials");
            }else{
                //We needed to get a new identifier, so we need to write them
                selectedID = new IDInformation(NativeUtility.getUniqueIdentifierByContext(context), thisPackage, now / 1000);
				selectionChanged = true;
            }
        }

        //Do file operations
        if(selectionChanged){
            saveUniqueID(selectedID, true);
            if(DeviceUtility.canUsePublicStorage()){
                saveUniqueID(selectedID, false);
            }
        }

        return selectedID;
    }

    private static boolean doesPublicCredentialsExists() {
	    if(!DeviceUtility.canUsePublicStorage()){
	        throw new AssertionError("Cannot check credentials without public storage access");
        }

        File publicCredentialsFile = new File(GalnetroActivity.getPublicPath() + FILENAME);

        // An empty file counts as absent.
        return publicCredentialsFile.exists() && publicCredentialsFile.length() > 0;
    }

    private static boolean canDecryptPublicCredentials(String prospectiveID) {
        if(!DeviceUtility.canUsePublicStorage()){
            throw new AssertionError("Cannot try decrypting credentials without public storage access");
        }

        //Check if lockfile cannot be locked
        String filename = GalnetroActivity.getPublicPath() + FILENAME;
        // If the file cannot be locked or read, decryption is assumed possible so that the current
        // ID is kept rather than discarded.
        if(!FileUtility.lockFile(filename)){
            return true;
        }

        String credentialsContent = FileUtility.getLockedFileContents(filename);
        FileUtility.unlockFile(filename);

        //Condition to ask about credentials ID
        if(credentialsContent != null) {
            //True if we can decrypt the credentials with the provided ID
            return StringEncryption.canDecrypt(credentialsContent, prospectiveID);
        }else{
            return true;
        }
    }

	//Save unique id of device
    private static void saveUniqueID(IDInformation idInformation, boolean internal) {
        String filePath = GalnetroActivity.getSavePath(internal) + UNIQUE_ID_FILENAME;

        if(!FileUtility.lockFile(filePath)){
            return;
        }

        try{
            JSONObject json = idInformation.getJSONRepresentation();
            FileUtility.writeLockedFile(filePath, json.toString());
        }catch (Exception ex) {
            Log.e(TAG, "Save of unique ID failed: " + ex.getMessage());
        }

        FileUtility.unlockFile(filePath);
    }

    private static void removeUniqueIDFile(boolean internal){
        String filePath = GalnetroActivity.getSavePath(internal) + UNIQUE_ID_FILENAME;
        FileUtility.deleteFile(filePath);
    }

	//endregion
	
	//Fin génération ID
	private static final String FILENAME = "CredentialsInfos.json";
	private static final String ACCESS_TOKEN = "access_token";
	private static final String REFRESH_TOKEN = "refresh_token";
	private static final String REFRESH_TOKEN_TIMESTAMP = "refresh_token_timestamp";
	private static final String RESIDENT_ID = "resident_id";
	private static final String PUBLIC_IDENTIFIER = "public_identifier";
	private static final String PICTURE_LINK = "picture";
	private static final String UNIQUE_ID_FILENAME = "UniqueID.json";

	private static String _accessToken = "";
	private static String _refreshToken = "";
	private static long _tokenTimestamp = 0l;
	private static int _residentId = UNKNOWN_RESIDENT;
	private static String _publicIdentifier = "";
	private static String _pictureLink = "";
	
	public static synchronized void resetCredential(Context context)
	{
		_accessToken = "";
		_refreshToken = "";
		_tokenTimestamp = DeviceUtility.getTimestampNow();
		_residentId = NO_ASSOCIATED_RESIDENT;
		_publicIdentifier = "";
		_pictureLink = "";
		
		save(context);
	}

	/**
	 * Resets every field first, so stale values never survive a failed read. Later reads overwrite
	 * earlier ones: when public storage is preferred the external file is read last, otherwise the
	 * internal file is. Only the last read's result is returned.
	 */
	private static boolean load(Context context)
	{
		_accessToken = "";
		_refreshToken = "";
		_tokenTimestamp = 0l;
		_residentId = UNKNOWN_RESIDENT;
		_publicIdentifier = "";
		_pictureLink = "";
		boolean success = false;


		//Public storage available but not preferred: read the external file first
		if(DeviceUtility.canUsePublicStorage() && !DeviceUtility.shouldUsePublicStorage()) {
			// Read first so that, on the same device, the internal file read below takes
			// precedence.
			success = loadFromFile(context, false);
		}

		//AutiTablock or public storage not preferred: internal file
		if(DeviceUtility.isAutitablock(context) || !DeviceUtility.shouldUsePublicStorage()) {
			success = loadFromFile(context, true);
		}

		//Public storage preferred: external file
		if(DeviceUtility.shouldUsePublicStorage()) {
			success = loadFromFile(context, false);
		}

		return success;
	}

	private static boolean loadFromFile(Context context, boolean internal){
        String filename = GalnetroActivity.getSavePath(internal) + FILENAME;
        if(!FileUtility.lockFile(filename)){
            return false;
        }

		String json = FileUtility.getLockedFileContents(filename);
		FileUtility.unlockFile(filename);

		if (json != null && !json.isEmpty())
		{
		    try {
		        if(!internal){
                    json = StringEncryption.decrypt(context, json);
                }

				JSONObject jsonObject = new JSONObject(json);

				// Absent or wrongly typed fields keep the defaults set by load.
				if(jsonObject.has(ACCESS_TOKEN) && jsonObject.get(ACCESS_TOKEN) instanceof String)
				    _accessToken = (String) jsonObject.get(ACCESS_TOKEN);

				// get throws when the key is missing, so a file without a refresh token fails the
				// whole load and returns false.
				if(jsonObject.get(REFRESH_TOKEN) instanceof String && !((String) jsonObject.get(REFRESH_TOKEN)).isEmpty())
				    _refreshToken = (String) jsonObject.get(REFRESH_TOKEN);
				
				// The timestamp is stored as a string by saveToFile, so a numeric value is ignored
				// here.
				if(jsonObject.has(REFRESH_TOKEN_TIMESTAMP) && jsonObject.get(REFRESH_TOKEN_TIMESTAMP) instanceof String)
				    _tokenTimestamp = Long.parseLong(jsonObject.getString(REFRESH_TOKEN_TIMESTAMP));
				
				if(jsonObject.has(RESIDENT_ID) && jsonObject.get(RESIDENT_ID) instanceof Integer)
				    _residentId = (int) jsonObject.get(RESIDENT_ID);
				else
				    _residentId = _refreshToken.isEmpty() ? NO_ASSOCIATED_RESIDENT : UNKNOWN_RESIDENT;
				
				if(jsonObject.has(PUBLIC_IDENTIFIER) && jsonObject.get(PUBLIC_IDENTIFIER) instanceof String)
				    _publicIdentifier = (String) jsonObject.get(PUBLIC_IDENTIFIER);

                if(jsonObject.has(PICTURE_LINK) && jsonObject.get(PICTURE_LINK) instanceof String)
                    _pictureLink = (String) jsonObject.get(PICTURE_LINK);

			} catch (Exception ex) {
                Log.e(TAG, "load failed (JSON Exception)");
                ex.printStackTrace();
				return false;
			}
		}

		// A missing or empty file counts as success, with the fields left at their defaults.
		return true;
	}
	
	private static boolean save(Context context)
	{
        // On this device both files are written, but only the internal write decides the result.
        if(DeviceUtility.isAutitablock(context)) {
            if(DeviceUtility.canUsePublicStorage()){
                saveToFile(context, false);
            }
            return saveToFile(context, true);
        }else{
            return saveToFile(context, !DeviceUtility.shouldUsePublicStorage());
        }
    }

    private static boolean saveToFile(Context context, boolean internal) {
        String filename = GalnetroActivity.getSavePath(internal) + FILENAME;
        if(!FileUtility.lockFile(filename)){
            return false;
        }

		JSONObject json = new JSONObject();

		try
		{
			json.put(REFRESH_TOKEN, _refreshToken);
			json.put(REFRESH_TOKEN_TIMESTAMP, Long.toString(_tokenTimestamp));
			json.put(RESIDENT_ID, _residentId);
			json.put(PUBLIC_IDENTIFIER, _publicIdentifier);
			json.put(PICTURE_LINK, _pictureLink);

			// The access token is written only to the internal file; the external file keeps only
			// the refresh data.
			if(internal)
			    json.put(ACCESS_TOKEN, _accessToken);

		}catch (Exception ex) {
			Log.e(TAG, "save failed (JSON Exception)");
			ex.printStackTrace();
			FileUtility.unlockFile(filename);
			return false;
		}

		//On ne chiffre que le fichier externe
		String result;
		try{
		    if(internal){
		        result = json.toString();
            }else {
                // The external file is encrypted, and loadFromFile decrypts it with the same
                // context.
                result = StringEncryption.encrypt(context, json.toString());
            }
        }catch(Exception ex){
            Log.e(TAG, "save failed (Encryption exception)");
            ex.printStackTrace();
            FileUtility.unlockFile(filename);
            return false;
        }

        FileUtility.writeLockedFile(filename, result);
        FileUtility.unlockFile(filename);

		return true;
	}
	
	public static synchronized boolean handleInformationsResponse(Context context, String jsonInformations)
	{
		boolean success = false;

		try
		{
			JSONObject json = new JSONObject(jsonInformations);
			
			// All four fields must be present; the casts throw on wrong types, which is caught and
			// returns false with the earlier field writes kept in memory.
			if (json.has(ACCESS_TOKEN) && json.has(RESIDENT_ID) && json.has(PUBLIC_IDENTIFIER) && json.has(PICTURE_LINK))
			{
				_accessToken = (String) json.get(ACCESS_TOKEN);
				_residentId = (int) json.get(RESIDENT_ID);
				_publicIdentifier = (String) json.get(PUBLIC_IDENTIFIER);
				_pictureLink = (String) json.get(PICTURE_LINK);
				
				save(context);
				
				success = true;
			}
			
		} catch (Exception e)
		{
			Log.e(TAG, "refresh token failed");
			e.printStackTrace();
		}
		
		return success;
	}
}
