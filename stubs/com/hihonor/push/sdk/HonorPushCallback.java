// Stand-in for Honor's HonorPushCallback (Honor's push SDK is not served here). Written in Java,
// as the SDK is, so that Kotlin overrides may take the result as String or as Void?.
package com.hihonor.push.sdk;

public interface HonorPushCallback<T> {
    void onSuccess(T result);

    void onFailure(int code, String message);
}
