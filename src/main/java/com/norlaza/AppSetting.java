/*
 * Reports offline mode when a marker file exists at a fixed relative path.
 */
package com.norlaza;

import java.io.File;

public class AppSetting
{
    static boolean isOffline(){
        File file = new File("sdcard/norlaza/setting/offline");
        return file.exists();
    }
}
