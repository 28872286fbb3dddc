// Stand-in for the ad SDK (not served here): the listener its ad managers report to.
package com.base.adsdk.ad;

public interface ListienerBack {
    void onClose(String data);

    void onError();

    void onAdShow(String data);

    void onSuccessful(String msg1, String msg2, String msg3);

    void onRewardArrived(boolean isCheckReward, String ecpm);
}
