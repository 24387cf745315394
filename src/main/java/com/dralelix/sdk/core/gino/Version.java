package com.dralelix.sdk.core.gino;

/**
 * A firmware or library version as major.minor.build, each one unsigned byte on the wire.
 */
public class Version {

    public final int major;
    public final int minor;
    public final int build;

    public Version(int major, int minor, int build) {
        this.major = major;
        this.minor = minor;
        this.build = build;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + build;
    }
}
