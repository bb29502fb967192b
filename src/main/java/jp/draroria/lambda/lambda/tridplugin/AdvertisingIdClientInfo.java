/*
 * Looks up the device's advertising ID on a background thread and passes it to the Unity object
 * "GameController" through onCallbackTRID. The lookup blocks, so it runs in doInBackground, and
 * onPostExecute then sends the result from the main thread. An empty string is sent when ad
 * tracking is limited or when any of the caught failures occurs.
 */
package jp.draroria.lambda.lambda.tridplugin;

import android.os.AsyncTask;
import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class AdvertisingIdClientInfo {

    public static void getTRID() {
        // Below this API level the method returns without ever calling back to Unity.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.CUPCAKE) {
            return;
        }

        AsyncTask<Void, Void, String> adTask = new AsyncTask<Void, Void, String>(){
            @Override
            protected String doInBackground(Void... params) {
                String advertisingID = "";
                try
                {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayer.currentActivity);

                    //広告ID設定のLimit Ad Tracking(LAT)がtrueならば、空文字を返す
                    if(!adInfo.isLimitAdTrackingEnabled()) {
                        advertisingID = adInfo.getId();
                    }
                } catch (IOException e) {
                    //プラットフォームサーバーとの接続エラー
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    //利用できないメソッド実行
                    e.printStackTrace();
                } catch (GooglePlayServicesNotAvailableException e) {
                    //プラットフォームサービス利用不可、Google Play Servicesアップデートを促す
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    //プラットフォームサービス利用不可、ユーザーアカウント設定で復元可能
                    e.printStackTrace();
                } catch (NoClassDefFoundError e) {
                    //AdvertisingIdClientが存在しない場合
                    e.printStackTrace();
                }

                // Every catch path falls through to here, so Unity still gets a callback when the
                // lookup fails, including when the ads identifier classes are missing at runtime.
                return advertisingID;
            }

            @Override
            protected void onPostExecute(String advertisingID) {
                //unityに通知
                UnityPlayer.UnitySendMessage("GameController", "onCallbackTRID", advertisingID);
            }
        };
        adTask.execute();
    }
}
