/*
 * Drives the subscription purchase screen under Robolectric through its flipper steps and checks
 * where each choice lands. Each test signs in a fresh user, opens the activity with the extras a
 * caller sets, and then acts only through the pick, type and click helpers. Each of those helpers
 * waits with TestBackend.settle until the progress dialog hides, so backend replies have arrived
 * before the next assertion runs. The asserted step numbers are flipper child indexes: 0 packages,
 * 1 payment methods, 2 card form, 3 bank web page, 4 one-time code, 5 coupon, 6 gift code sharing.
 * assertPaid is the one success check every paying path ends in.
 */
package com.syrevan.epubtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.vending.billing.util.b_2;
import com.android.vending.billing.util.d_2;

import org.junit.Before;
import org.junit.Test;
import vn.obvato.android.utils.CommonUtils;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** Subscription purchase, reached by the intents Profile builds, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Reassigned on every open call, so in tests that open the screen twice the helpers act on the
     * newest activity.
     */
    SkyApplication app;
    int userId;
    SubscriptionPurchaseActivity activity;

    @Before
    public void setUp() throws Exception {
        app = (SkyApplication) RuntimeEnvironment.getApplication();
        // A nanoTime-based address gives each test its own account, so cards or purchases made in
        // one test do not leak into another.
        userId = TestBackend.signIn(app, "buyer" + System.nanoTime() + "@example.org");
    }

    /** Opens the screen as Profile's rows do: subscription (screen null), coupon or gift code. */
    SubscriptionPurchaseActivity open(String screen, String giftCode) throws Exception {
        Intent intent = new Intent(app, SubscriptionPurchaseActivity.class).putExtra("user-id", userId);
        // Coupon and gift screens are chosen by a boolean extra named after the screen; the gift
        // code text rides along and is null for the coupon screen.
        if (screen != null) intent.putExtra(screen, true).putExtra("share-giftcode-text", giftCode);
        // setup() runs the create, start and resume callbacks before the test touches any view.
        activity = Robolectric.buildActivity(SubscriptionPurchaseActivity.class, intent).setup().get();
        // Only the subscription screen loads both lists; waiting for four rows each makes every
        // position 0 to 3 used by the tests exist before picking.
        if (screen == null) TestBackend.settle(() -> list(R.id.payment_method_list).getCount() == 4 && list(R.id.package_list).getCount() == 4);
        return activity;
    }

    ListView list(int id) {
        return activity.findViewById(id);
    }

    int step() {
        return ((ViewFlipper) activity.findViewById(R.id.screen_flipper)).getDisplayedChild();
    }

    void pick(int listId, int position) throws Exception {
        ListView list = list(listId);
        // performItemClick needs a row view, so one is built from the adapter; the position
        // doubles as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        TestBackend.settle(() -> !activity.progressDialog.isShowing());
    }

    void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        TestBackend.settle(() -> !activity.progressDialog.isShowing());
    }

    static String dialogMessage() {
        // Returns the most recently shown dialog, which may be an older one if the last action
        // showed none.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    void assertPaid() throws Exception {
        // Waits for the activity to finish before checking that it did, since payment confirmation
        // arrives after a backend round trip.
        TestBackend.settle(activity::isFinishing);
        assertTrue(activity.isFinishing());
        assertEquals("Payment successful.", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void listsPackagesAndMethodsThenPickingOneLeadsToCheckout() throws Exception {
        open(null, null);
        ListView packages = list(R.id.package_list);
        // Row 2 of the package list is expected to read "1 year".
        TextView title = packages.getAdapter().getView(2, null, packages).findViewById(R.id.headlineText);
        assertEquals("1 year", title.getText().toString());
        pick(R.id.package_list, 2);
        assertEquals(1, step());
        assertEquals("Choose a payment method.", ((TextView) activity.findViewById(R.id.messageText)).getText().toString());
    }

    @Test
    public void internationalCardPaysOnTheBankPageAndConfirmsItsReturnOnce() throws Exception {
        open(null, null);
        pick(R.id.package_list, 0);
        // Method 1 opens the bank's web page (step 3) rather than the card form.
        pick(R.id.payment_method_list, 1);
        assertEquals(3, step());
        WebView web = activity.findViewById(R.id.pay_web_view);
        String bankPage = shadowOf(web).getLastLoadedUrl();
        // The page must be served under the configured base URL with a pay?ref= query.
        assertTrue(bankPage, bankPage.startsWith(CommonUtils.getBaseUrl(activity) + "pay?ref="));
        // Approves the next payment on the backend, so the return URL below confirms a paid order.
        TestBackend.server.approveNextPayment(0);
        // the bank page's end, as a WebView reports it: the link is followed, then its request made
        String end = bankPage.replace("/pay?", "/payment_return?");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, end);
        // Both WebView callbacks receive the same return URL; the single-toast check after
        // settling requires the screen to confirm the payment only once.
        shadowOf(web).getWebViewClient().shouldInterceptRequest(web, end);
        assertPaid();
        TestBackend.settle();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void domesticCardNewCardFormThenOtpThenSavedCard() throws Exception {
        open(null, null);
        pick(R.id.package_list, 1);
        // Method 0 opens the in-app card form (step 2).
        pick(R.id.payment_method_list, 0);
        assertEquals(2, step());
        type(R.id.card_name_input, "Ann Reader");
        type(R.id.card_number_input, "9704000011112222");
        click(R.id.submit_card_info);
        // A submitted card moves to the one-time code step (4).
        assertEquals(4, step());
        TestBackend.server.approveNextPayment(0);
        type(R.id.onepay_code_input, "123456");
        click(R.id.onepay_submit_button);
        assertPaid();

        // Second purchase by the same user: method 0 now shows a dialog of saved cards instead of
        // the form.
        open(null, null);
        pick(R.id.package_list, 1);
        pick(R.id.payment_method_list, 0);
        AlertDialog cards = ShadowAlertDialog.getLatestAlertDialog();
        ListView saved = (ListView) shadowOf(cards).getView();
        TextView card = saved.getAdapter().getView(0, null, saved).findViewById(R.id.descriptionText);
        // The saved card is shown masked, ending in the last four digits typed above (2222).
        assertEquals("**** 2222", card.getText().toString());
        saved.performItemClick(null, 0, 0);
        TestBackend.settle(() -> !activity.progressDialog.isShowing());
        // Choosing a saved card skips the form and goes straight to the code step.
        assertEquals(4, step());
    }

    @Test
    public void couponRefusedWithTheServersMessageAndGiftCodeRedeemed() throws Exception {
        open("open-coupon-screen", null);
        assertEquals(5, step());
        type(R.id.coupon_input, "NOPE");
        click(R.id.apply_coupon_button);
        // The dialog shows the server's refusal text, and the screen stays open for another try.
        assertEquals("This code is not valid", dialogMessage());
        assertFalse(activity.isFinishing());
        // Approves with 30 before redeeming the gift code, which then completes like a payment.
        TestBackend.server.approveNextPayment(30);
        type(R.id.giftcode_input, "GIFT30");
        click(R.id.apply_giftcode_button);
        assertPaid();
    }

    @Test
    public void sharesTheGiftCodeAsAnImageThroughTheFileProvider() throws Exception {
        open("open-giftcode-screen", "INV42X");
        assertEquals(6, step());
        // Copying puts the code on the clipboard and starts a chooser whose wrapped intent carries
        // the share.
        activity.findViewById(R.id.copy_giftcode_button).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService("clipboard");
        assertEquals("INV42X", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("INV42X"));
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.vellaza.android.provider", image.getAuthority());
        // Decoding the provider stream as a bitmap proves the shared file is a readable image.
        assertTrue(BitmapFactory.decodeStream(app.getContentResolver().openInputStream(image)).getWidth() > 0);
    }

    @Test
    public void googlePlayRunsOnlyOnTheTestManufacturerAndStaysUnpaidUntilATestSetsAPurchase() throws Exception {
        open(null, null);
        pick(R.id.package_list, 0);
        // On the default manufacturer, method 2 neither leaves the method list nor shows a toast.
        pick(R.id.payment_method_list, 2);
        assertEquals(1, step());
        assertEquals(0, ShadowToast.shownToastCount());

        ShadowBuild.setManufacturer("vnb-testing-in-app-billing");
        open(null, null);
        pick(R.id.package_list, 0);
        pick(R.id.payment_method_list, 2);
        // With the test manufacturer set and no purchase prepared, the flow reports the user
        // cancelled.
        assertEquals("User canceled.", dialogMessage());
        // Once a next purchase is set and the backend approves, picking the same method again ends
        // in payment.
        b_2.setNextPurchase(new d_2("", "play-token-1"));
        TestBackend.server.approveNextPayment(0);
        pick(R.id.payment_method_list, 2);
        assertPaid();
    }

    @Test
    public void backStepsThroughTheFlowAndAsksBeforeLeavingTheBankPage() throws Exception {
        open(null, null);
        pick(R.id.package_list, 0);
        // Back from the method list returns to the packages.
        activity.onBackPressed();
        assertEquals(0, step());
        pick(R.id.package_list, 0);
        pick(R.id.payment_method_list, 3);
        // Method 3 leads to the coupon screen, and back from there returns to packages, not to the
        // method list.
        assertEquals(5, step());
        activity.onBackPressed();
        assertEquals(0, step());
        pick(R.id.package_list, 0);
        pick(R.id.payment_method_list, 1);
        // Back on the bank page asks first; choose_button_2 keeps the page and choose_button_1
        // leaves to the method list.
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.choose_button_2).performClick();
        assertEquals(3, step());
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.choose_button_1).performClick();
        assertEquals(1, step());
        activity.onBackPressed();
        // Two more backs go from methods to packages, then finish the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // Coupon and gift screens opened directly finish on a single back.
        open("open-coupon-screen", null);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        open("open-giftcode-screen", "INV42X");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cardFormAsksForWhatTheChosenBankRequires() throws Exception {
        open(null, null);
        pick(R.id.package_list, 0);
        pick(R.id.payment_method_list, 0);
        type(R.id.card_name_input, "Ann Reader");
        // A name without a number is refused with a dialog, and the form stays on step 2.
        click(R.id.submit_card_info);
        assertEquals("Please fill in the card details.", dialogMessage());
        assertEquals(2, step());
        ((Spinner) activity.findViewById(R.id.bank_spinner)).setSelection(2);
        TestBackend.settle();
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.card_name_input).getVisibility());
        type(R.id.card_name_input, "");
        type(R.id.card_number_input, "9704000033334444");
        click(R.id.submit_card_info);
        assertEquals(4, step());
    }
}
