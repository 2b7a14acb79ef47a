// The phone's Activity.removeDialog(): Robolectric's activity forgets a managed dialog without dismissing it;
// the phone dismisses it first (its dismiss listener runs), then forgets it.
package standin;

import android.app.Activity;
import android.app.Dialog;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    @Implementation
    protected void removeDialog(int id) {
        Dialog dialog = getDialogById(id);
        if (dialog != null) {
            dialog.dismiss();
        }
        super.removeDialog(id);
    }
}
