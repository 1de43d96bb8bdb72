/*
 * Gson-serialized latitude and longitude pair; the @SerializedName values fix the JSON keys
 * whatever the fields are named.
 */
package nu.obtalix.ct007.radresponderAPI;

import com.google.gson.annotations.SerializedName;

public class RadResponderCoordinate
{
    @SerializedName("latitude")
    protected Double latitude;
    
    @SerializedName("longitude")
    protected Double longitude;
    
    
    public RadResponderCoordinate(Double _latitude, Double _longitude)
    {
        latitude = _latitude;
        longitude = _longitude;
    }
}
