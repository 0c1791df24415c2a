/*
 * Decides at launch whether an existing player is still alive. When started with the notification
 * extra set, it shows a wait dialog, sends an ordered broadcast asking for a liveness reply, and
 * polls for the reply from a worker thread. If no receiver answers RESULT_OK within about five
 * seconds, it stops ContinuousPlayService and opens MainActivity. Without the extra it goes
 * straight to MainActivity. In every path the activity finishes itself.
 */
package com.dalnonix.nicodoplayer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

public class ContinuousPlayActivity extends Activity {
    /**
     * Set only while the wait spinner is up. It is cleared on the UI thread after dismissal.
     */
    private ProgressDialog mWaitDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The notification extra selects the liveness check. It defaults to false.
        boolean startService = getIntent().getBooleanExtra("notification", false);
        if (startService) {
            setWait(getString(R.string.message_download_movie_list));

            Intent intentBroadCast = new Intent("com.dalnonix.popupplayer.PLAYER_ALIVE_NOTIFICATION_ACTION");
            final ResultReceiver resultReceiver = new ResultReceiver();
            // The result receiver runs on its own thread, so it can record the answer while a
            // worker thread polls it below and this (main) thread draws the wait dialog.
            final HandlerThread handlerThread = new HandlerThread("nicoplayer_");
            handlerThread.start();
            Handler handler = new Handler(handlerThread.getLooper());
            // The initial result code is 0. The reply counts as alive only when a receiver sets it
            // to RESULT_OK.
            sendOrderedBroadcast(intentBroadCast, null, resultReceiver, handler, 0, null,
                    new Bundle());

            new Thread(new Runnable() {
                @Override
                public void run() {
                    int result = 0;
                    // At most 10 checks 500 ms apart, about 5 seconds in all, ending early once
                    // RESULT_OK is seen.
                    for (int cnt = 0; cnt < 10; cnt++) {
                        result = resultReceiver.getResult();
                        if (result == RESULT_OK) {
                            break;
                        }
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    final int answer = result;
                    // The answer is acted on in the main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Stops the looper thread that delivered the broadcast result.
                            handlerThread.quit();
                            if (mWaitDialog != null) {
                                try {
                                    // Dismiss errors are swallowed, and the field is cleared
                                    // either way.
                                    mWaitDialog.dismiss();
                                } catch( Exception e ) {
                                } finally {
                                    mWaitDialog = null;
                                }
                            }

                            // Without a confirmed reply, the continuous-play service is stopped
                            // and the main screen opened in its place.
                            if (answer != RESULT_OK)
                            {
                                // 連続再生サービス終了
                                stopService(new Intent(ContinuousPlayActivity.this, ContinuousPlayService.class));

                                // main起動
                                Intent mainIntent = new Intent(ContinuousPlayActivity.this, MainActivity.class);
                                startActivity(mainIntent);
                            }
                            finish();
                        }
                    });
                }
            }).start();
        }
        else {
            Intent mainIntent = new Intent(this, MainActivity.class);
            startActivity(mainIntent);
            finish();
        }
    }

    /**
     * Final receiver of the ordered broadcast. It runs after all other receivers and reads the
     * result code they left.
     */
    public class ResultReceiver extends BroadcastReceiver {
        /**
         * volatile so the polling thread sees the value written on the handler thread.
         */
        volatile int resultCode = 0;
        @Override
        public void onReceive(Context context, Intent intent) {
            this.resultCode = getResultCode();
        }

        public int getResult(){
            return this.resultCode;
        }
    }

    private void setWait(String message) {

        // Creates the spinner only once. Later calls while it exists do nothing.
        if (mWaitDialog == null) {

            mWaitDialog = new ProgressDialog(this);
            mWaitDialog.setMessage(message);
            mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Back cannot close the dialog. Only the cancel button can.
            mWaitDialog.setCancelable(false);
            mWaitDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            mWaitDialog.show();
        }
    }
}
