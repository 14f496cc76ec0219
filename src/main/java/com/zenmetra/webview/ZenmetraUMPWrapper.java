/*
 * Runs the User Messaging Platform consent flow for a Unity game and reports the result to a Unity
 * object by UnitySendMessage. loadUMP must run first, because it stores the request parameters,
 * consent information and receiver name that every other method uses. checkConsent reports at once
 * when consent is not required or already obtained; otherwise it loads a form, and loadForm keeps
 * re-showing that form while consent is still required. Reports are comma-separated key=value
 * text. The ad flags come from IAB TCF strings stored in shared preferences, checked bit by bit
 * through the private helpers.
 */
package com.zenmetra.webview;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ZenmetraUMPWrapper {

    private String ZenmetraManagerName;
    private ConsentInformation consentInformation;
    private ConsentForm mConsentForm;
    private ConsentRequestParameters params;

    public void loadUMP(String zenmetraManagerName,String admobAppId,String hashedTestId,boolean resetUMP){
        ZenmetraManagerName = zenmetraManagerName;
        // hashedTestId must be non-null. An empty value builds parameters without debug settings.
        if(!hashedTestId.isEmpty()){
            ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(UnityPlayer.currentActivity).addTestDeviceHashedId(hashedTestId).build();
            params = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).setConsentDebugSettings(debugSettings).setAdMobAppId(admobAppId).build();
        }else{
            params = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).setAdMobAppId(admobAppId).build();
        }

        consentInformation = UserMessagingPlatform.getConsentInformation(UnityPlayer.currentActivity);
        if(resetUMP){
            reset();
        }
        else{
            checkConsent();
        }

    }

    public void checkConsent(){

        consentInformation.requestConsentInfoUpdate(UnityPlayer.currentActivity,params,new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
            @Override
            public void onConsentInfoUpdateSuccess(){
                if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
                    SharedPreferences preferences = ZenmetraWebUtils.GetSharedPreferences();
                    // The payload looks like "required=false,gdpr=true", and no TC string is
                    // included.
                    UnityPlayer.UnitySendMessage(ZenmetraManagerName,"TCFStringReceived","required=false"+",gdpr="+isGDPR(preferences));
                }
                else if(consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED){
                    SharedPreferences preferences = ZenmetraWebUtils.GetSharedPreferences();
                    // If the key is absent, string concatenation writes the literal text "null"
                    // into the payload.
                    String str = preferences.getString("IABTCF_TCString", null);
                    UnityPlayer.UnitySendMessage(ZenmetraManagerName,"TCFStringReceived","required=true"+",tcf="+str+",gdpr="+isGDPR(preferences)+",can_show_ads="+canShowAds(preferences)+",can_show_personalised_ads="+canShowPersonalizedAds(preferences));
                }
                else {
                    // When the status is neither handled case and no form is available, nothing is
                    // sent to Unity.
                    if (consentInformation.isConsentFormAvailable()) {
                        loadForm(false);
                    }
                }


            }
        }, new ConsentInformation.OnConsentInfoUpdateFailureListener() {
            @Override
            public void onConsentInfoUpdateFailure(FormError formError) {
                // A failed update is only logged, so the Unity side receives no message.
                Log.e("debug","error on getting consent " + formError.getErrorCode() +" : "+ formError.getMessage());
            }
        });
    }

    public void reset(){
        // Clearing stored consent before re-checking makes the form appear again when consent is
        // required.
        consentInformation.reset();
        checkConsent();
    }

    public void loadForm(final boolean callbackNeeded){
        UserMessagingPlatform.loadConsentForm(UnityPlayer.currentActivity, new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
            @Override
            public void onConsentFormLoadSuccess(ConsentForm consentForm) {
                mConsentForm = consentForm;
                // Dismissing the form reloads it with callbackNeeded set. If consent is still
                // required, the form shows again; otherwise this method reports, so the first
                // report of a form flow always comes from the reload.
                if(consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED){
                    mConsentForm.show(UnityPlayer.currentActivity, new ConsentForm.OnConsentFormDismissedListener() {
                        @Override
                        public void onConsentFormDismissed(FormError formError) {
                            loadForm(true);
                        }
                    });
                }
                else if(callbackNeeded){
                    SharedPreferences preferences = ZenmetraWebUtils.GetSharedPreferences();
                    String TCStr = ZenmetraWebUtils.GetConsentString();
                    UnityPlayer.UnitySendMessage(ZenmetraManagerName,"TCFStringReceived","required=true"+",tcf="+TCStr+",gdpr="+isGDPR(preferences)+",can_show_ads="+canShowAds(preferences)+",can_show_personalised_ads="+canShowPersonalizedAds(preferences));
                }
            }
        }, new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
            @Override
            public void onConsentFormLoadFailure(FormError formError) {
                Log.e("debug","error on loading consent form " + formError.getErrorCode() +" : "+ formError.getMessage());
            }
        });
    }

    public boolean isGDPR(SharedPreferences sharedPref){
        // A missing key reads as 0, so GDPR counts as not applying until the TCF data is stored.
        return sharedPref.getInt("IABTCF_gdprApplies",0)==1;
    }

    public boolean canShowAds(SharedPreferences sharedPref) {
        // Absent strings read as empty, and empty strings fail every bit check, so both ad checks
        // return false before consent data exists.
        String purposeConsentList = sharedPref.getString("IABTCF_PurposeConsents", "");
        String vendorConsentList = sharedPref.getString("IABTCF_VendorConsents", "");
        String vendorLegitimateInterestList = sharedPref.getString("IABTCF_VendorLegitimateInterests", "");
        String purposeLegitimateInterestList = sharedPref.getString("IABTCF_PurposeLegitimateInterests", "");
        // The vendor number 1149 is used as a 1-based bit position in both vendor strings.
        boolean hasVendorConsent = hasAttribute(vendorConsentList, 1149);
        boolean hasVendorLI = hasAttribute(vendorLegitimateInterestList, 1149);
        boolean requiredPurposeConsents = true;
        boolean requiredPurposeLI = true;

        List<Integer> LIPurposes = Arrays.asList(
                2, 7, 10);

        // Purpose 1 needs explicit purpose consent plus vendor consent. Legitimate interest cannot
        // stand in for it here.
        requiredPurposeConsents = requiredPurposeConsents && hasConsentFor(Collections.singletonList(1), purposeConsentList, hasVendorConsent);

        // Each of purposes 2, 7 and 10 passes on either basis, for example "0100000000" as purpose
        // legitimate interests with the vendor interest bit set clears purpose 2.
        requiredPurposeLI = hasConsentOrLegitimateInterestFor(LIPurposes, purposeConsentList, purposeLegitimateInterestList, hasVendorConsent, hasVendorLI);

        return requiredPurposeConsents && requiredPurposeLI;
    }

    public boolean canShowPersonalizedAds(SharedPreferences sharedPref) {
        String purposeConsentList = sharedPref.getString("IABTCF_PurposeConsents", "");
        String vendorConsentList = sharedPref.getString("IABTCF_VendorConsents", "");
        String vendorLegitimateInterestList = sharedPref.getString("IABTCF_VendorLegitimateInterests", "");
        String purposeLegitimateInterestList = sharedPref.getString("IABTCF_PurposeLegitimateInterests", "");
        boolean hasVendorConsent = hasAttribute(vendorConsentList, 1149);
        boolean hasVendorLI = hasAttribute(vendorLegitimateInterestList, 1149);
        boolean requiredPurposeConsents = true;
        boolean requiredPurposeLI = true;

        // The personalised check requires consent for purposes 1, 3 and 4, and it adds purpose 9
        // to the purposes that may pass on either basis.
        List<Integer> requiredPersonalizedPurposeConsents = Arrays.asList(
                1, 3,4);

        List<Integer> LIPurposes = Arrays.asList(
                2, 7, 9,10);

        requiredPurposeConsents = requiredPurposeConsents && hasConsentFor(requiredPersonalizedPurposeConsents, purposeConsentList, hasVendorConsent);

        requiredPurposeLI = requiredPurposeLI && hasConsentOrLegitimateInterestFor(LIPurposes, purposeConsentList, purposeLegitimateInterestList, hasVendorConsent, hasVendorLI);

        return requiredPurposeConsents && requiredPurposeLI;
    }

    // TCF bit strings are indexed from 1
    private boolean hasAttribute(String input, int index) {
        // A string shorter than the index returns false instead of throwing, so index 1149 needs
        // at least 1149 characters, and character 1148 is the one checked.
        return input.length() >= index && input.charAt(index - 1) == '1';
    }

    private boolean hasConsentFor(
            List<Integer> indexes, String purposeConsentList,
            boolean hasVendorConsent) {
        // Every listed purpose bit must be '1'. Only then does vendor consent decide the result,
        // and an empty list reduces to vendor consent alone.
        for (Integer i : indexes) {
            if (!hasAttribute(purposeConsentList, i)) {
                return false;
            }
        }
        return hasVendorConsent;
    }


    private boolean hasConsentOrLegitimateInterestFor(
            List<Integer> indexes, String purposeConsentList,
            String purposeLegitimateInterestList, boolean hasVendorConsent,
            boolean hasVendorLI) {
        for (Integer i : indexes) {
            boolean purposeGiven = false;
            // Each purpose basis only counts together with the matching vendor basis: purpose
            // interest with vendor interest, or purpose consent with vendor consent.
            boolean hasPurposeLI = hasAttribute(purposeLegitimateInterestList, i) && hasVendorLI;
            boolean hasPurposeConsent = hasAttribute(purposeConsentList, i) && hasVendorConsent;
            purposeGiven = purposeGiven || (hasPurposeLI || hasPurposeConsent);
            if (!purposeGiven) {
                return false;
            }
        }
        // Reached only when every listed purpose passed, so an empty list returns true.
        return true;
    }

}
