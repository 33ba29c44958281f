// Stand-in for an obfuscated support-library base activity that no registry serves.
// MainActivity needs nothing from it beyond a plain Activity.
package a.b.h.a;

import android.app.Activity;

public class j extends Activity {
}
