package nu.obtalix.gammaguard;

//Interface for listeners that wait for changes in settings
public interface SettingListener {
	/**
	 * Called with the changed setting's new value in string form.
	 */
	public abstract void onSettingChanged(String newValueString);
}
