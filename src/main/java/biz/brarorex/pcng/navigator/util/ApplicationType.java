/*
 * Classifies a device application by the URL it opens. The URL is matched against known scan, home
 * and print-release endpoint paths, and each kind carries a display name and a flag saying whether
 * it is a PaperCut app.
 */
package biz.brarorex.pcng.navigator.util;

import java.util.Arrays;

public enum ApplicationType {
    PAPERCUT_SCAN("PaperCut Scan", true),
    PAPERCUT_HOME("PaperCut Home", true),
    PAPERCUT_RELEASE("PaperCut Release", true),
    NON_PAPERCUT("Non-Papercut", false),
    NON_PAPERCUT_EMBEDDED("Non-Papercut Embedded", false);

    /**
     * Each array holds both the sharp_osa3 JSP path and the sharp-osa-n2 path, so an app is
     * recognised whichever of the two forms its URL uses.
     */
    private final static String[] SCAN_ENDPOINTS = new String[] { "/device/sharp_osa3/ui/scanApp.jsp",
            "/device-web/sharp-osa-n2/scan-app" };
    private final static String[] HOME_ENDPOINTS = new String[] { "/device/sharp_osa3/ui/homeApp.jsp",
            "/device-web/sharp-osa-n2/home-app" };
    private final static String[] RELEASE_ENDPOINTS = new String[] { "/device/sharp_osa3/ui/printReleaseApp.jsp",
            "/device-web/sharp-osa-n2/print-release-app" };

    private final String name;
    private final boolean isPaperCutApp;

    ApplicationType(final String name, final boolean isPaperCutApp) {
        this.name = name;
        this.isPaperCutApp = isPaperCutApp;
    }

    public static ApplicationType detectFromAppUrl(final String appUrl) {
        if (appUrl == null) {
            return NON_PAPERCUT_EMBEDDED;
        }

        if (Arrays.stream(SCAN_ENDPOINTS).anyMatch(appUrl::contains)) {
            return PAPERCUT_SCAN;
        }

        if (Arrays.stream(HOME_ENDPOINTS).anyMatch(appUrl::contains)) {
            return PAPERCUT_HOME;
        }

        if (Arrays.stream(RELEASE_ENDPOINTS).anyMatch(appUrl::contains)) {
            return PAPERCUT_RELEASE;
        }

        return NON_PAPERCUT;
    }

    public String getName() {
        return name;
    }

    public boolean isPaperCutApp() {
        return isPaperCutApp;
    }
}
