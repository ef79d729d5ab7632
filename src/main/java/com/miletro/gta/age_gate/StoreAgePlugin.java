/*
 * Runs a store age check and delivers its result to Unity as JSON. askUserAge starts a background
 * thread that finds which store installed the app, gets the matching requester from
 * AgeRequestFactory and blocks on getAgeInfo. The result is then posted to the UI thread, where
 * send serializes it with buildResult and passes it to UnitySendMessage for the StoreAgeBridge
 * object's OnAgeRequestCompleted method. When no requester matches, a non-retryable error result
 * with code -9 is sent instead.
 */
package com.miletro.gta.age_gate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public final class StoreAgePlugin {

    private StoreAgePlugin() {
    }

    /**
     * Request user age through Store API.
     */
    public static void askUserAge(Activity activity, int resultId) {


        // The request runs on a background thread because getAgeInfo blocks until the store
        // answers.
        Thread thread = new Thread(() -> {

            // This is null when the lookup throws; the factory then returns no requester.
            String installerPackage = getInstallerPackageName(activity);
            Log.println(Log.INFO, "StoreAgePlugin", "Installer: " + installerPackage);

            AgeRequestFactory factory = new AgeRequestFactory();
            IAgeRequester requester = factory.Create(installerPackage);

            if (requester != null) {
                AgeResult result = requester.getAgeInfo(activity, resultId);
                Log.println(Log.INFO, "StoreAgePlugin", "Sending result");
                // send runs on the activity's UI thread, not on this background thread.
                activity.runOnUiThread(() -> send(result));
            }
            else {
                Log.println(Log.INFO, "StoreAgePlugin", "No Vendor identified");
                activity.runOnUiThread(() -> send(new AgeResult(-9, false, "")));
            }
        });

        thread.start();
    }

    private static String getInstallerPackageName(Context context) {
        String installer = null;
        try {
            PackageManager pm = context.getPackageManager();
            // On API 30 (R) and later the installer is read from InstallSourceInfo; older versions
            // use getInstallerPackageName, which is deprecated from that level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                InstallSourceInfo sourceInfo = pm.getInstallSourceInfo(context.getPackageName());
                installer = sourceInfo.getInstallingPackageName();
            } else {
                installer = pm.getInstallerPackageName(context.getPackageName());
            }
        } catch (Throwable ignored) {
        }

        // A failure in either lookup is swallowed, so callers get null rather than an exception.
        return installer;
    }

    private static void send(AgeResult result) {
        String json = buildResult(result);

        Log.println(Log.INFO, "StoreAgePlugin", "Result - " + json);

        UnityPlayer.UnitySendMessage("StoreAgeBridge", "OnAgeRequestCompleted", json);
    }

    private static String buildResult(AgeResult result) {
        try {
            JSONObject json = new JSONObject();
            // Status is an enum and is written by its name. A null Integer or Boolean removes its
            // key from the JSON instead of writing a value.
            json.put("Status", result.Status);
            json.put("VerificationMethod", result.VerificationMethod);
            json.put("ErrorCode", result.ErrorCode);
            json.put("AgeLower", result.AgeLower);
            json.put("AgeUpper", result.AgeUpper);
            json.put("Retryable", result.Retryable);
            json.put("RawResponse", result.RawResponse);

            return json.toString();
        } catch (Throwable ignored) {
            // If serialization throws, a fixed JSON string with an error status and -1 age bounds
            // is returned instead.
            return "{\"status\":\"Error\",\"source\":\"Unknown\",\"ageLower\":-1,\"ageUpper\":-1}";
        }
    }
}
