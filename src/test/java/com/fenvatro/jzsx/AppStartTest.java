/*
 * Robolectric tests that start the activities on the JVM and check what the user and the page see:
 * the launcher's URL and bridges, the consent dialog and its stored flag, H5Activity's URL choice
 * and back handling, RewardActivity's result, and that each generated binding finds its views.
 * Robolectric gives each test fresh app state, so each test starts with no consent stored and the
 * dialog showing.
 */
package com.fenvatro.jzsx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.TextView;

import com.base.adsdk.api.SpUtils;
import com.fenvatro.jzsx.databinding.ActivityH5Binding;
import com.fenvatro.jzsx.databinding.ActivityMainBinding;
import com.fenvatro.jzsx.databinding.ActivityRewardBinding;
import com.fenvatro.jzsx.databinding.DialogAlbumPickerRationaleBinding;
import com.fenvatro.jzsx.databinding.DialogPermissionExplanationBinding;
import com.fenvatro.jzsx.databinding.DialogPrivacyAgreementBinding;
import com.fenvatro.jzsx.jsbg.JsBridge;
import com.fenvatro.jzsx.jsbg.UserFundInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void mainActivityLoadsThePageWithTheBridgeAndOpensH5Activity() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The launcher loads H5Activity.DEFAULT_URL, so this literal must change whenever that
        // constant does.
        assertEquals("http://www.pages.example/dx/indexa.html", shadowOf(MainActivity.webView).getLastLoadedUrl());
        assertTrue(shadowOf(MainActivity.webView).getJavascriptInterface(JsBridge.NAME) instanceof JsBridge);
        // On a fresh start the fund interface returns an empty string.
        assertEquals("", ((UserFundInterface) shadowOf(MainActivity.webView).getJavascriptInterface("UserFundInterface")).getFundInfos());

        activity.findViewById(R.id.btn_call_uniapp).performClick();
        // The button starts H5Activity with no url extra.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(H5Activity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void consentNeedsTheTickIsRememberedAndShownOnlyOnFirstStart() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        TextView links = dialog.findViewById(R.id.tv_agreement_text);
        // Clicking every link span starts one activity per link. The order asserted below, user
        // agreement then privacy policy, is the order of the spans in the text.
        for (ClickableSpan link : ((Spanned) links.getText()).getSpans(0, links.length(), ClickableSpan.class)) {
            link.onClick(links);
        }
        assertEquals(ProductConst.userAgreementUrl, shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(ProductConst.privacyPolicyUrl, shadowOf(activity).getNextStartedActivity().getDataString());

        // Agree without the tick keeps the dialog open and stores nothing.
        dialog.findViewById(R.id.btn_agree).performClick();
        assertTrue(dialog.isShowing());
        assertFalse(SpUtils.getBoolean(RuntimeEnvironment.getApplication(), MainActivity.PREF_KEY_PRIVACY_ACCEPTED, false));

        ((CheckBox) dialog.findViewById(R.id.cb_agree)).setChecked(true);
        dialog.findViewById(R.id.btn_agree).performClick();
        assertTrue(SpUtils.getBoolean(RuntimeEnvironment.getApplication(), MainActivity.PREF_KEY_PRIVACY_ACCEPTED, false));

        // With the flag now stored, a second launch must show no dialog. reset clears the first
        // dialog so that getLatestDialog can return null.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void disagreeClosesTheApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_disagree).performClick();
        // Disagree only finishes the activity; the consent flag stays unset.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void h5ActivityLoadsTheUrlExtraOrItsDefaultAndBackWalksHistory() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), H5Activity.class)
                .putExtra("url", "https://h5.example/page");
        H5Activity first = Robolectric.buildActivity(H5Activity.class, intent).setup().get();
        // The url extra takes precedence over the default page.
        assertEquals("https://h5.example/page", shadowOf(first.webView).getLastLoadedUrl());

        ActivityController<H5Activity> controller = Robolectric.buildActivity(H5Activity.class).setup();
        assertEquals(H5Activity.DEFAULT_URL, shadowOf(controller.get().webView).getLastLoadedUrl());

        // With history, back goes back inside the WebView and keeps the activity. Without history,
        // back finishes the activity.
        shadowOf(controller.get().webView).setCanGoBack(true);
        controller.get().onBackPressed();
        assertEquals(1, shadowOf(controller.get().webView).getGoBackInvocations());
        assertFalse(controller.get().isFinishing());

        shadowOf(controller.get().webView).setCanGoBack(false);
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());

        // The page on top closing leaves the one below with its own WebView.
        controller.destroy();
        shadowOf(first.webView).setCanGoBack(true);
        first.onBackPressed();
        assertEquals(1, shadowOf(first.webView).getGoBackInvocations());
    }

    @Test
    public void rewardActivityBackButtonReturnsTheResult() {
        RewardActivity activity = Robolectric.buildActivity(RewardActivity.class).setup().get();
        // The back button finishes with RESULT_OK and a result_key, which MainActivity reports to
        // the page as success.
        activity.findViewById(R.id.back_button).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNotNull(shadowOf(activity).getResultIntent().getStringExtra("result_key"));
    }

    @Test
    public void eachBindingBindsItsLayout() {
        // RewardActivity only supplies a Context for the inflater.
        LayoutInflater inflater = LayoutInflater.from(Robolectric.buildActivity(RewardActivity.class).setup().get());
        // Each assert fails if a layout loses the view id that its binding field is generated
        // from.
        assertNotNull(ActivityMainBinding.inflate(inflater).webView);
        assertNotNull(ActivityH5Binding.inflate(inflater).webView);
        assertNotNull(ActivityRewardBinding.inflate(inflater).backButton);
        assertNotNull(DialogAlbumPickerRationaleBinding.inflate(inflater).btnConfirm);
        assertNotNull(DialogPermissionExplanationBinding.inflate(inflater).tvReason);
        assertNotNull(DialogPrivacyAgreementBinding.inflate(inflater).cbAgree);
    }
}
