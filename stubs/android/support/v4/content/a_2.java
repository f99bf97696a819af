package android.support.v4.content;

import android.content.Context;

/**
 * Stand-in for the support library's permission check under the name the code calls; it hands on
 * to ContextCompat.checkSelfPermission.
 */
public final class a_2 {
    private a_2() {
    }

    public static int a(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
