// Stand-in for an obfuscated support-library class that no registry serves.
// TextHelper.appendToBuilder only appends its i() label.
package a.b.h.g;

public class Ca {
	/**
	 * A short text label of this object.
	 */
	public String i() {
		return getClass().getSimpleName();
	}
}
