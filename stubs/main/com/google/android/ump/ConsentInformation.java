// Stand-in for Google's UMP consent service (see UserMessagingPlatform): the consent status is kept
// in the app's own preferences, as the service keeps it between launches.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class ConsentInformation {

    public enum ConsentStatus { UNKNOWN, NOT_REQUIRED, REQUIRED, OBTAINED }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    private final SharedPreferences store;

    ConsentInformation(Context context) {
        store = context.getApplicationContext().getSharedPreferences("ump_consent", Context.MODE_PRIVATE);
    }

    // Consent is required until it has been given, in this region.
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
        if (params.admobAppId == null || params.admobAppId.isEmpty()) {
            onFailure.onConsentInfoUpdateFailure(new FormError(FormError.INVALID_APP_ID, "no AdMob app id"));
            return;
        }
        if (getConsentStatus() == ConsentStatus.UNKNOWN)
            setConsentStatus(ConsentStatus.REQUIRED);
        // Runs at once here; in UMP the update is asynchronous and the listener is called later.
        onSuccess.onConsentInfoUpdateSuccess();
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(store.getString("status", ConsentStatus.UNKNOWN.name()));
    }

    public boolean isConsentFormAvailable() {
        return getConsentStatus() == ConsentStatus.REQUIRED;
    }

    public void reset() {
        setConsentStatus(ConsentStatus.UNKNOWN);
    }

    // ConsentForm sets OBTAINED; only a test sets any other status, such as NOT_REQUIRED.
    public void setConsentStatus(ConsentStatus status) {
        store.edit().putString("status", status.name()).commit();
    }
}
