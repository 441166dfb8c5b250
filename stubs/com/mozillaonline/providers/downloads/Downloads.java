// Stands in for the com.mozillaonline download provider's Downloads: its downloads content URI.
package com.mozillaonline.providers.downloads;

import android.net.Uri;

public final class Downloads {
    public static final Uri CONTENT_URI = Uri.parse("content://downloads/my_downloads");
}
