/*
 * Gson data object for one field survey measurement, filled through setters and serialized under
 * the JSON keys named in each @SerializedName. Fields use boxed types, so an unset value stays
 * null, and by default Gson leaves null fields out of its output.
 */
package nu.obtalix.ct007.radresponderAPI;

import com.google.gson.annotations.SerializedName;

public class RadResponderFieldSurvey
{
    @SerializedName("eventId")
    protected Integer       eventId;

    /**
     * Sent as whatever string the caller sets; nothing here formats or checks it.
     */
    @SerializedName("collectionDate")
    protected String        collectionDate;

    /**
     * Serialized as a nested JSON object with latitude and longitude keys.
     */
    @SerializedName("coordinate")
    protected RadResponderCoordinate coordinate;

    @SerializedName("radiationType")
    protected String        radiationType;

    @SerializedName("radiationUnit")
    protected String        radiationUnit;

    @SerializedName("value")
    protected Double        value;
    
    @SerializedName("comment")
    protected String        comment;
    
    
    public void setValue(Double _value)
    {
        value = _value;
    }
    
    public void setEventId(Integer _eventId)
    {
        eventId = _eventId;
    }
    
    public void setCollectionDate(String _collectionDate)
    {
        collectionDate = _collectionDate;
    }
    
    public void setCoordinate(RadResponderCoordinate _coordinate)
    {
        coordinate = _coordinate;
    }
    
    public void setRadiationType(String _radiationType)
    {
        radiationType = _radiationType;
    }
    
    public void setRadiationUnit(String _radiationUnit)
    {
        radiationUnit = _radiationUnit;
    }
    
    public void setComment(String _comment)
    {
        comment = _comment;
    }
}
