/*
 * Runs the whole update on a new thread through an RxJava Observable. It downloads the firmware
 * for the current versions, joins its hex lines into one image, connects if needed, writes the
 * image through CH573OTAManager.update and reports the finished work to the server. Each stage
 * reports progress through show, which posts to the UI thread. The outcome reaches the Observer on
 * the main thread as onError with a message, or as onComplete. The leaving flag, together with
 * cancel() in onBackPressed, stops the work between steps.
 */
package cn.zenmerel.otaupdate;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cn.zenmerel.blelib.ch573.callback.ConnectStatus;
import cn.zenmerel.blelib.ch573.ota.CH573OTAManager;
import cn.zenmerel.blelib.exception.BLELibException;
import cn.zenmerel.blelib.utils.JYWebData;
import cn.zenmerel.blelib.utils.JYWebDownLoad;
import cn.zenmerel.blelib.utils.LogUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Firmware update for the device in the "address" extra: downloads the firmware the update server
 * offers, writes it to the device (erase, program, verify, end) and reports the update to the
 * server. Back cancels a running update.
 */
public class MainActivityOta extends AppCompatActivity {
    /**
     * Passed to connect as its timeout. connectAndWait waits one second longer so the manager's
     * own timeout fires first.
     */
    private static final long CONNECT_TIMEOUT_MS = 25000;
    private String address;
    private TextView tvStatus;
    private TextView tvProgress;
    private ProgressBar progressBar;
    /**
     * Written on the UI thread by onBackPressed and read on the update thread, hence volatile.
     */
    private volatile boolean leaving;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ota);
        address = getIntent().getStringExtra("address");
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Firmware Update");
        toolbar.setSubtitle(address != null ? address : "");
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        tvStatus = findViewById(R.id.tvStatus);
        tvProgress = findViewById(R.id.tvProgress);
        progressBar = findViewById(R.id.progressBar);
        startUpdate();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        leaving = true;
        // cancel makes update throw before its next frame. A download or connect already under way
        // runs on, and leaving stops the work once the connect returns.
        CH573OTAManager.getInstance().cancel();
        super.onBackPressed();
    }

    private void startUpdate() {
        // Read on the UI thread before the work starts and passed to both the download and the
        // final report.
        final String hw = JYWebData.getInstance().getHWVersion();
        final String sw = JYWebData.getInstance().getSWVersion();
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                // A one-element array lets the anonymous download callback hand its error message
                // back out. If no message arrived, the text reads "null".
                final String[] downloadError = new String[1];
                boolean downloaded = JYWebData.getInstance().get_firmware_server(JYWebData.getInstance().connected_mac, hw, sw, new JYWebDownLoad() {
                    @Override
                    public void onDownLoadStart() {
                        show("Downloading firmware...", 0, 0);
                    }

                    @Override
                    public void onDownLoadProgress(int currentSize, int totalSize) {
                        show("Downloading firmware...", currentSize, totalSize);
                    }

                    @Override
                    public void onDownLoadFinish() {
                        show("Download finished", 1, 1);
                    }

                    @Override
                    public void onError(String error) {
                        downloadError[0] = error;
                    }
                });
                if (!downloaded) {
                    // Returning right after emitter.onError keeps the later steps from running.
                    emitter.onError(new BLELibException("Download failed: " + downloadError[0]));
                    return;
                }
                byte[] image = toImage(JYWebData.getInstance().firmware);
                // An empty download would leave nothing for the erase and program steps to write.
                if (image.length == 0) {
                    emitter.onError(new BLELibException("The firmware is empty"));
                    return;
                }
                // A ready link to this address is reused. Otherwise this thread blocks in
                // connectAndWait until the link is ready or it throws.
                if (!CH573OTAManager.getInstance().isConnected(address)) {
                    connectAndWait();
                }
                if (leaving) {
                    emitter.onError(new BLELibException("Update cancelled"));
                    return;
                }
                // update blocks this thread through every exchange. Any BLELibException it throws
                // leaves subscribe, and RxJava delivers it to onError below.
                CH573OTAManager.getInstance().update(image, (step, current, total) -> show(step + "...", current, total));
                // The server is told only after update returns without throwing.
                JYWebData.getInstance().get_firmware_work_end(hw, JYWebData.getInstance().getSWVersionServer());
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(String s) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.d(e.getMessage());
                        tvStatus.setText(e.getMessage());
                        Toast.makeText(MainActivityOta.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onComplete() {
                        tvStatus.setText("Update succeeded");
                        Toast.makeText(MainActivityOta.this, "Update succeeded", Toast.LENGTH_LONG).show();
                    }
                });
    }

    /** Each line of the firmware is hex text. */
    private static byte[] toImage(List<String> lines) {
        // Lines are decoded in order and joined, so the image holds the firmware's bytes in line
        // order, with surrounding whitespace trimmed from each line.
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        for (String line : lines) {
            byte[] bytes = JYWebData.hexToBytes(line.trim());
            image.write(bytes, 0, bytes.length);
        }
        return image.toByteArray();
    }

    private void connectAndWait() throws BLELibException, InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        // Starts as the timeout message. A timeout, a disconnect before success, or an expired
        // wait leaves it unchanged, so each of them throws "Connect timeout".
        final String[] failure = {"Connect timeout"};
        CH573OTAManager.getInstance().connect(address, CONNECT_TIMEOUT_MS, new ConnectStatus() {
            @Override
            public void OnError(Throwable throwable) {
                failure[0] = throwable.getMessage();
                latch.countDown();
            }

            @Override
            public void OnConnecting() {
                show("Connecting...", 0, 0);
            }

            @Override
            public void OnConnectSuccess(String macAddress) {
                failure[0] = null;
                latch.countDown();
            }

            @Override
            public void onInvalidDevice(String macAddress) {
                failure[0] = "Not an updatable device";
                latch.countDown();
            }

            @Override
            public void OnConnectTimeout(String macAddress) {
                latch.countDown();
            }

            @Override
            public void OnDisconnect(String macAddress, int status) {
                latch.countDown();
            }
        });
        // The result of await is not checked. If the wait runs out, failure still holds its first
        // message and the method throws.
        latch.await(CONNECT_TIMEOUT_MS + 1000, TimeUnit.MILLISECONDS);
        if (failure[0] != null) {
            throw new BLELibException(failure[0]);
        }
    }

    private void show(final String status, final int current, final int total) {
        runOnUiThread(() -> {
            tvStatus.setText(status);
            // Percent is computed in long arithmetic: 512 of 2048 gives 51200 / 2048 = 25. A total
            // of 0, as in the connecting and download-start steps, shows 0 and no count text.
            progressBar.setProgress(total > 0 ? (int) (current * 100L / total) : 0);
            tvProgress.setText(total > 0 ? current + " / " + total : "");
        });
    }
}
