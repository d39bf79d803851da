/*
 * Holds a device ID with the package that created it and its creation timestamp, and converts it
 * to and from JSON for the unique ID file; Credentials keeps the older of two copies with
 * isOlderThan and uses equals to decide whether the files must be rewritten.
 */
package com.galnetro.commons.api.credentials;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

/**
 * Classe décrivant les informations nécessaires à la création d'un identifiant unique pour l'appareil courant.
 */
public class IDInformation {
    private static final String UNIQUE_IDENTIFIER = "uniqueID";
    private static final String UNIQUE_IDENTIFIER_INITIATOR = "uniqueIDInitiator";
    private static final String UNIQUE_IDENTIFIER_CREATION_DATE = "uniqueIDCreationDate";

    public String id = null;
    String initiatorPackage = null;
    public Long createdDate = null;

    IDInformation(String id, String initiatorPackage, Long createdDate) {
        this.id = id;
        this.initiatorPackage = initiatorPackage;
        this.createdDate = createdDate;
    }

    /**
     * Each key is read only when present with the expected type; otherwise the field stays null,
     * so a partial or malformed file yields an object with null fields instead of an exception. A
     * date parsed as an Integer, because it fits in one, is accepted like a Long.
     */
    IDInformation(JSONObject jsonRepresentation) throws JSONException{
        if(jsonRepresentation.has(IDInformation.UNIQUE_IDENTIFIER) && jsonRepresentation.get(IDInformation.UNIQUE_IDENTIFIER) instanceof String){
            this.id = jsonRepresentation.getString(IDInformation.UNIQUE_IDENTIFIER);
        }
        if(jsonRepresentation.has(IDInformation.UNIQUE_IDENTIFIER_INITIATOR) && jsonRepresentation.get(IDInformation.UNIQUE_IDENTIFIER_INITIATOR) instanceof String){
            this.initiatorPackage = jsonRepresentation.getString(IDInformation.UNIQUE_IDENTIFIER_INITIATOR);
        }
        if(jsonRepresentation.has(IDInformation.UNIQUE_IDENTIFIER_CREATION_DATE) && (jsonRepresentation.get(IDInformation.UNIQUE_IDENTIFIER_CREATION_DATE) instanceof Long || jsonRepresentation.get(IDInformation.UNIQUE_IDENTIFIER_CREATION_DATE) instanceof Integer)){
            this.createdDate = jsonRepresentation.getLong(IDInformation.UNIQUE_IDENTIFIER_CREATION_DATE);
        }
    }

    /**
     * Null fields are left out, so an object loaded from a partial file writes back the same
     * partial JSON.
     */
    JSONObject getJSONRepresentation() throws JSONException {
        JSONObject json = new JSONObject();

        if(this.id != null){
            json.put(UNIQUE_IDENTIFIER, this.id);
        }

        if(this.initiatorPackage != null){
            json.put(UNIQUE_IDENTIFIER_INITIATOR, this.initiatorPackage);
        }

        if(this.createdDate != null){
            json.put(UNIQUE_IDENTIFIER_CREATION_DATE, this.createdDate);
        }

        return json;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof IDInformation){
            final IDInformation other = (IDInformation) obj;
            // A field may be null, for example after loading from JSON without that key.
            return Objects.equals(this.id, other.id)
                    && Objects.equals(this.initiatorPackage, other.initiatorPackage)
                    && Objects.equals(this.createdDate, other.createdDate);
        }else{
            return false;
        }
    }

    /**
     * Dates 100 and 200 give true; if this date is null the result is false; if only the other
     * date is null, or other itself is null, the result is true, so a known date counts as older
     * than an unknown one.
     */
    boolean isOlderThan(IDInformation other) {
        if(this.createdDate != null && other != null && other.createdDate != null){
            return this.createdDate < other.createdDate;
        }else{
            //Si nous possédons une date de création, nous sommes plus vieux que un ID inconnu
            return this.createdDate != null;
        }
    }
}
