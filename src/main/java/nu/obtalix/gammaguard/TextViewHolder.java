/*
 * Holds two TextView references, name and address, with no behavior.
 */
package nu.obtalix.gammaguard;

import android.widget.TextView;

class TextViewHolder {
	TextView nameView;
	TextView addressView;
}
