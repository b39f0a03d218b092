package com.pelvorio.goprt;

import android.content.Context;
import android.os.Looper;
import android.widget.Toast;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * On Android a toast after a suspend call in a screen's coroutine is made on the main thread. The
 * compose test host may resume that coroutine on the IO thread that finished the call, where a
 * Toast finds no Looper: this gives such a thread one, and the toast is recorded as usual.
 */
@Implements(Toast.class)
public class ShadowAnyThreadToast extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        if (Looper.myLooper() == null) Looper.prepare();
        return ShadowToast.makeText(context, text, duration);
    }
}
