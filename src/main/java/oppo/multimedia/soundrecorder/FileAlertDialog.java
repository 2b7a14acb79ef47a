/*
 * An AlertDialog that ignores dismiss() until setCanDismissed(true) or a back press allows it. It
 * also carries a separate handled flag that callers set and read.
 */
package oppo.multimedia.soundrecorder;

import android.app.AlertDialog;
import android.content.Context;

public class FileAlertDialog extends AlertDialog {

    private boolean mCanDismissed;

    private boolean mHandled;

    public FileAlertDialog(Context context) {
        super(context, 201523207);
    }

    @Override
    public void dismiss() {
        if (mCanDismissed)
            super.dismiss();
    }

    @Override
    public void onBackPressed() {
        // Set before the back handling so that the dismiss it leads to is not ignored.
        mCanDismissed = true;
        super.onBackPressed();
    }

    public void setCanDismissed(boolean canDismissed) {
        mCanDismissed = canDismissed;
    }

    public void setCanHandled(boolean canHandled) {
        mHandled = canHandled;
    }

    public boolean canHandled() {
        return mHandled;
    }
    
    public boolean canDismissed() {
        return mCanDismissed;
    }
    
}
