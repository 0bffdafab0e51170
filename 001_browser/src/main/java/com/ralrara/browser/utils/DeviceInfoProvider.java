package com.ralrara.browser.utils;

/*
 * A base class to provide all the device information.
 * This base implementation returns placeholder values.
 */
public class DeviceInfoProvider {

    /**
     * The fallback flag is ignored; the same constant comes back either way, and it equals
     * getIMEI's value.
     */
    public String getHashedIMEI(boolean fallback) {
        return "DummyDeviceId";
    }
    public String getIMEI() {
        return "DummyDeviceId";
    }

    public String getNetworkOperator() {
        return "DummyNetworkOperator";
    }

    public String getNetworkType() {
        return "Unknown";
    }

    public String getDeviceManufacturerName() {
        return "Unknown";
    }

    public String getDeviceModelName() {
        return "Emulator";
    }

    public String getUserVisibleOSVersion() {
        return "Unknown";
    }

    public String getOSVersion() {
        return "Unknown";
    }

    public String getPlatformVersion() {
        return "0.0";
    }

    public String getPlatformVersionString() {
        return "0.0";
    }

    public String getAppVersion() {
        return "0.0.0.0";
    }

    public String getConnectType() {
        return "Cellular";
    }

    public String getConnectName() {
        return "Unknown";
    }

    public String getPlatform() {
        return "Desktop";
    }

    public String getFormattedKernelVersion() {
        return "Unknown";
    }


    public String getSIMOperatorName() {
        return "Unknown";
    }

    public String getSIMOperatorId() {
        return "Unknown";
    }

    public String getRoamingStatus() {
        return "No";
    }

    public String getFirmwareVersion() {
        return "Unknown";
    }

    public String getKernalVersion() {
        return "Unknown";
    }

    public String getBuildNumber() {
        return "Unknown";
    }

    public String getIPAddress() {
        return "Unknown";
    }

    /**
     * Declared as Object, although the value returned here is a String.
     */
    public Object getNetworkOperatorID() {
        return "Unknown";
    }


	public int getScreenDensity() {

		return 0;
	}

    public String getAndroidId() {
        return "Unknown";
    }
    /**
     * 0 is below every Android API level constant, so a version check against this value treats
     * the device as older than all of them.
     */
    public int getOsVersionNumber() {
        return 0;
    }
}
