/*
 * Reads the app's install referrer once. start opens a connection to the referrer service; when
 * setup finishes, the referrer string is read only for an OK code. The code and referrer, or an
 * empty string, are passed to the listener, and the connection is then closed.
 */
package com.branozo.onesdk;

import android.app.Activity;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;

public class MFInstallReferrerClient {
    static final String TAG = "MFInstallReferrerClient";
    private InstallReferrerClient referrerClient;
    private IUnityInstallReferrer listener;

    public MFInstallReferrerClient(Activity activity, IUnityInstallReferrer listener) {
        referrerClient = InstallReferrerClient.newBuilder(activity).build();
        this.listener = listener;
    }

    public void start(){
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode){
                String installReferrer = "";
                // Other setup codes are reported unchanged with an empty referrer.
                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    try {
                        if (referrerClient.isReady()) {
                            installReferrer = referrerClient.getInstallReferrer().getInstallReferrer();
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                        // A failed read is reported as SERVICE_UNAVAILABLE, with an empty referrer.
                        responseCode = InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE;
                    }
                }

                Log.i(TAG, String.format("code=%d, data=%s", responseCode, installReferrer));
                // The listener is optional; the result is still logged and the connection still
                // closed without it.
                if(listener != null)
                    listener.onReceive(responseCode, installReferrer);
                // Closing here means each start call yields at most one report.
                referrerClient.endConnection();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                // A disconnect is only logged: the listener is not called and no reconnect is
                // attempted.
                Log.e(TAG, "onInstallReferrerServiceDisconnected");
            }
        });
    }


}
