// Stand-in for the licence library's policy: holds its context and obfuscator. The stand-in
// checker always refuses, so the policy never has an allowed answer to keep.
package com.a.a.u;

import android.content.Context;

public class n {
    final Context context;
    final a obfuscator;

    public n(Context context, a obfuscator) {
        this.context = context;
        this.obfuscator = obfuscator;
    }
}
