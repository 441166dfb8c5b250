// Stands in for the com.mozillaonline download provider's constants class h: a is its downloads content URI.
package com.mozillaonline.providers.downloads;

import android.net.Uri;

public final class h {
    public static final Uri a = Uri.parse("content://downloads/my_downloads");
}
