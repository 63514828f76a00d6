/*
 * Stand-in for the pay SDK pay.sdk.api (no registry serves it): holds the app id set
 * before a payment.
 */
package pay.sdk.api.config;

public class SdkConfig {

    private static SdkConfig instance;

    private String appId;

    private SdkConfig() {
    }

    public static synchronized SdkConfig getInstance() {
        if (instance == null) {
            instance = new SdkConfig();
        }
        return instance;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
