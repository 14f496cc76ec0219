/*
 * Checks ZenmetraUMPWrapper against the consent service and the IAB TCF keys in the app's default
 * preferences. loadUMP asks the service for consent, shows the form when one is available and
 * sends the result to Unity. canShowAds, canShowPersonalizedAds and isGDPR read the purpose and
 * vendor strings. Robolectric gives each test a fresh application, so the stored consent status
 * starts out unknown.
 */
package com.zenmetra.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ZenmetraUMPWrapperTest {

    /**
     * This string has 1149 characters and its only 1 is the 1149th, so vendor 1149 is the only
     * vendor set.
     */
    static final String VENDOR_1149 = "0".repeat(1148) + "1";
    /**
     * The full message for a consented user. gdpr comes from IABTCF_gdprApplies and tcf comes from
     * IABTCF_TCString, both set below.
     */
    static final String RESULT = "WebManager.TCFStringReceived: required=true,tcf=CPtcf,gdpr=true,can_show_ads=true,can_show_personalised_ads=true";

    Activity activity;
    SharedPreferences preferences;
    ZenmetraUMPWrapper wrapper = new ZenmetraUMPWrapper();

    @Before
    public void setUp() {
        activity = ZenmetraWebUtilsTest.startUnity();
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        preferences.edit().putString("IABTCF_TCString", "CPtcf").putInt("IABTCF_gdprApplies", 1)
                .putString("IABTCF_PurposeConsents", "1111111111").putString("IABTCF_VendorConsents", VENDOR_1149).commit();
    }

    @Test
    public void loadUMPShowsTheFormThenSendsTheResult() {
        // The status goes from unknown to required, the form is shown and sets it to obtained, and
        // one result is sent.
        wrapper.loadUMP("WebManager", "ca-app-pub-3940256099942544~3347511713", "", false);
        assertEquals(Collections.singletonList(RESULT), UnityPlayer.messages);
        assertEquals(ConsentInformation.ConsentStatus.OBTAINED, UserMessagingPlatform.getConsentInformation(activity).getConsentStatus());

        // These later calls, one with a third argument and one with true as the last, find consent
        // already obtained, and each sends the same result again.
        wrapper.loadUMP("WebManager", "ca-app-pub-3940256099942544~3347511713", "hashed-device", false);
        wrapper.loadUMP("WebManager", "ca-app-pub-3940256099942544~3347511713", "", true);
        assertEquals(Arrays.asList(RESULT, RESULT, RESULT), UnityPlayer.messages);
    }

    @Test
    public void notRequiredSendsOnlyGdprAndAnEmptyAppIdSendsNothing() {
        // With consent not required, only the required and gdpr fields are sent.
        UserMessagingPlatform.getConsentInformation(activity).setConsentStatus(ConsentInformation.ConsentStatus.NOT_REQUIRED);

        // An empty app id makes the consent request fail, and the failure sends no message.
        wrapper.loadUMP("WebManager", "", "", false);
        wrapper.loadUMP("WebManager", "ca-app-pub-3940256099942544~3347511713", "", false);

        assertEquals(Collections.singletonList("WebManager.TCFStringReceived: required=false,gdpr=true"), UnityPlayer.messages);
    }

    void purposes(String consents, String legitimateInterests, String vendorConsents, String vendorLegitimateInterests) {
        preferences.edit().putString("IABTCF_PurposeConsents", consents).putString("IABTCF_PurposeLegitimateInterests", legitimateInterests)
                .putString("IABTCF_VendorConsents", vendorConsents).putString("IABTCF_VendorLegitimateInterests", vendorLegitimateInterests).commit();
    }

    @Test
    public void adsNeedPurposeOneConsentAndTheOthersByConsentOrLegitimateInterest() {
        // Purpose 1 comes from consent and purposes 2, 7, 9 and 10 from legitimate interest. That
        // allows ads but not personalised ads.
        purposes("1000000000", "0100001011", VENDOR_1149, VENDOR_1149);
        assertTrue(wrapper.canShowAds(preferences));
        assertFalse(wrapper.canShowPersonalizedAds(preferences));

        // Adding consent for purposes 3 and 4 allows personalised ads.
        purposes("1011000000", "0100001011", VENDOR_1149, VENDOR_1149);
        assertTrue(wrapper.canShowPersonalizedAds(preferences));

        // Purposes that rest on legitimate interest also need vendor 1149 in the vendor legitimate
        // interest string.
        purposes("1011000000", "0100001011", VENDOR_1149, "");
        assertFalse(wrapper.canShowAds(preferences));

        // A one-character vendor string never reaches vendor 1149.
        purposes("1111111111", "", "1", "");
        assertFalse(wrapper.canShowAds(preferences));

        // Nine purposes leave purpose 10 with neither consent nor legitimate interest.
        purposes("111111111", "", VENDOR_1149, "");
        assertFalse(wrapper.canShowAds(preferences));
    }

    @Test
    public void gdprAppliesOnlyWhenTheKeyIsOne() {
        assertTrue(wrapper.isGDPR(preferences));

        // A missing key gives false.
        preferences.edit().remove("IABTCF_gdprApplies").commit();
        assertFalse(wrapper.isGDPR(preferences));
    }
}
