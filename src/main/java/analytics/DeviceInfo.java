package analytics;

/**
 * A device's ids: the identifier is the device id, the token the install id.
 */
public class DeviceInfo implements IdProvider {

    private final String deviceId;
    private final String installId;

    public DeviceInfo(String deviceId, String installId) {
        this.deviceId = deviceId;
        this.installId = installId;
    }

    @Override
    public String getIdentifier() {
        return deviceId;
    }

    @Override
    public String getToken() {
        return installId;
    }
}
