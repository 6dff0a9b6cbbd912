/*
 * Callback contract for reporting a download's start, byte progress, completion or error.
 */
package cn.zenmerel.blelib.utils;

public interface JYWebDownLoad {
    void onDownLoadStart();

    void onDownLoadProgress(int currentSize, int totalSize);

    void onDownLoadFinish();

    void onError(String error);

}
