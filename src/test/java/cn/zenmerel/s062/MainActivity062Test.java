package cn.zenmerel.s062;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.zenmerel.stubs.StubDevice;
import cn.zenmerel.testing.Bench;

@RunWith(RobolectricTestRunner.class)
public class MainActivity062Test {
    private Bench bench;
    private StubDevice device;

    @Before
    public void setUp() throws Exception {
        bench = new Bench();
        device = bench.device("s062");
    }

    @After
    public void tearDown() throws Exception {
        bench.stop();
    }

    @Test
    public void channelLevelsComeFromTheReport() {
        MainActivity062 screen = bench.open(MainActivity062.class, device.address);
        TextView chan1 = screen.findViewById(R.id.textView_chan1);
        Bench.waitFor("channel 1", () -> "High".equals(chan1.getText().toString()));
        assertEquals("Low", ((TextView) screen.findViewById(R.id.textView_chan2)).getText().toString());
        assertEquals("High", ((TextView) screen.findViewById(R.id.textView_chan3)).getText().toString());
    }
}
