package com.yx.contacts;

import android.content.Context;

public class ResourceUtils {
    /**
     * The drawable's id looked up by name in the app's package; 0 when there is none.
     */
    public static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
