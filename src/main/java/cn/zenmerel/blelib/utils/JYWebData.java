/*
 * Keeps one process-wide store for Bluetooth LE scan results, per-device names and firmware
 * version state, and makes the blocking form-encoded HTTP POSTs that fill it from an update
 * server. Most request methods build their address through getUrl, which swaps the fixed host
 * prefix of the endpoint strings for a base read from shared preferences once init has supplied
 * the Application. Results are mostly published through shared fields such as mac_name, firmware,
 * status, firmware_hw_server, firmware_id and _firmware_sw rather than only returned. get_hw sets
 * https_is_ok, which later requests pass to getUrl, and get_firmware_work_end sends the
 * _firmware_sw that get_firmware_work_info stored.
 */
package cn.zenmerel.blelib.utils;

import android.app.Application;
import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Instances come from getInstance; the scan maps and filter settings are public fields that are
 * read and written directly.
 */
public class JYWebData {
    
    /**
     * Set by init; getServerBase uses the built-in base while it is null.
     */
    private Application application;
    
    /**
     * volatile so the double-checked locking in getInstance never hands another thread a reference
     * to a partly built object.
     */
    private static volatile JYWebData jyWebData = null;
    
    /**
     * Every endpoint string starts with the same prefix that getUrl replaces with the configured
     * base; register1 opens urlstr as written, without that replacement.
     */
    private String urlstr = "http://api-host.example:30060/ApiV1/register";
    private String urlstr_name = "http://api-host.example:30060/ApiV1/name";
    private String urlstr_hw = "http://api-host.example:30060/ApiV1/hw";
    private String urlstr_firmware = "http://api-host.example:30060/ApiV1/fw";
    private String urlstr_firmware_work = "http://api-host.example:30060/ApiV1/fw_work";
    private String urlstr_firmware_work_end = "http://api-host.example:30060/ApiV1/fw_end";
    private String urlstr_ac = "http://api-host.example:30060/ApiV1/ac";
    private String urlstr_ac_end = "http://api-host.example:30060/ApiV1/ac_end";
    public byte sw_minor;

    public String connected_mac = null; //连接成功的MAC地址
    // cc531853384f : JY-S060-MI63-RFLS-V3-A1 -40 db
    public Hashtable<String, String> advert_names = new Hashtable<>();      //实测蓝牙广播名字
    //cc531853384f : S060
    public Hashtable<String, String> mac_name = new Hashtable<>();          //服务器数据库名字
    /**
     * Per MAC, how many times get_name_server_ext stored a name from a 200 reply: the first stores
     * 0, each later one the previous value plus 1.
     */
    public Hashtable<String, Integer> mac_name_requset_count = new Hashtable<>();   //联网获取名字次数
    /**
     * Marks MACs whose name lookup is running in get_name_server, so concurrent calls for the same
     * MAC skip the network.
     */
    private final ConcurrentHashMap<String, Boolean> nameServerInFlight = new ConcurrentHashMap<>();
    /**
     * Lines of the last firmware reply, without line terminators; null after a failed request.
     */
    public List<String> firmware = null;
    /**
     * Reply body of get_register; set to "" when get_register throws and to null when
     * get_register_end throws.
     */
    public String status = null;        //注册状态
    /**
     * firmware_hw and firmware_sw hold versions set through the setters; firmware_hw_server gets
     * the first token of the get_hw_ext reply, and _firmware_sw and firmware_sw_server both get
     * the second token of the get_firmware_work_info reply.
     */
    private String firmware_hw = "";
    private String _firmware_sw = "";
    private String firmware_sw = "";
    private String firmware_hw_server = "";
    private String firmware_sw_server = "";
    /**
     * model is sent as the md field by get_firmware_work_info.
     */
    private String model = "S060";
    private String hw = "S060";
    /**
     * First token of the get_firmware_work_info reply; reset to "" before each 200 reply is
     * parsed.
     */
    public String firmware_id = "";
    // 串行化 get_hw 类标志
    private final Object hwLock = new Object();
    // 按 HTTPS 是否能访问值的 标志位
    private volatile boolean https_is_ok;
    
    /**
     * MAC to "name rssi" text as pushed by push_ble_device; get_ble_devices filters and lists
     * these entries.
     */
    public ConcurrentHashMap<String, String> ble_device_name_item = new ConcurrentHashMap<>();
    /**
     * MAC to the raw scan record of its latest advertisement; being a ConcurrentHashMap, it cannot
     * hold a null record.
     */
    public ConcurrentHashMap<String, byte[]> ble_device_broadcast = new ConcurrentHashMap<>();
    public boolean bleDeviceRssiFilterEnabled = false;
    /**
     * Inclusive lower bound used while bleDeviceRssiFilterEnabled is set: -80 is kept, -81
     * dropped, and entries whose RSSI can't be parsed count as -128 and are dropped.
     */
    public int bleDeviceRssiThreshold = -80;
    public boolean bleDeviceNameFilterEnabled = false;
    /**
     * Matched as a case-insensitive substring of the parsed device name; the empty default matches
     * every name.
     */
    public String bleDeviceNameFilterText = "";

    public void setHWVersion(String version) {
        firmware_hw = version;
    }

    public void setSWVersion(String version) {
        firmware_sw = version;
    }

    public String getHWVersion() {
        return firmware_hw;
    }

    public String getHWVersionServer() {
        return firmware_hw_server;
    }
    
    /**
     * Takes the last dot-separated part of firmware_hw_server as the patch number, e.g. "1.0.7"
     * gives 7. Values above 127 wrap in the byte cast ("1.0.200" gives -56), and a non-numeric
     * last part, as in "" or "1.0.x", makes parseInt throw, which yields 0.
     */
    public byte getHwPatch(){
        try {
            String[] parts = firmware_hw_server.split("\\.");
            return (byte) Integer.parseInt(parts[parts.length - 1]);
        }catch (Exception e) {
            return 0;
        }
    }

    public String getSWVersion() {
        return firmware_sw;
    }

    public String getSWVersionServer() {
        return firmware_sw_server;
    }
    
    /**
     * The unsynchronized null test avoids locking once the instance exists, and the second test
     * inside the lock stops two threads that both saw null from each creating an instance.
     */
    public static JYWebData getInstance(){
        if (jyWebData == null){
            synchronized (JYWebData.class){
                if (jyWebData == null) {
                    jyWebData = new JYWebData();
                }
            }
        }
        return jyWebData;
    }
    
    /**
     * Must run before the request methods if the server base is to come from the app's preferences
     * rather than the default.
     */
    public void init (Application application){
        this.application = application;
    }

    /**
     * Posts a fixed name, hardware string and MAC to urlstr (HttpURLConnection switches to POST
     * once output is enabled), then reads the first four bytes of the reply as a big-endian int
     * and logs it.
     */
    public void register1(String receive) {
        URL url;
        HttpURLConnection urlConnection = null;
        DataInputStream dataInputStream = null;
        OutputStream outputStream = null;
        try {
            url = new URL(urlstr);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);

            //post
            outputStream = urlConnection.getOutputStream();
            String content = new String();
            content += "name=" + "S060";
            content += "&hw=" + "HW0.0.1";
            String mac_addr = "20:40:34:44:22:12";
            content += "&mac=" + mac_addr;
            byte b[] = content.getBytes();
            outputStream.write(b);

            // 读取响应
            InputStream inputStream = urlConnection.getInputStream();
            dataInputStream = new DataInputStream(inputStream);

            try {
                // readInt needs four bytes; a shorter reply throws EOFException, which is logged
                // here while the finally block still closes both streams.
                int i = dataInputStream.readInt();
                LogUtil.d(":" + i);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                inputStream.close();
                outputStream.close();
            }
        } catch (IOException e) {
            LogUtil.d("register1 Failed: " + e.getMessage());
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {}
            }
            if (urlConnection != null){
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Falls back to the MAC itself when no server name is cached, so for a non-null MAC the result
     * is never null.
     */
    public String get_name(String mac) {
        String temp;
        temp = mac_name.get(mac);
        if (temp == null) {
            return mac;
        } else {
            return temp;
        }
    }
    /**
     * Upper-case hex with two digits per byte, e.g. {0x1F, (byte)0xA0} gives "1FA0"; returns null
     * for null and "" for an empty array.
     */
    public static String byteArrayToHexStr(byte[] byteArray) {
        if (byteArray == null){
            return null;
        }
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[byteArray.length * 2];
        for (int j = 0; j < byteArray.length; j++) {
            // Masking with 0xFF turns the signed byte into 0..255 so the shift picks the high
            // nibble rather than sign bits.
            int v = byteArray[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Later pushes for the same MAC replace both the text and the record. The text is name, a
     * space, then rssi, so get_ble_devices can read an RSSI only when rssi itself ends in a number
     * followed by "db", e.g. "-40 db". A null scanRecord makes the second put throw
     * NullPointerException after the text is already stored.
     */
    public void push_ble_device(String mac, String name, String rssi, byte[] scanRecord) {
        // name 经常是不带mac的
        // 000000 : BT hci_status(0x10)
        // V3-A1 -52 db
        // 5c9309233466 : JY-S060-MI63-RFLS-V3-A1 -40 db

        ble_device_name_item.put(mac, name + " " + rssi);
        ble_device_broadcast.put(mac, scanRecord);
    }

    public void push_advert_name(String mac, String advert_name){
        advert_names.put(mac, advert_name);
    }

    public String get_advert_name(String mac){
        return advert_names.get(mac);
    }

    /**
     * Builds "mac name rssi" lines from ble_device_name_item, leaving out the connected device and
     * anything an enabled filter rejects. Order follows the map's iteration order, not scan order.
     */
    public ArrayList<String> get_ble_devices() {
        ArrayList<String> item_find = new ArrayList<>();
        for (Iterator<Map.Entry<String, String>> it = ble_device_name_item.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> item = it.next();
            String mac = item.getKey();
            String value = item.getValue();
            // connected_mac may be null; equals on the non-null key is then false, so nothing is
            // skipped.
            if (mac.equals(connected_mac)) {
                continue;
            }
            if (bleDeviceRssiFilterEnabled) {
                int rssi = parseRssiFromValue(value);
                if (rssi < bleDeviceRssiThreshold) {
                    continue;
                }
            }
            if (bleDeviceNameFilterEnabled) {
                String deviceName = parseNameFromValue(value);
                if (deviceName == null || !deviceName.toLowerCase().contains(bleDeviceNameFilterText.toLowerCase())) {
                    continue;
                }
            }
            item_find.add(mac + " " + value);
        }
        // "NONE" is appended after the devices on every call, so the list is never empty: with no
        // devices it is just ["NONE"].
        item_find.add("NONE");
        return item_find;
    }

    /**
     * Expects the stored text to end in "<number> db", e.g. "JY-S060 -40 db" gives -40. Fewer than
     * three tokens, a last token other than "db" in any case, or a non-integer before it all give
     * -128.
     */
    private int parseRssiFromValue(String value) {
        String[] parts = value.trim().split("\\s+");
        if (parts.length < 3) {
            return -128;
        }
        if (!"db".equalsIgnoreCase(parts[parts.length - 1])) {
            return -128;
        }
        try {
            return Integer.parseInt(parts[parts.length - 2]);
        } catch (NumberFormatException e) {
            return -128;
        }
    }

    /**
     * Drops the last two whitespace-separated tokens (the RSSI and "db") and rejoins the rest with
     * single spaces: "JY  S060 -40 db" gives "JY S060". With two tokens or fewer the whole text
     * comes back unchanged, e.g. "S060 -40" stays "S060 -40".
     */
    private String parseNameFromValue(String value) {
        String[] parts = value.trim().split("\\s+");
        if (parts.length <= 2) {
            return value;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length - 2; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    public void set_connected_mac(String mac){
        this.connected_mac = mac;
    }

    /**
     * Clears cached names and counts so the next get_name_server call for any MAC queries the
     * server again; in-flight markers are left alone.
     */
    public void reset_name_server() {
        mac_name.clear();
        mac_name_requset_count.clear();
    }

    /**
     * Returns "ok" or null, not the name; on a 200 reply the name lands in mac_name. putIfAbsent
     * lets only one thread per MAC run the lookup, and a second caller meanwhile gets whatever
     * mac_name holds, possibly null. The finally block removes the marker even when the lookup
     * throws, so a MAC never stays marked.
     */
    public String get_name_server(String mac){
        if (nameServerInFlight.putIfAbsent(mac, Boolean.TRUE) != null) {
            return mac_name.get(mac);
        }
        try {
            // Tries with ssl true, and only when that returns null (the request threw) tries once
            // more with ssl false.
            String retval = get_name_server_ext(mac, true);
            if (retval == null) {
                retval = get_name_server_ext(mac, false);
            }
            return retval;
        } finally {
            nameServerInFlight.remove(mac);
        }
    }

    /**
     * Goes to the network only while the cached name is missing or still equals the MAC; otherwise
     * returns "ok" at once. Returns "ok" once the exchange completes, even when a non-200 status
     * leaves the cache unchanged, and null when any step throws.
     */
    public String get_name_server_ext(String mac, boolean ssl){
        // 数据库中还没有名字，或名字仍是 mac 时才联网获取
        if (mac_name.get(mac) == null || mac.equals(mac_name.get(mac))) {

            URL url;
            HttpURLConnection urlConnection = null;
            BufferedWriter out = null;
            BufferedReader in = null;
            
            try{
                url = getUrl(ssl, urlstr_name);       // 自动升级 HTTP->HTTPS 协议
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST"); // 设置请求方式为POST
                urlConnection.setDoOutput(true); // 允许输出
                urlConnection.setDoInput(true); // 允许输入
                urlConnection.setUseCaches(false); // 不使用缓存
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); // 配置请求Content-Type
                urlConnection.connect();

                // post
                String content = "id=" + mac;
                LogUtil.d(content);
                out = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream()));
                out.write(content); // post的关键所在！
                out.flush();
                
                if (urlConnection.getResponseCode() == 200) { // 判断请求是否成功
                    // 获取响应
                    in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String line;
                    String result = "";
                    // 循环读取流
                    while ((line = in.readLine()) != null) {
                        // Lines are joined without separators, so a reply of the lines "S0" and
                        // "60" is cached as "S060".
                        result += line;
                    }
                    // 返回为空时用 mac 作为名字
                    if ((result.equals(""))) {
                        // An empty 200 reply caches the MAC itself, which keeps the entry eligible
                        // for another lookup on a later call.
                        result = mac;
                    }
                    int count = 0;
                    if (mac_name_requset_count.get(mac) == null){
                        count = 0;
                    }else{
                        count = mac_name_requset_count.get(mac) + 1;
                    }
                    mac_name_requset_count.put(mac, count);

                    // 同步返回 name
                    mac_name.put(mac, result);
                    LogUtil.d(mac_name.get(mac));
                }
                // The finally block still closes the streams and disconnects before this value
                // reaches the caller.
                return "ok";
            } catch (Exception e) {
                LogUtil.d("get_name_server_ext Failed: " + e.getMessage());
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e){}
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e){}
                }
                if (urlConnection != null){
                    urlConnection.disconnect();
                }
            }
            return null;                // 网络无畅通 或者 http服务无相应 
        } else { // 有了数据库了，不要去网页上刷啦
            return "ok"; 
        }
    }

    // 统一改用 HTTPS 服务器地址
    private URL getUrl(boolean httpOk, String requestStr) throws MalformedURLException {
        String targetStr = requestStr.replace("http://api-host.example:30060", getServerBase());
        return new URL(targetStr);
    }

    /**
     * The update server's base address: the "server" setting in the app's "jywebdata" settings,
     * or https://update-host.example when it is not set.
     */
    private String getServerBase() {
        String base = "https://update-host.example";
        // Before init the application is null and the default base is used without reading
        // preferences.
        return application == null ? base
                : application.getSharedPreferences("jywebdata", Context.MODE_PRIVATE).getString("server", base);
    }
    /**
     * Posts id, hw and sw unencoded and without setting timeouts; on 200 replaces firmware with
     * the reply lines and returns true. A non-200 status returns false and leaves firmware as it
     * was, while any exception sets it to null.
     */
    public boolean get_firmware_server(String mac, String hw, String sw) {
        URL url;
        HttpURLConnection urlConnection = null;
        BufferedWriter out = null;
        BufferedReader in = null;
        boolean retval = false;
        try {
            url = getUrl(https_is_ok, urlstr_firmware);       // 自动升级 HTTP->HTTPS 协议
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST"); // 设置请求方式为POST
            urlConnection.setDoOutput(true); // 允许输出
            urlConnection.setDoInput(true); // 允许输入
            urlConnection.setUseCaches(false); // 不使用缓存
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); // 配置请求Content-Type
            urlConnection.connect();
            
            String content = "id=" + mac + "&hw=" + hw + "&sw=" + sw;
            LogUtil.d(content);
            out = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream()));
            out.write(content); // post的关键所在！
            // Closing the writer also closes the request body stream, ending the body before
            // getResponseCode waits for the status.
            out.close();

            if (urlConnection.getResponseCode() == 200) { // 判断请求是否成功
                firmware = new ArrayList<>();
                // 获取响应
                in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line;
                // 循环读取流
                while ((line = in.readLine()) != null) {
                    firmware.add(line);
                }
                retval = true;
            }
        } catch (Exception e) {
            LogUtil.d("get_firmware_server Request Failed....");
            LogUtil.d(e.getMessage());
            firmware = null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {}
            }
            if (urlConnection != null){
                urlConnection.disconnect();
            }
        }
        return retval;
    }

    /**
     * Like the three-argument form but URL-encodes the fields as UTF-8, uses longer timeouts and
     * reports through jyWebDownLoad. It makes up to MAX_RETRIES + 1 = 4 attempts; a 200 reply
     * returns true after onDownLoadFinish, and every false return first sets firmware to null and
     * calls onError once.
     */
    public boolean get_firmware_server(String mac, String hw, String sw, JYWebDownLoad jyWebDownLoad) {
            URL url;
            HttpURLConnection urlConnection = null;
            BufferedWriter out = null;
            BufferedReader in = null;
            final int MAX_RETRIES = 3;  // 最大重试次数
            final int TIMEOUT_CONNECT = 15000;  // 连接超时15秒
            final int TIMEOUT_READ = 60000;     // 读取超时60秒
        
        // retry runs 0..3, so the logs show attempts 1/4 to 4/4; a non-200 status moves straight
        // to the next attempt without the one-second pause the exceptions get.
        for (int retry = 0; retry <= MAX_RETRIES; retry++) {
            try {
                url = getUrl(https_is_ok, urlstr_firmware);       // 自动升级 HTTP->HTTPS 协议
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST"); // 设置请求方式为POST
                urlConnection.setDoOutput(true); // 允许输出
                urlConnection.setDoInput(true); // 允许输入
                urlConnection.setUseCaches(false); // 不使用缓存
                urlConnection.setConnectTimeout(TIMEOUT_CONNECT);  // 连接超时15秒
                urlConnection.setReadTimeout(TIMEOUT_READ);        // 读取超时60秒
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); // 配置请求Content-Type
                
                // 对URL参数进行编码，避免特殊字符问题
                String content = "id=" + URLEncoder.encode(mac, "UTF-8") + 
                               "&hw=" + URLEncoder.encode(hw, "UTF-8") + 
                               "&sw=" + URLEncoder.encode(sw, "UTF-8");
                LogUtil.d("get_firmware_server retry=" + (retry + 1) + "/" + (MAX_RETRIES + 1) + " body=" + content);
                
                out = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
                out.write(content); // post的关键所在！
                out.flush();
                // Closing the writer ends the body; getResponseCode then waits for the status
                // under the 60-second read timeout.
                out.close();

                int responseCode = urlConnection.getResponseCode();
                if (responseCode == 200) { // 判断请求是否成功
                    // 获取 Content-Length 头部
                    int contentLength = urlConnection.getContentLength();
                    LogUtil.d("get_firmware_server contentLength=" + contentLength);
                    
                    // Each 200 attempt starts a new list and calls onDownLoadStart again, so a
                    // read that fails midway and is retried restarts both the list and the
                    // progress.
                    firmware = new ArrayList<>();
                    // 获取响应
                    in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                    String line;
                    int totalBytesRead = 0;
                    int linesRead = 0;
                    
                    // 通知开始下载
                    jyWebDownLoad.onDownLoadStart();
                    
                    // 循环读取流
                    while ((line = in.readLine()) != null) {
                        firmware.add(line);
                        linesRead++;
                        // Counts characters of each line without its terminator, while
                        // getContentLength is in bytes, so progress can end short of the total:
                        // two 10-character lines ending in CRLF report 20 of 24.
                        totalBytesRead += line.length();
                        
                        // 回调进度信息
                        if (contentLength > 0) {
                            jyWebDownLoad.onDownLoadProgress(totalBytesRead, contentLength);
                        } else {
                            // Reached when getContentLength is -1 (unknown) or 0; progress is then
                            // the line count with a total of 0.
                            jyWebDownLoad.onDownLoadProgress(linesRead, 0);
                        }
                    }
                    
                    in.close();
                    // 注意：不要在finally中重复close，这里已经手动close了
                    
                    LogUtil.d("get_firmware_server success lines=" + linesRead + " bytes=" + totalBytesRead);
                    // 通知下载完成
                    jyWebDownLoad.onDownLoadFinish();
                    // The finally block below still disconnects before true is returned.
                    return true;
                } else {
                    // HTTP错误，直接进入下一次重试
                    LogUtil.d("get_firmware_server responseCode=" + responseCode);
                }
                
            } catch (SocketTimeoutException e) {
                LogUtil.d("get_firmware_server timeout retry=" + (retry + 1) + "/" + (MAX_RETRIES + 1) + " " + e.getMessage());
                // The pause is skipped after the last attempt, so a final timeout falls straight
                // through to the failure report.
                if (retry < MAX_RETRIES) {
                    try {
                        Thread.sleep(1000);  // 等待1秒后重试
                    } catch (InterruptedException ie) {
                        // Restoring the interrupt flag lets code further up the stack see the
                        // interruption after this method returns false.
                        Thread.currentThread().interrupt();
                        LogUtil.d("get_firmware_server interrupted");
                        firmware = null;
                        jyWebDownLoad.onError("\u4e0b\u8f7d\u88ab\u4e2d\u65ad");
                        return false;
                    }
                }
            } catch (UnknownHostException e) {
                // UnknownHostException is not a SocketException, so it reaches this clause and
                // ends all attempts at once instead of retrying.
                LogUtil.d("get_firmware_server DNS error: " + e.getMessage());
                firmware = null;
                jyWebDownLoad.onError("DNS\u89e3\u6790\u5931\u8d25: " + e.getMessage());
                return false;
            } catch (SocketException e) {
                LogUtil.d("get_firmware_server socket error retry=" + (retry + 1) + "/" + (MAX_RETRIES + 1) + " " + e.getMessage());
                if (retry < MAX_RETRIES) {
                    try {
                        Thread.sleep(1000);  // 等待1秒后重试
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        LogUtil.d("get_firmware_server interrupted");
                        firmware = null;
                        jyWebDownLoad.onError("\u4e0b\u8f7d\u88ab\u4e2d\u65ad");
                        return false;
                    }
                }
            } catch (Exception e) {
                // Any other exception, such as an IOException while reading the body, is retried
                // the same way as timeouts and socket errors.
                LogUtil.d("get_firmware_server error retry=" + (retry + 1) + "/" + (MAX_RETRIES + 1) + " " + e.getMessage());
                if (retry < MAX_RETRIES) {
                    try {
                        Thread.sleep(1000);  // 等待1秒后重试
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        LogUtil.d("get_firmware_server interrupted");
                        firmware = null;
                        jyWebDownLoad.onError("\u4e0b\u8f7d\u88ab\u4e2d\u65ad");
                        return false;
                    }
                }
            } finally {
                // 确保资源被正确关闭
                if (urlConnection != null) {
                    // Nulling the reference means a later attempt that fails before openConnection
                    // does not disconnect this connection a second time.
                    urlConnection.disconnect();
                    urlConnection = null;
                }
            }
        }
        
        // 所有重试都失败
        LogUtil.d("get_firmware_server failed after " + (MAX_RETRIES + 1) + " retries");
        // Reached only after four attempts that each ended in a non-200 status, a timeout, a
        // socket error or another retried exception.
        firmware = null;
        jyWebDownLoad.onError("\u4e0b\u8f7d\u5931\u8d25, \u5df2\u91cd\u8bd5" + (MAX_RETRIES + 1) + "\u6b21");
        return false;
    }

    /**
     * Lower-case hex, two digits per byte: for a Byte argument %x treats negatives as unsigned, so
     * {0x0A, (byte)0xFF} gives "0aff". A null array throws NullPointerException.
     */
    private String bytesToHex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            result.append(String.format("%02x", b));    //这个总是得到两位长
        }
        return result.toString();
    }
    /**
     * Parses hex as an int and keeps the low eight bits: "bc" gives 188, which casts to -68.
     * Non-hex text throws NumberFormatException.
     */
    public static byte hexToByte(String hexString) {
        return (byte) Integer.parseInt(hexString, 16);
    }
    /**
     * An odd-length string gets a leading "0", so "abc" becomes "0abc" and yields {0x0A,
     * (byte)0xBC}; "" yields an empty array.
     */
    public static byte[] hexToBytes(String hex) {
        int l = hex.length();
        int i1 = 0;
        if ((l % 2) == 1) {
            l += 1;
            hex = "0" + hex;
        }
        byte[] rawData = new byte[l / 2];
        for (int count = 0; count < l; count += 2) {
            String codeName = hex.substring(count, count + 2);
            byte coder = hexToByte(codeName);
            rawData[i1] = coder;
            i1 ++;
        }
        return rawData;
    }

    /**
     * Sends id and the hex of status_byte unencoded; on 200 stores the joined reply lines in
     * status and returns true. A non-200 status returns false with status unchanged, and an
     * exception sets status to "" and returns false.
     */
    public boolean get_register(String mac, byte[] status_byte) {
        URL url;
        HttpURLConnection urlConnection = null;
        BufferedWriter out = null;
        BufferedReader in = null;
        boolean retval = false;
        try {
            url = getUrl(https_is_ok, urlstr_ac);       // 自动升级 HTTP->HTTPS 协议
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST"); // 设置请求方式为POST
            urlConnection.setDoOutput(true); // 允许输出
            urlConnection.setDoInput(true); // 允许输入
            urlConnection.setUseCaches(false); // 不使用缓存
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); // 配置请求Content-Type
            urlConnection.connect();

            // status_byte goes through bytesToHex, so a null array throws inside the try and takes
            // the exception path.
            String content = "id=" + mac + "&status=" + bytesToHex(status_byte);
            LogUtil.d(content);
            out = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream()));
            out.write(content); // post的关键所在！
            out.flush();

            if (urlConnection.getResponseCode() == 200) { // 判断请求是否成功
                // 获取响应
                in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line;
                String result = "";
                // 循环读取流
                while ((line = in.readLine()) != null) {
                    result += line;
                }
                in.close();
                status = result;
                retval = true;
            }
        } catch (Exception e) {
            LogUtil.d("get_register Failed: " + e.getMessage());
            status = "";
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {}
            }
            if (urlConnection != null){
                urlConnection.disconnect();
            }
        }
        return retval;
    }

    /**
     * Same request shape as get_register but to urlstr_ac_end; the reply is only logged, and only
     * an exception touches status, setting it to null.
     */
    public boolean get_register_end(String mac, byte[] status_byte) {
        URL url;
        HttpURLConnection urlConnection = null;
        BufferedWriter out = null;
        BufferedReader in = null;
        boolean retval = false;
        try {
            url = getUrl(https_is_ok, urlstr_ac_end);       // 自动升级 HTTP->HTTPS 协议
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST"); // 设置请求方式为POST
            urlConnection.setDoOutput(true); // 允许输出
            urlConnection.setDoInput(true); // 允许输入
            urlConnection.setUseCaches(false); // 不使用缓存
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); // 配置请求Content-Type
            urlConnection.connect();

            String content = "id=" + mac + "&status=" + bytesToHex(status_byte);
            LogUtil.d(content);
            out = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream()));
            out.write(content); // post的关键所在！
            out.flush();

            if (urlConnection.getResponseCode() == 200) { // 判断请求是否成功
                // 获取响应
                in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line;
                String result = "";
                // 循环读取流
                while ((line = in.readLine()) != null) {
                    result += line;
                }
                in.close();
                LogUtil.d(result);
                retval = true;
            }
        } catch (Exception e) {
            LogUtil.d("get_register_end Failed: " + e.getMessage());
            status = null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {}
            }
            if (urlConnection != null){
                urlConnection.disconnect();
            }
        }
        return retval;
    }
    
    /**
     * Posts the hw argument with connected_mac as id and _firmware_sw as sw, so
     * get_firmware_work_info needs to have stored a version first, otherwise sw is sent as "".
     * Failures and non-200 replies are only logged.
     */
    public void get_firmware_work_end(String hw, String sw) {
        URL url;
        HttpURLConnection urlConnection = null;
        BufferedWriter out = null;
        BufferedReader in = null;

        try {
            url = getUrl(https_is_ok, urlstr_firmware_work_end);       // 自动升级 HTTP->HTTPS 协议
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST"); // 设置请求方式为POST
            urlConnection.setDoOutput(true); // 允许输出
            urlConnection.setDoInput(true); // 允许输入
            urlConnection.setUseCaches(false); // 不使用缓存
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); // 配置请求Content-Type
            urlConnection.connect();

            // A null connected_mac is concatenated as the text "null".
            String content = "id=" + connected_mac + "&hw=" + hw + "&sw=" + _firmware_sw;
            LogUtil.d(content);
            out = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream()));
            out.write(content); // post的关键所在！
            out.flush();

            if (urlConnection.getResponseCode() == 200) {
                // 获取响应
                in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String result = "";
                String line;
                // 循环读取流
                while ((line = in.readLine()) != null) {
                    result += line;
                }
                in.close();
                LogUtil.d(result);
            }
        } catch (Exception e) {
            LogUtil.d("get_firmware_work_end Failed: " + e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {}
            }
            if (urlConnection != null){
                urlConnection.disconnect();
            }
        }
    }
//    ------------------------------注册码的获取与效验---------------------
    public String get_hw(String receive){
        // hwLock serializes calls so the two attempts and the https_is_ok write of one call do not
        // interleave with another call's.
        synchronized (hwLock) {
            // 先按 ssl 方式请求，失败后再请求一次
            String result = get_hw_ext(receive, true);
            // Only a null result (the ssl attempt threw) sets https_is_ok to false; a "" result
            // from a non-200 status still counts as success and sets it true.
            if (result == null) {
                result = get_hw_ext(receive, false);
                https_is_ok = false;
            } else {
                https_is_ok = true;
            }
            return result;
        }
    }

    /**
     * Returns the first space-separated token of the joined 200 reply, also stored in
     * firmware_hw_server; "" for a non-200 status with firmware_hw_server unchanged; null when any
     * step throws, which get_hw uses to decide on a second attempt.
     */
    public String get_hw_ext(String receive, boolean ssl) {
        URL url;
        HttpURLConnection urlConnection = null;
        BufferedWriter out = null;
        BufferedReader in = null;
        String result = "";
        
        try {
            url = getUrl(ssl, urlstr_hw);       // 自动升级 HTTP->HTTPS 协议
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST"); // 设置请求方式为POST
            urlConnection.setDoOutput(true); // 允许输出
            urlConnection.setDoInput(true); // 允许输入
            urlConnection.setUseCaches(false); // 不使用缓存
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); // 配置请求Content-Type
            urlConnection.connect();

            String content = "&id=" + receive;
            LogUtil.d(content);
            out = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream()));
            out.write(content); // post的关键所在！
            out.flush();

            if (urlConnection.getResponseCode() == 200) {
                // 获取响应
                in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                result = "";
                String line;
                // 循环读取流
                while ((line = in.readLine()) != null) {
                    result += line;
                }
                // A reply of "1.0.3 build" stores "1.0.3", which getHwPatch then reads as 3; an
                // empty reply stores "".
                firmware_hw_server = result.split(" ")[0];
                LogUtil.d(firmware_hw_server);
                return firmware_hw_server;
            } else {
                return "";
            }
        } catch (Exception e) {
            LogUtil.d("get_hw Failed: " + e.getMessage());
            return null; // 异常时返回 null
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {}
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {}
            }
            if (urlConnection != null){
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Posts md, id, hw and sw without encoding or timeouts. A 200 reply such as "A12 2.1.0" sets
     * firmware_id to "A12" and both _firmware_sw and firmware_sw_server to "2.1.0"; failures are
     * only logged.
     */
    public void get_firmware_work_info(String hw, String sw) {
        URL url;
        HttpURLConnection urlConnection = null;
        BufferedWriter out = null;
        BufferedReader in = null;

        try {
            url = getUrl(https_is_ok, urlstr_firmware_work);       // 自动升级 HTTP->HTTPS 协议
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST"); // 设置请求方式为POST
            urlConnection.setDoOutput(true); // 允许输出
            urlConnection.setDoInput(true); // 允许输入
            urlConnection.setUseCaches(false); // 不使用缓存
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); // 配置请求Content-Type
            urlConnection.connect();

            //post
            String content = "md=" + model +
                    "&id=" + connected_mac +
                    "&hw=" + hw +
                    "&sw=" + sw;
            LogUtil.d(content);
            out = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream()));
            out.write(content); // post的关键所在！
            // Closing the writer ends the body before the status is read.
            out.close();

            if (urlConnection.getResponseCode() == 200) {
                // 获取响应
                in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String result = "";
                String line;
                firmware_id = "";
                // 循环读取流
                while ((line = in.readLine()) != null) {
                    result += line;
                }
                firmware_id = result.split(" ")[0];
                // With a single-token reply such as "A12", index 1 throws after firmware_id is
                // already set, so firmware_id changes while both version fields keep their old
                // values.
                _firmware_sw = result.split(" ")[1]; // 服务器返回的软件版本
                firmware_sw_server = result.split(" ")[1];
                LogUtil.d(firmware_id);
                LogUtil.d(_firmware_sw);
            }
        } catch (Exception e) {
            LogUtil.d("get_firmware_work_info Failed....");
            LogUtil.d(e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {}
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {}
            }
            if (urlConnection != null){
                urlConnection.disconnect();
            }
        }
    }
}
