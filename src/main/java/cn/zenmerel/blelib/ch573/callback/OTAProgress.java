package cn.zenmerel.blelib.ch573.callback;

/**
 * Progress of CH573OTAManager.update: step is "Erase", "Program", "Verify" or "End", and current
 * counts the bytes of the image done out of total.
 */
public interface OTAProgress {
    void onProgress(String step, int current, int total);
}
