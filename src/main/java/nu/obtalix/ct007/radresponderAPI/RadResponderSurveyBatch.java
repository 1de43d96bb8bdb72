/*
 * Gson wrapper that serializes an array of field surveys under the fieldSurveys key.
 */
package nu.obtalix.ct007.radresponderAPI;

import com.google.gson.annotations.SerializedName;

public class RadResponderSurveyBatch
{
    @SerializedName("fieldSurveys")
    protected RadResponderFieldSurvey[] fieldSurveys;
}
