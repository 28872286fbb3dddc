// Stand-in for androidx.viewbinding:viewbinding (not served here): the type that the
// databinding classes implement.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
