// The phone's managed dialogs of an activity (showDialog, dismissDialog, removeDialog): Robolectric's activity
// prepares a new dialog before it is created, prepares it only once and forgets it at removal without
// dismissing it; the phone runs the framework's own code: create, prepare at every show, dismiss at removal.
package standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Framework.class, realActivity).showDialog(id, args);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(Framework.class, realActivity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(Framework.class, realActivity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface Framework {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
