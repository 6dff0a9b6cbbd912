package cn.zenmerel.blelib.ch573.ota.entry;

/**
 * The running image as the device reports it in answer to the image info command.
 */
public class CurrentImageInfo {
    private final String versionHW;
    private final String version;
    private final byte[] status;

    public CurrentImageInfo(String versionHW, String version, byte[] status) {
        this.versionHW = versionHW;
        this.version = version;
        this.status = status;
    }

    /** For example "HW0.88.3". */
    public String getVersionHW() {
        return versionHW;
    }

    /** For example "1.3". */
    public String getVersion() {
        return version;
    }

    /** The registration status bytes. */
    public byte[] getStatus() {
        return status;
    }
}
