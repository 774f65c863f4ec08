package com.sina.weibo.sdk.share;

/** Stand-in for the Weibo SDK's share callback in the form that the app implements. */
public interface WbShareCallback {
    void onWbShareSuccess();

    void onWbShareFail();

    void onWbShareCancel();
}
