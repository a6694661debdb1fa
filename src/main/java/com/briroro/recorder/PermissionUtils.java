/*
 * Decides whether a permission is really usable by layering checks. First comes the runtime
 * permission, which is always true below Android 6.0. Then the app-op mode is read reflectively
 * from AppOpsManager, and finally the hidden permission controller service is queried through
 * reflection; all three must pass. isGrantedOnDevice adds a device-model check from
 * FloatPermissionManager on top. Reflective failures in the op and controller checks count as
 * granted, so without those hidden APIs the result falls back to the runtime check.
 */
package com.briroro.recorder;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import java.lang.reflect.Method;

public class PermissionUtils {

    public static boolean isPermissionGranted(Context context, String permission) {
        // Every public check rejects a null permission up front with IllegalArgumentException.
        if (permission == null) {
            throw new IllegalArgumentException("permission is null");
        }

        // The runtime check runs first, and the reflective checks run only when it passes.
        if (isRuntimeGranted(context, permission)) {
            Logger.info("permchk", "Permission <" + permission + "> is granted");
            if (isOpGranted(context, permission)) {
                Logger.info("permchk", "Permission <" + permission + "> is granted by op manager");
                if (checkPermissionController(permission)) {
                    Logger.info("permchk", "Permission <" + permission + "> is granted by permission controller");
                    return true;
                } else {
                    Logger.info("permchk", "Permission <" + permission + "> is denied by permission controller");
                    return false;
                }

            } else {
                Logger.info("permchk", "Permission <" + permission + "> is denied by op manager");
                return false;
            }
        }
        Logger.info("permchk", "Permission <" + permission + "> is denied");
        return false;
    }

    /**
     * Used for RECORD_AUDIO by DefaultPermissionChecker: the standard checks must pass before the
     * device-model check is consulted.
     */
    public static boolean isGrantedOnDevice(Context context, String permission) {
        if (permission == null) {
            throw new IllegalArgumentException("permission is null");
        }

        // Ignore the references of supported device, if the permission not granted.
        if (!isPermissionGranted(context, permission)) {
            return false;
        }

        FloatPermissionManager floatPermissionManager = FloatPermissionManager.getInstance();
        // A false result from the device-model manager overrides a pass from the standard checks.
        if (floatPermissionManager.checkPermission(context, permission)) {
            Logger.info("permchk", "Permission <" + permission + "> is granted" + " by special device model");
        } else {
            Logger.info("permchk", "Permission <" + permission + "> is denied" + " by special device model");
            return false;
        }

        return true;
    }

    public static boolean isOpGranted(Context context, String permission) {
        if (permission == null) {
            throw new IllegalArgumentException("permission is null");
        }

        Object appOps = context.getSystemService(Context.APP_OPS_SERVICE);
        Class clazz = appOps.getClass();

        // Only positive op codes are checked; zero or a negative code counts as granted.
        int opCode = toOpCode(permission);
        if (opCode > 0) {
            try {
                // checkOp(int op, int uid, String packageName) is found and called reflectively;
                // any failure in that returns true.
                Method method = clazz.getMethod("checkOp", Integer.TYPE, Integer.TYPE, String.class);
                int result = (int) method.invoke(appOps, opCode, Binder.getCallingUid(), context.getPackageName());
                // check it conservatively
                if (result != 0) {
                    return false;
                }
            } catch (Exception e) {
                return true;
            }
        }
        return true;
    }

    /**
     * Asks the system permission service through the hidden ServiceManager and
     * IPermissionController classes, passing this process's pid and uid. Any reflective or remote
     * failure returns true.
     */
    public static boolean checkPermissionController(String permission) {
        if (permission == null) {
            throw new IllegalArgumentException("permission is null");
        }

        try {
            Class<?> mServiceManagerClass = Class.forName("android.os.ServiceManager");
            Method getService = mServiceManagerClass.getMethod("getService", String.class);
            IBinder iBinder = (IBinder) getService.invoke(mServiceManagerClass, "permission");
            Class<?> mIPermissionControllerClass = Class.forName("android.os.IPermissionController$Stub");
            Method asInterface = mIPermissionControllerClass.getMethod("asInterface", IBinder.class);
            Object service = asInterface.invoke(mIPermissionControllerClass, iBinder);
            Method checkPermission = service.getClass().getDeclaredMethod("checkPermission", String.class, int.class, int.class);
            return (boolean) checkPermission.invoke(service, permission, android.os.Process.myPid(), android.os.Process.myUid());
        } catch (Exception e) {
        }
        return true;
    }

    public static boolean isRuntimeGranted(Context context, String permission) {
        if (permission == null) {
            throw new IllegalArgumentException("permission is null");
        }

        // Below Android 6.0, permissions are granted at install time, so no runtime check is made.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                android.support.v4.content.ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static int toOpCode(String permission) {
        int opCode = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // permissionToOpCode is static, so the receiver given to invoke is ignored.
                Method permissionToOpCode = AppOpsManager.class.getMethod("permissionToOpCode", String.class);
                opCode = (int) permissionToOpCode.invoke(AppOpsManager.class, permission);
            } catch (Exception e) {
            }
        }
        // A negative code, from an unmapped permission, an older platform or a reflective failure,
        // falls back to the fixed table.
        if (opCode < 0) {
            opCode = fallbackOpCode(permission);
        }
        return opCode;
    }

    // Op codes of the hidden AppOpsManager.OP_RECORD_AUDIO and OP_CAMERA constants
    private static int fallbackOpCode(String permission) {
        // Any permission other than microphone and camera returns -1, which isOpGranted treats as
        // having no op to check.
        if (TextUtils.equals(permission, Manifest.permission.RECORD_AUDIO)) {
            return 27;
        } else if (TextUtils.equals(permission, Manifest.permission.CAMERA)) {
            return 26;
        }
        return -1;
    }
}
