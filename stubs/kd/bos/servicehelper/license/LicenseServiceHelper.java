/* Stand-in for the platform's licence service. It always refuses: no licence can be had here. */
package kd.bos.servicehelper.license;

public class LicenseServiceHelper {

    public static boolean checkLicense(String appNumber) {
        return false;
    }
}
