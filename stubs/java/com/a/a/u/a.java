// Stand-in for the licence library's obfuscator: holds the salt, package and device id it is
// given; the stand-in checker stores nothing, so nothing is obfuscated.
package com.a.a.u;

public class a {
    final byte[] salt;
    final String packageName;
    final String deviceId;

    public a(byte[] salt, String packageName, String deviceId) {
        this.salt = salt;
        this.packageName = packageName;
        this.deviceId = deviceId;
    }
}
