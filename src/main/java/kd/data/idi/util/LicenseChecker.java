/* Asks the platform's licence service whether this application may run. */
package kd.data.idi.util;

import kd.bos.servicehelper.license.LicenseServiceHelper;

public class LicenseChecker {

    private static final String APP_NUMBER = "idi";

    public static boolean checkLicense() {
        return LicenseServiceHelper.checkLicense(APP_NUMBER);
    }
}
