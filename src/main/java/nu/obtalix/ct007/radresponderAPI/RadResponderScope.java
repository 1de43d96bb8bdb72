package nu.obtalix.ct007.radresponderAPI;

/**
 * The OAuth scopes the app asks RadResponder for. Each carries the text sent for it in the scope
 * parameter of the authorization URL.
 */
public enum RadResponderScope
{
    CreateFieldSurvey("fieldsurvey.create"),
    CreateObservation("observation.create"),
    RequestEvents("events.read");

    final String scopeName;

    RadResponderScope(String _scopeName)
    {
        scopeName = _scopeName;
    }
}
