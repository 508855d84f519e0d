// Stand-in for the licence verification library's server-managed policy (the licence server
// can't be had); it holds nothing, as no licence response ever arrives.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
