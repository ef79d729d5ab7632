/*
 * Stand-in for the Qualtrics Digital SDK (com.qualtrics.digital), which no registry here serves.
 * Only the members com.miletro.android.qualtrics calls, written from those callers.
 */
package com.qualtrics.digital;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's entry point. Intercept definitions come from the Qualtrics server, which is absent
 * here: initialisation records the project and reports that its definition could not be loaded,
 * and evaluations report, through their callbacks, what can be decided without it.
 * Callbacks run on the main thread.
 */
public class Qualtrics {
    private static final String TAG = "Qualtrics";
    private static Qualtrics instance;

    private final Properties properties = new Properties();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String projectId;

    public static synchronized Qualtrics instance() {
        if (instance == null) {
            instance = new Qualtrics();
        }
        return instance;
    }

    public Properties getProperties() {
        return properties;
    }

    public void initializeProject(String brandId, String projectId, String extRefId, Context context,
                                  IQualtricsProjectInitializationCallback callback) {
        Map<String, InitializationResult> results = new HashMap<>();
        if (brandId == null || brandId.isEmpty() || projectId == null || projectId.isEmpty()) {
            results.put(String.valueOf(projectId), new InitializationResult(false, "brandId and projectId are required"));
        } else {
            this.projectId = projectId;
            results.put(projectId, new InitializationResult(false,
                    "The definition of project " + projectId + " of brand " + brandId + " could not be loaded: no survey server"));
        }
        mainHandler.post(() -> callback.run(results));
    }

    public void evaluateIntercept(String interceptId, IQualtricsCallback callback) {
        TargetingResult result = evaluate(interceptId);
        mainHandler.post(() -> callback.run(result));
    }

    /** Reports one result per intercept whose definition is loaded: none without the server. */
    public void evaluateProject(IQualtricsProjectEvaluationCallback callback) {
        Map<String, TargetingResult> results = new HashMap<>();
        mainHandler.post(() -> callback.run(results));
    }

    public boolean displayIntercept(Context context, String interceptId) {
        TargetingResult result = evaluate(interceptId);
        if (!result.passed()) {
            Log.w(TAG, "Intercept " + interceptId + " not displayed: " + result.getError().getMessage());
            return false;
        }
        return displayTarget(context, result.getSurveyUrl());
    }

    /** Opens the survey at the given URL. */
    public boolean displayTarget(Context context, String targetUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }

    private TargetingResult evaluate(String interceptId) {
        if (projectId == null) {
            return new TargetingResult(interceptId, TargetingResultStatus.ERROR, null,
                    new IllegalStateException("Qualtrics is not initialized: call initializeProject first"));
        }
        // The status is never PASSED here, so displayIntercept never shows a survey, unlike the
        // real SDK, which evaluates downloaded intercept logic.
        return new TargetingResult(interceptId, TargetingResultStatus.FAILED, null,
                new IllegalStateException("Intercept " + interceptId + " has no definition: project " + projectId + " was not loaded"));
    }
}
