package com.welvelix.common.remoteconfig;

/**
 * Facts about this user and install that remote config conditions are tested against.
 */
public class RemoteConfigParams {
    public int randomNumber;
    public String region;
    public String buildChannel;
    public String firstOpenChannel;
    /**
     * Time of the fresh install in milliseconds; 0 or less when unknown.
     */
    public long freshInstallTime;
    public int freshInstallVersionCode;

    public RemoteConfigParams(int randomNumber, String region, String buildChannel, String firstOpenChannel,
                              long freshInstallTime, int freshInstallVersionCode) {
        this.randomNumber = randomNumber;
        this.region = region;
        this.buildChannel = buildChannel;
        this.firstOpenChannel = firstOpenChannel;
        this.freshInstallTime = freshInstallTime;
        this.freshInstallVersionCode = freshInstallVersionCode;
    }
}
