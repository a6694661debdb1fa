/*
 * Creates item views of type V and fills them from items of type T.
 */
package com.briroro.recorder;

import android.content.Context;
import android.view.View;

public interface ItemViewFactory<T, V extends View> {
    V create(Context context);

    void bind(Context context, T familiarApp, V card);
}
