// Stand-in for the licence verification library's obfuscator (the licence server can't be had);
// no licence data is ever stored, so it keeps nothing.
package com.google.android.vending.licensing;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
