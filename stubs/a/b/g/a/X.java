// Stand-in for an obfuscated support-library share-intent builder that no registry serves,
// with only the members ClockSettingsActivity's share row uses.
package a.b.g.a;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;

public class X {
	/** The activity that shares. */
	public Activity a;
	/** The share intent, a SEND from the start. */
	public Intent b;
	/** Chooser title. */
	public CharSequence c;
	/** To, cc and bcc addresses. */
	public ArrayList<String> d;
	public ArrayList<String> e;
	public ArrayList<String> f;
	/** Streams to share. */
	public ArrayList<Uri> g;

	public X(Activity activity) {
		a = activity;
		b = new Intent(Intent.ACTION_SEND);
	}

	/**
	 * Adds the values to the string-array extra already in the intent under that key.
	 */
	public void a(String key, ArrayList<String> values) {
		String[] old = b.getStringArrayExtra(key);
		ArrayList<String> all = new ArrayList<>();
		if (old != null)
			all.addAll(Arrays.asList(old));
		all.addAll(values);
		b.putExtra(key, all.toArray(new String[0]));
	}
}
