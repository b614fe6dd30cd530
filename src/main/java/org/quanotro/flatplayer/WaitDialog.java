/*
 * Shows a dialog that cannot be cancelled while one task runs on a new thread, then runs a second
 * task on the UI thread and closes the dialog. exec starts the thread before showing the dialog.
 * The UI-side task only runs later from the UI thread's queue, so show always comes first.
 */
package org.quanotro.flatplayer;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.view.Window;

public class WaitDialog {
    private final Activity mActivity;
    Dialog mDialog;

    public WaitDialog(Activity activity) {
        mActivity = activity;
        mDialog = new Dialog(mActivity);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(mActivity.getLayoutInflater().inflate(R.layout.wait_dialog, null));
        // Back and outside taps cannot close it, so hide() after the UI task is the only way it
        // goes away.
        mDialog.setCancelable(false);
    }

    /**
     * Either runnable may be null. The dialog is dismissed only after guiRunnable has finished.
     */
    public void exec(final Runnable threadRunnable, final Runnable guiRunnable){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if(threadRunnable != null) threadRunnable.run();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(guiRunnable != null) guiRunnable.run();
                        hide();
                    }
                });
            }
        });
        thread.start();
        mDialog.show();
    }

    private void hide(){
        // A screen destroyed meanwhile, by a rotation for one, has already torn the window down.
        // Android before 4.2 cannot tell, and dismisses as before.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !mActivity.isDestroyed()) {
            mDialog.dismiss();
        }
    }
}
