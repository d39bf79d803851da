/*
 * Static entry points that forward to Credentials using the main activity from NativeUtility,
 * turning results into plain strings: stored tokens become JSON text, or the literal "null" when
 * there are none, and a failed device ID lookup becomes an empty string.
 */
package com.galnetro.commons.api.credentials;

import com.fennex.modules.NativeUtility;

import org.json.JSONObject;

public class CredentialsWrappers
{
	public static void saveCredentials(String token, String refreshToken, long refreshTokenTimestamp, int residentId, String publicIdentifier, String avatarPath)
	{
		Credentials.setCredential(token, refreshToken, refreshTokenTimestamp, residentId, publicIdentifier, avatarPath);
	}
	
	public static String loadCredentials()
	{
		JSONObject jsonCredentials = Credentials.getJSONRepresentation(NativeUtility.getMainActivity().getBaseContext());
		
		if (jsonCredentials != null)
			return jsonCredentials.toString();
		
		return "null";
	}
	
	public static String getUniqueDeviceID(){
		try{
			return Credentials.getUniqueDeviceID(NativeUtility.getMainActivity());
		}catch(IllegalAccessException ex){
			//No usable device ID
			return "";
		}
	}
}
