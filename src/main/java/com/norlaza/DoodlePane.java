/*
 * A bare View subclass built from a Context, adding no drawing or state.
 */
package com.norlaza;

import android.content.Context;
import android.view.View;

class DoodlePane extends View {

    public DoodlePane(Context context) {
        super(context);
    }
}
