/*
 * Asks the InputMethodManager of an activity to drop references tied to its window by calling two
 * of its non-public methods through reflection. First, windowDismissed gets the token of the decor
 * view's window. Then startGettingWindowFocus gets a null View. ReflectCall looks each method up
 * by name and exact parameter types and makes it accessible before invoking it.
 */
package com.briroro.recorder;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Method;

/*
通过反射调用InputMethodManager的隐藏方法
 */
public class InputMethodLeakFix {
    public static void fixInputMethodLeak(Activity activity){
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        ReflectCall.invokeMethod(imm,"windowDismissed", new ReflectCall.ReflectArg(activity.getWindow()
                .getDecorView().getWindowToken(), IBinder.class));
        ReflectCall.invokeMethod(imm, "startGettingWindowFocus", new ReflectCall.ReflectArg(null, View.class));
    }

    static class ReflectCall {
        // Invokes a declared method by name; any failure is silently ignored.
        public static void invokeMethod(Object instance, String methodName, ReflectArg... args) {
            // A null manager, such as one from a missing system service, makes the call a no-op.
            if (instance == null) return;
            try {

                // Parameter types come from each ReflectArg and not from the value's class, so a
                // null value such as the View argument still matches the signature.
                Class[] classes = (args == null ? new Class[0] : new Class[args.length]);
                Object[] values = (args == null ? new Object[0] : new Object[args.length]);
                if (args != null) {
                    final int argsLen = classes.length;
                    for (int i = 0; i < argsLen; i++) {
                        classes[i] = args[i].getType();
                        values[i] = args[i].getValue();
                    }
                }

                // getDeclaredMethod searches only the runtime class of the instance, not its
                // superclasses. A method declared higher up throws NoSuchMethodException, which
                // the catch absorbs.
                final Method method = instance.getClass().getDeclaredMethod(methodName, classes);

                method.setAccessible(true);
                method.invoke(instance, values);
            } catch (Throwable e) {
            }
        }

        /**
         * Pairs an argument value with the exact parameter type to match during lookup.
         */
        public static final class ReflectArg {
            private final Object value;
            private final Class type;

            public ReflectArg(final Object value, final Class type) {
                this.value = value;
                this.type = type;
            }

            Object getValue() {
                return value;
            }

            Class getType() {
                return type;
            }
        }
    }
}
