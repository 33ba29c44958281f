// Stand-in for an obfuscated colour-picker library that no registry serves: a plain dialog in
// which the colour is typed as #AARRGGBB, with only the members ClockPreviewPreference uses.
package d.a.b;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.widget.EditText;

public class i {
	public final a_2 builder;

	public i(a_2 builder) {
		this.builder = builder;
	}

	/**
	 * Shows the picker starting at the builder's colour; OK hands the entered ARGB colour to the
	 * listener, and an entry that is no colour changes nothing.
	 */
	public void a(final b_2 listener) {
		final EditText edit = new EditText(builder.context);
		edit.setId(android.R.id.edit);
		edit.setText(String.format("#%08X", builder.b));
		new AlertDialog.Builder(builder.context)
				.setView(edit)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> {
					int color;
					try {
						color = Color.parseColor(edit.getText().toString().trim());
					} catch (IllegalArgumentException ex) {
						return;
					}
					listener.a(color);
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	public static class a_2 {
		public final Context context;
		/** Starting ARGB colour. */
		public int b;
		/** Picker options the caller sets; the plain dialog shows every colour as ARGB text. */
		public boolean c;
		public boolean d;
		public boolean g;
		public boolean h;

		public a_2(Context context) {
			this.context = context;
		}

		public i a() {
			return new i(this);
		}
	}

	public abstract static class b_2 {
		public abstract void a(int color);
	}
}
