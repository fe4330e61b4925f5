/*
 * Runs a subscription checkout in which a ViewFlipper holds seven steps: package list, payment
 * method choice, card form, bank web page, code entry, coupon or gift-code entry, and gift-code
 * share. The show methods switch between these steps and set the title and message for each one.
 * List taps and buttons store the chosen package in fields and put ActivityTask subclasses on the
 * base activity's task queue. Each task calls the repository in doWork and updates the screen in
 * onFinished, either by refilling a list that an adapter wraps or by moving to the next step. A
 * success ends the activity with RESULT_OK, and the store-billing path runs only when onCreate
 * created billingHelper.
 */
package com.syrevan.epubtest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.core.content.FileProvider;

import com.android.vending.billing.util.b_2;
import com.android.vending.billing.util.c_2;
import com.android.vending.billing.util.d_2;
import com.facebook.appevents.AppEventsLogger;
import com.syrevan.epubtest.R.drawable;
import com.syrevan.epubtest.R.id;
import com.syrevan.epubtest.R.layout;
import com.syrevan.epubtest.R.string;
import com.syrevan.epubtest.R.style;
import com.syrevan.epubtest.model.BankCard;
import com.syrevan.epubtest.model.BankType;
import com.syrevan.epubtest.model.PaymentMethodType;
import com.syrevan.epubtest.model.SubscriptionPackage;
import com.syrevan.epubtest.model.TransactionResult;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.ActivityTask;
import app.api.NetworkUtils;
import app.reader.DisplayUtils;
import vn.obvato.android.utils.CommonUtils;
import vn.obvato.android.view.ButtonAwesome;

public class SubscriptionPurchaseActivity extends BaseActivity {
   /**
    * Launch flags read from the intent extras in onCreate. They choose the first screen, and they
    * make back from screens 5 and 6 finish the activity instead of returning to the package list.
    */
   private boolean openCouponScreen;
   private boolean openGiftCodeScreen;
   /**
    * Comes from the user-id extra and is 0 when the extra is absent. The purchase-success branches
    * build the last-purchase object only when this is non-zero.
    */
   private int userId;
   /**
    * The layout fixes the child indices, and the whole class relies on them: 0 packages, 1 payment
    * methods, 2 new-card form, 3 bank web page, 4 code entry, 5 coupon or gift-code entry, 6
    * gift-code share.
    */
   private ViewFlipper screenFlipper;
   private ButtonAwesome backButton;
   private TextView titleText;
   private TextView messageText;
   private ListView packageList;
   private ListView paymentMethodList;
   /**
    * The adapters are handed these same list instances. A task refreshes a list by clearing and
    * refilling it in place and then notifying the adapter, so assigning a new list to the field
    * would detach it from its list view.
    */
   private ArrayList packages = new ArrayList();
   private ArrayList paymentMethods = new ArrayList();
   private PackageAdapter packageAdapter;
   private PaymentMethodAdapter paymentMethodAdapter;
   private Spinner bankSpinner;
   private Spinner expiryMonthSpinner;
   private Spinner expiryYearSpinner;
   private EditText cardNameInput;
   private EditText cardNumberInput;
   /**
    * banks and bankNames are index-aligned. The spinner shows bankNames, and both the selection
    * listener and the card submit button read position i back as banks.get(i).
    */
   private ArrayList banks = new ArrayList();
   private ArrayList bankNames = new ArrayList();
   private EditText couponCodeInput;
   private Button applyCouponButton;
   private Button submitCardButton;
   private EditText giftCodeInput;
   private Button applyGiftCodeButton;
   private TextView giftCodeLabel;
   private TextView giftCodeText;
   private Button copyGiftCodeButton;
   /**
    * Copied from the SubscriptionPackage tapped on screen 0. Later tasks and the sku mapping read
    * these fields, not the list, so they keep their defaults of 0 or null until a package is
    * tapped.
    */
   private int packageId;
   private int packagePrice;
   private int packageDuration;
   private String packageName;
   /**
    * Cache of saved cards. Once it is non-empty, the onepay tap opens the picker directly without
    * asking the server again.
    */
   private ArrayList bankCards = new ArrayList();
   private SkyApplication app;
   /**
    * Created in onCreate only for one manufacturer string, and set back to null in onDestroy.
    * Every billing callback checks it for null first, so callbacks that arrive after destroy do
    * nothing.
    */
   private b_2 billingHelper;
   private String selectedPaymentCode;
   /**
    * Callback given to the helper's n call from the payment method tap. When result.c() is true it
    * shows result.a() as an error. Otherwise the purchase must pass verifyPurchase, and is then
    * passed with purchaseFinishedListener to the helper's d call.
    */
   com.android.vending.billing.util.b_2.e_2 purchaseListener = new com.android.vending.billing.util.b_2.e_2() {
      public void a(c_2 result, d_2 purchase) {
         if (SubscriptionPurchaseActivity.this.billingHelper != null) {
            if (result.c()) {
               SubscriptionPurchaseActivity.this.showError(true, result.a(), (Integer)null);
            } else if (!SubscriptionPurchaseActivity.this.verifyPurchase(purchase)) {
               SubscriptionPurchaseActivity.this.showError(true, "Error purchasing. Authenticity verification failed.", (Integer)null);
            } else {
               SubscriptionPurchaseActivity.this.billingHelper.d(purchase, SubscriptionPurchaseActivity.this.purchaseFinishedListener);
            }
         }
      }
   };
   /**
    * Second stage of the store purchase. When result.d() is true, it shows the progress dialog and
    * sends the sku and purchase.c() to the server through InAppPurchaseTask. When it is false,
    * result.a() is shown as an error and nothing is sent.
    */
   com.android.vending.billing.util.b_2.c_2 purchaseFinishedListener = new com.android.vending.billing.util.b_2.c_2() {
      public void a(d_2 purchase, c_2 result) {
         if (SubscriptionPurchaseActivity.this.billingHelper != null) {
            if (result.d()) {
               SubscriptionPurchaseActivity.this.progressDialog.show();
               String sku = "";
               // This duration-to-sku table must match the one in the payment method tap, or the
               // server would check a different sku from the one bought. Only 90, 180 and 365 have
               // their own sku. Any other value falls through to package_3_year, including the 0
               // left when no package was tapped; for example, 730 also yields package_3_year.
               if (SubscriptionPurchaseActivity.this.packageDuration == 90) {
                  sku = "package_90_days";
               } else if (SubscriptionPurchaseActivity.this.packageDuration == 180) {
                  sku = "package_180_days";
               } else if (SubscriptionPurchaseActivity.this.packageDuration == 365) {
                  sku = "package_1_year";
               } else {
                  sku = "package_3_year";
               }

               // The task's onFinished dismisses the progress dialog shown above and decides
               // success from the server's answer, not from the store result.
               SubscriptionPurchaseActivity.InAppPurchaseTask task = SubscriptionPurchaseActivity.this.new InAppPurchaseTask("in-app-purchase", SubscriptionPurchaseActivity.this, sku, purchase.c());
               SubscriptionPurchaseActivity.this.getTaskQueue().execute(task);
            } else {
               SubscriptionPurchaseActivity.this.showError(true, result.a(), (Integer)null);
            }
         }
      }
   };

   /**
    * Inflates a list_row with the coupon title and hint upper-cased in the default locale and the
    * price tag icon showing. The divider is made INVISIBLE, so it still takes up its space. The
    * view is only returned; nothing here attaches it to a list.
    */
   private View createHeaderView() {
      View header = LayoutInflater.from(this).inflate(layout.list_row, (ViewGroup)null);
      TextView primary = (TextView)header.findViewById(id.primaryText);
      TextView secondary = (TextView)header.findViewById(id.descriptionText);
      ImageView icon = (ImageView)header.findViewById(id.iconImageView);
      View divider = header.findViewById(id.divider);
      divider.setVisibility(View.INVISIBLE);
      primary.setText(this.getString(string.coupon).toUpperCase());
      secondary.setText(this.getString(string.coupon_hint).toUpperCase());
      icon.setVisibility(View.VISIBLE);
      icon.setImageResource(drawable.price_tag_icon);
      return header;
   }

   /**
    * Wires both lists: a package tap stores the package and moves to the payment method screen,
    * and a payment method tap branches on the method's code. It must run after onCreate creates
    * the adapters, because both handlers read items through them at tap time.
    */
   private void setupListClickHandlers() {
      this.packageList.setOnItemClickListener(new OnItemClickListener() {
         public void onItemClick(AdapterView parent, View view, int position, long id) {
            // Every field is read from the adapter item at the tapped position. The package list
            // must therefore hold SubscriptionPackage objects, or the cast throws.
            SubscriptionPurchaseActivity.this.packageId = ((SubscriptionPackage)SubscriptionPurchaseActivity.this.packageAdapter.getItem(position)).getId();
            SubscriptionPurchaseActivity.this.packageDuration = ((SubscriptionPackage)SubscriptionPurchaseActivity.this.packageAdapter.getItem(position)).getDuration();
            SubscriptionPurchaseActivity.this.packageName = ((SubscriptionPackage)SubscriptionPurchaseActivity.this.packageAdapter.getItem(position)).getName();
            SubscriptionPurchaseActivity.this.packagePrice = ((SubscriptionPackage)SubscriptionPurchaseActivity.this.packageAdapter.getItem(position)).getPrice();

            try {
               JSONObject buyPackageProperties = new JSONObject();
               buyPackageProperties.put("Status", "Initiated Checkout");
               buyPackageProperties.put("Package Name", SubscriptionPurchaseActivity.this.packageName);
            } catch (JSONException jsonException) {
               Log.e("VNBReader", "Unable to add properties to JSONObject", jsonException);
            }

            // Only the screen changes here. No server call is made until a payment method is
            // tapped on screen 1.
            SubscriptionPurchaseActivity.this.showCheckoutScreen();
         }
      });
      this.paymentMethodList.setOnItemClickListener(new OnItemClickListener() {
         public void onItemClick(AdapterView parent, View view, int position, long id) {
            // Codes are compared ignoring case. A code that matches none of the four branches
            // makes the tap do nothing.
            String paymentMethodCode = ((PaymentMethodType)SubscriptionPurchaseActivity.this.paymentMethodAdapter.getItem(position)).getCode();
            if (paymentMethodCode.equalsIgnoreCase("googlewallet")) {
               // The billing helper only exists on test devices.
               if (!Build.MANUFACTURER.equalsIgnoreCase("amazon") && SubscriptionPurchaseActivity.this.billingHelper != null) {
                  // Reached only on non-amazon devices that have a helper; otherwise the
                  // googlewallet tap is silently ignored. 10001 is the request code that comes
                  // back through onActivityResult, where it is passed to the helper's m call.
                  if (SubscriptionPurchaseActivity.this.packageDuration == 90) {
                     SubscriptionPurchaseActivity.this.billingHelper.n(SubscriptionPurchaseActivity.this, "package_90_days", 10001, SubscriptionPurchaseActivity.this.purchaseListener, "");
                  } else if (SubscriptionPurchaseActivity.this.packageDuration == 180) {
                     SubscriptionPurchaseActivity.this.billingHelper.n(SubscriptionPurchaseActivity.this, "package_180_days", 10001, SubscriptionPurchaseActivity.this.purchaseListener, "");
                  } else if (SubscriptionPurchaseActivity.this.packageDuration == 365) {
                     SubscriptionPurchaseActivity.this.billingHelper.n(SubscriptionPurchaseActivity.this, "package_1_year", 10001, SubscriptionPurchaseActivity.this.purchaseListener, "");
                  } else {
                     SubscriptionPurchaseActivity.this.billingHelper.n(SubscriptionPurchaseActivity.this, "package_3_year", 10001, SubscriptionPurchaseActivity.this.purchaseListener, "");
                  }
               }
            } else if (paymentMethodCode.equalsIgnoreCase("opvisa")) {
               // opvisa starts a purchase with every card argument null and only the method code
               // set, so the server decides the next step. Because the code is non-null,
               // showPaymentStep will later show the paying guide.
               SubscriptionPurchaseActivity.this.selectedPaymentCode = "opvisa";
               SubscriptionPurchaseActivity.this.progressDialog.show();
               PurchaseSubscriptionTask task = SubscriptionPurchaseActivity.this.new PurchaseSubscriptionTask("purchase-subscription", SubscriptionPurchaseActivity.this, (String)null, (String)null, (String)null, (String)null, (String)null, (String)null, "opvisa");
               SubscriptionPurchaseActivity.this.getTaskQueue().execute(task);
            } else if (paymentMethodCode.equalsIgnoreCase("giftcode")) {
               SubscriptionPurchaseActivity.this.showGiftCodeScreen();
            } else if (paymentMethodCode.equalsIgnoreCase("onepay")) {
               SubscriptionPurchaseActivity.this.selectedPaymentCode = "onepay";
               // A non-empty card cache skips the network and opens the picker. An empty cache
               // fetches cards first, and GetBankCardsTask falls back to the new-card form when
               // the server has none.
               if (SubscriptionPurchaseActivity.this.bankCards.size() == 0) {
                  SubscriptionPurchaseActivity.this.progressDialog.show();
                  GetBankCardsTask task = SubscriptionPurchaseActivity.this.new GetBankCardsTask("get-cards-list", SubscriptionPurchaseActivity.this);
                  SubscriptionPurchaseActivity.this.getTaskQueue().execute(task);
               } else {
                  SubscriptionPurchaseActivity.this.showBankCardPicker();
               }
            }

         }
      });
   }

   /**
    * Binds the submit button on screen 4 so it sends the typed code together with the purchase
    * reference the server returned. Each call sets a new listener, replacing the earlier one, so
    * the button always uses the latest reference. A blank or whitespace-only code makes the tap do
    * nothing, and non-blank text is sent as typed, without trimming.
    */
   private void setupCodeSubmitButton(String paymentMethodCode, String paymentReference) {
      Button button = (Button)this.findViewById(id.onepay_submit_button);
      final EditText codeInput = (EditText)this.findViewById(id.onepay_code_input);
      final String ref = paymentReference;
      final String paymentCode = paymentMethodCode;
      button.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            if (!codeInput.getText().toString().trim().isEmpty()) {
               // Hides the soft keyboard from the focused view, if there is one, before the
               // progress dialog appears; 2 is HIDE_NOT_ALWAYS. The other buttons in this class
               // repeat this step.
               InputMethodManager imm = (InputMethodManager)SubscriptionPurchaseActivity.this.getSystemService("input_method");
               if (SubscriptionPurchaseActivity.this.getCurrentFocus() != null) {
                  imm.hideSoftInputFromWindow(SubscriptionPurchaseActivity.this.getCurrentFocus().getWindowToken(), 2);
               }

               SubscriptionPurchaseActivity.this.progressDialog.show();
               // PurchasePackageTask.onFinished dismisses the dialog and finishes the activity
               // when the server reports success.
               SubscriptionPurchaseActivity.PurchasePackageTask task = SubscriptionPurchaseActivity.this.new PurchasePackageTask("purchase-package-2", SubscriptionPurchaseActivity.this, ref, codeInput.getText().toString(), paymentCode);
               SubscriptionPurchaseActivity.this.getTaskQueue().execute(task);
            }

         }
      });
   }

   /**
    * Shows the bank's authorization page in pay_web_view and watches its requests for the server's
    * payment_return address. JavaScript and DOM storage are turned on for the bank page, and the
    * page is fitted to the screen with zoom allowed but no zoom buttons. The progress bar appears
    * when each page starts and hides when it finishes.
    */
   private void loadPaymentWebPage(String authUrl, final String paymentMethodCode) {
      WebView payWebView = (WebView)this.findViewById(id.pay_web_view);
      final ProgressBar progress = (ProgressBar)this.findViewById(id.progressBar2);
      WebSettings settings = payWebView.getSettings();
      settings.setJavaScriptEnabled(true);
      settings.setLoadWithOverviewMode(true);
      settings.setUseWideViewPort(true);
      settings.setBuiltInZoomControls(true);
      settings.setDisplayZoomControls(false);
      settings.setDomStorageEnabled(true);
      payWebView.setWebViewClient(new WebViewClient() {
         public void onPageFinished(WebView view, String url) {
            progress.setVisibility(View.GONE);
         }

         public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progress.setVisibility(View.VISIBLE);
         }

         public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // The check uses contains on the base URL followed by payment_return, so any query
            // string the bank appends stays in the URL given to the task. Every matching request
            // starts its own task, so a repeated redirect would confirm again.
            if (url.contains(CommonUtils.getBaseUrl(SubscriptionPurchaseActivity.this).concat("payment_return"))) {
               SubscriptionPurchaseActivity.PaymentReturnTask task = SubscriptionPurchaseActivity.this.new PaymentReturnTask("payment-return-confirm", SubscriptionPurchaseActivity.this, url, paymentMethodCode);
               SubscriptionPurchaseActivity.this.getTaskQueue().execute(task);
               // The WebView receives this small local response in place of loading the return
               // address. The outcome therefore comes only from the repository call in
               // PaymentReturnTask.
               return new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream("body { background-color: #000000; }".getBytes()));
            } else {
               return super.shouldInterceptRequest(view, url);
            }
         }
      });
      EditText focusDummy = (EditText)this.findViewById(id.focus_dummy);
      focusDummy.setFocusable(true);
      focusDummy.requestFocus();
      payWebView.loadUrl(authUrl);
   }

   /**
    * Finds the views of the gift-code share screen (child 6) and makes the copy button do two
    * things: copy the code to the clipboard and open a share chooser. The shared text is
    * share_giftcode_body formatted with the code. The attachment is a PNG that
    * CommonUtils.createTextBitmap draws from the code over giftcode_share_bg.
    */
   private void setupGiftCodeShare() {
      this.giftCodeLabel = (TextView)this.findViewById(id.giftcode_label);
      this.giftCodeText = (TextView)this.findViewById(id.giftcode_text);
      this.copyGiftCodeButton = (Button)this.findViewById(id.copy_giftcode_button);
      this.copyGiftCodeButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            ClipboardManager clipboard = (ClipboardManager)SubscriptionPurchaseActivity.this.getSystemService("clipboard");
            ClipData clip = ClipData.newPlainText("", SubscriptionPurchaseActivity.this.giftCodeText.getText());
            clipboard.setPrimaryClip(clip);
            SubscriptionPurchaseActivity.this.showToast(SubscriptionPurchaseActivity.this.getString(string.giftcode_share_copied));
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("image/*");
            shareIntent.putExtra("android.intent.extra.SUBJECT", SubscriptionPurchaseActivity.this.getString(string.share_giftcode_title));
            shareIntent.putExtra("android.intent.extra.TEXT", String.format(SubscriptionPurchaseActivity.this.getString(string.share_giftcode_body), SubscriptionPurchaseActivity.this.giftCodeText.getText().toString()));
            Bitmap shareGiftcodeBitmap = CommonUtils.createTextBitmap(SubscriptionPurchaseActivity.this, drawable.giftcode_share_bg, SubscriptionPurchaseActivity.this.giftCodeText.getText().toString(), 22, null, null);
            // The PNG is always written to the same name in the external cache directory, so each
            // share overwrites the previous image.
            File externalCacheDir = SubscriptionPurchaseActivity.this.getApplicationContext().getExternalCacheDir();
            File pngFile = new File(externalCacheDir, "giftcode_share.png");

            // If writing the file fails, the exception is ignored and the intent is still sent
            // with the file's content URI.
            try {
               FileOutputStream shareOut = new FileOutputStream(pngFile);
               shareGiftcodeBitmap.compress(Bitmap.CompressFormat.PNG, 100, shareOut);
               shareOut.flush();
               shareOut.close();
            } catch (Exception ex) {
               ;
            }

            // The authority is the package name followed by .provider. It must match a
            // FileProvider declared for this app whose paths cover the external cache directory,
            // or getUriForFile throws IllegalArgumentException.
            shareIntent.putExtra("android.intent.extra.STREAM", FileProvider.getUriForFile(SubscriptionPurchaseActivity.this, String.valueOf(SubscriptionPurchaseActivity.this.getApplicationContext().getPackageName()) + ".provider", pngFile));
            Intent chooser = Intent.createChooser(shareIntent, SubscriptionPurchaseActivity.this.getString(string.share_giftcode));
            // 268435456 is FLAG_ACTIVITY_NEW_TASK. addFlags(1) adds FLAG_GRANT_READ_URI_PERMISSION
            // so that the chosen app can read the content URI.
            chooser.setFlags(268435456);
            chooser.addFlags(1);
            SubscriptionPurchaseActivity.this.startActivity(chooser);
         }
      });
   }

   /**
    * Opens the card form, first loading the bank list if none is cached. In that case GetBanksTask
    * fills the spinner and shows the form itself once the server answers. If the fetch yields
    * null, the form is not shown, banks stays empty, and the next call tries again.
    */
   private void fetchBanksAndShowCardScreen() {
      if (this.banks.size() == 0) {
         this.progressDialog.show();
         GetBanksTask task = this.new GetBanksTask("get-banks-list", this);
         this.getTaskQueue().execute(task);
      } else {
         this.showCardEntryScreen();
      }

   }

   /**
    * Checks only the name and number fields, and each one only while its view is VISIBLE, which
    * has the value 0; a hidden field passes even when empty. For example, for a bank whose
    * showCardName is N the name view is GONE, so a blank name with a filled number returns true.
    * On failure it shows invalid_card_input and returns false, and the caller then sends nothing.
    */
   private boolean validateCardInput(String cardName, String cardNumber, Integer expiryMonth, Integer expiryYear) {
      String msg;
      if ((this.cardNumberInput.getVisibility() != 0 || !cardNumber.trim().isEmpty()) && (this.cardNameInput.getVisibility() != 0 || !cardName.trim().isEmpty())) {
         return true;
      } else {
         msg = this.getString(string.invalid_card_input);
         this.showError(true, msg, (Integer)null);
         return false;
      }
   }

   /**
    * Asks before the user leaves the bank page. The first button closes the dialog and returns to
    * the payment method screen, leaving the web page behind. The second button only closes the
    * dialog, so the user stays on screen 3. The dialog uses the choose_dialog layout with no
    * padding and StandardDialogTheme animations.
    */
   private void showCancelConfirmDialog() {
      View dialogLayout = LayoutInflater.from(this).inflate(layout.choose_dialog, (ViewGroup)null);
      Button chooseButton1 = (Button)dialogLayout.findViewById(id.choose_button_1);
      Button chooseButton2 = (Button)dialogLayout.findViewById(id.choose_button_2);
      final AlertDialog confirmDialog = (new android.app.AlertDialog.Builder(this)).create();
      confirmDialog.setView(dialogLayout, 0, 0, 0, 0);
      chooseButton1.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            confirmDialog.dismiss();
            SubscriptionPurchaseActivity.this.showCheckoutScreen();
         }
      });
      chooseButton2.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            confirmDialog.dismiss();
         }
      });
      confirmDialog.getWindow().getAttributes().windowAnimations = style.StandardDialogTheme;
      confirmDialog.show();
   }

   /**
    * Chooses the screen that follows a started purchase. A non-empty authUrl opens the bank page
    * on screen 3, while a null or empty one opens code entry on screen 4, bound to
    * paymentReference. The message is cleared first and replaced with the paying guide only when
    * paymentCode is non-null. For example, the saved-card and new-card flows pass a null code, so
    * the message stays blank, while opvisa passes its code and shows the guide.
    */
   private void showPaymentStep(String authUrl, final String paymentCode, String paymentReference) {
      String msg;
      if (authUrl != null && !authUrl.isEmpty()) {
         this.screenFlipper.setDisplayedChild(3);
         this.messageText.setText("");
         this.loadPaymentWebPage(authUrl, paymentCode);
      } else {
         this.screenFlipper.setDisplayedChild(4);
         this.messageText.setText("");
         this.setupCodeSubmitButton(paymentCode, paymentReference);
      }

      if (paymentCode != null) {
         msg = this.getString(string.paying_guide_text);
         this.messageText.setText(msg);
      }

   }

   /**
    * Lists the cached saved cards in a dialog. Tapping a card starts a purchase with only that
    * card's id; the bank, card details and method code are all null. The positive button (-1)
    * opens the new-card form. The negative button (-2) has an empty listener, so it only closes
    * the dialog. The back key cancels the dialog, but a touch outside it does not.
    */
   private void showBankCardPicker() {
      AlertDialog cardDialog = (new android.app.AlertDialog.Builder(this)).create();
      final BankCardAdapter adapter = new BankCardAdapter(this.bankCards, this);
      ListView listView = new ListView(this);
      listView.setAdapter(adapter);
      listView.setOnItemClickListener(new OnItemClickListener() {
         public void onItemClick(AdapterView parent, View view, int position, long id) {
            BankCard selectedCard = (BankCard)adapter.getItem(position);
            String cardId = selectedCard.getId();
            SubscriptionPurchaseActivity.this.progressDialog.show();
            SubscriptionPurchaseActivity.PurchaseSubscriptionTask task = SubscriptionPurchaseActivity.this.new PurchaseSubscriptionTask("purchase-subscription", SubscriptionPurchaseActivity.this, (String)null, cardId, (String)null, (String)null, (String)null, (String)null, (String)null);
            SubscriptionPurchaseActivity.this.getTaskQueue().execute(task);
            cardDialog.dismiss();
         }
      });
      cardDialog.setTitle(this.getString(string.last_used_cards));
      cardDialog.setView(listView);
      cardDialog.setCancelable(true);
      cardDialog.setCanceledOnTouchOutside(false);
      cardDialog.setButton(-2, this.getString(string.new_card), new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
         }
      });
      cardDialog.setButton(-1, this.getString(string.enter_card), new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            SubscriptionPurchaseActivity.this.fetchBanksAndShowCardScreen();
         }
      });
      cardDialog.show();
   }

   /**
    * Screen 5 serves both coupons and gift codes, and this hides the message line. The other show
    * methods change only the message text and never make it visible again.
    */
   private void showGiftCodeScreen() {
      this.screenFlipper.setDisplayedChild(5);
      this.titleText.setText(this.getString(string.coupon));
      this.messageText.setVisibility(View.GONE);
   }

   /**
    * Shows screen 6 with a black title, a 50 dp header, and the code taken from the
    * share-giftcode-text extra. onCreate calls this only when open-giftcode-screen is true, which
    * means the extras bundle exists.
    */
   private void showGiftCodeShareScreen() {
      this.screenFlipper.setDisplayedChild(6);
      this.titleText.setTextColor(Color.BLACK);
      this.titleText.setText(this.getString(string.your_giftcode));
      this.messageText.setVisibility(View.GONE);
      LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(this, 50.0F));
      View titleContainer = this.findViewById(id.backButtonHeader);
      titleContainer.setLayoutParams(titleParams);
      Bundle bundle = this.getIntent().getExtras();
      this.giftCodeText.setText(bundle.getString("share-giftcode-text"));
   }

   /**
    * Screen 2 is the new-card form. The bank spinner must already be filled: GetBanksTask fills it
    * before calling this, and the cached path in fetchBanksAndShowCardScreen filled it earlier.
    */
   private void showCardEntryScreen() {
      this.screenFlipper.setDisplayedChild(2);
      this.titleText.setText(this.getString(string.buy));
      String msg = this.getString(string.paying_guide_text);
      this.messageText.setText(msg);
   }

   /**
    * Screen 1 lists the payment methods for the package stored by the last package tap. Back from
    * screens 2 and 4 returns here, and so does the cancel dialog on the bank page.
    */
   private void showCheckoutScreen() {
      this.screenFlipper.setDisplayedChild(1);
      this.titleText.setText(this.getString(string.buy));
      String msg = this.getString(string.confirm_purchase);
      this.messageText.setText(msg);
   }

   /**
    * Screen 0 starts the normal flow, and back from here finishes the activity.
    */
   private void showPackageListScreen() {
      this.screenFlipper.setDisplayedChild(0);
      this.titleText.setText(this.getString(string.buy));
      String msg = this.getString(string.select_package);
      this.messageText.setText(msg);
   }

   // The payload is read but not checked; every purchase is accepted.
   boolean verifyPurchase(d_2 purchase) {
      String payload = purchase.a();
      return true;
   }

   /**
    * Results are offered to the billing helper first, and reach the base class only when the
    * helper's m call returns false. With no helper the method returns early and never calls super.
    */
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (this.billingHelper == null) {
         return;
      }

      if (!this.billingHelper.m(requestCode, resultCode, data)) {
         super.onActivityResult(requestCode, resultCode, data);
      }

   }

   /**
    * The system back key reuses the on-screen back button's listener, so both follow the same
    * per-screen rules.
    */
   public void onBackPressed() {
      this.backButton.performClick();
   }

   /**
    * Reads the launch extras, binds views and listeners, and then picks one of three entry modes:
    * gift-code share, coupon entry, or the normal package list. Only the normal mode loads data
    * from the server. screenFlipper and the lists are looked up after the button listeners are set
    * but before any step is shown. That order works because the listeners read those fields only
    * when clicked.
    */
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.app = (SkyApplication)this.getApplication();
      Bundle bundle = this.getIntent().getExtras();
      if (bundle != null) {
         this.userId = bundle.getInt("user-id", 0);
         this.openCouponScreen = bundle.getBoolean("open-coupon-screen", false);
         this.openGiftCodeScreen = bundle.getBoolean("open-giftcode-screen", false);
      } else {
         // Without extras both flags are false and userId keeps its default of 0, so the normal
         // flow starts.
         this.openGiftCodeScreen = this.openCouponScreen = false;
      }

      if (!this.openCouponScreen && !this.openGiftCodeScreen) {
         try {
            JSONObject properties = new JSONObject();
            properties.put("Status", "View Shopping Cart");
         } catch (JSONException jsonException) {
            Log.e("VNBReader", "Unable to add properties to JSONObject", jsonException);
         }
      }

      this.inflateContent(layout.purchase_activity);
      View headerContainer = this.findViewById(id.headerContainer);
      // The base activity's header is hidden. This screen uses its own headerContainer and
      // backButtonHeader, which are styled further down according to the entry mode.
      this.headerView.setVisibility(View.GONE);
      this.backButton = (ButtonAwesome)this.findViewById(id.backButton);
      this.couponCodeInput = (EditText)this.findViewById(id.coupon_input);
      this.applyCouponButton = (Button)this.findViewById(id.apply_coupon_button);
      this.giftCodeInput = (EditText)this.findViewById(id.giftcode_input);
      this.applyGiftCodeButton = (Button)this.findViewById(id.apply_giftcode_button);
      this.submitCardButton = (Button)this.findViewById(id.submit_card_info);
      this.bankSpinner = (Spinner)this.findViewById(id.bank_spinner);
      this.expiryMonthSpinner = (Spinner)this.findViewById(id.expiry_month_spinner);
      this.expiryYearSpinner = (Spinner)this.findViewById(id.expiry_year_spinner);
      this.cardNameInput = (EditText)this.findViewById(id.card_name_input);
      this.cardNumberInput = (EditText)this.findViewById(id.card_number_input);
      // Shows or hides the card fields according to the selected bank's flags. Each flag is
      // compared with Y ignoring case, and any other value hides the field. The visibility set
      // here is what validateCardInput later uses to decide which fields are required.
      this.bankSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
         public void onItemSelected(AdapterView parent, View view, int position, long id) {
            // The position indexes banks because the spinner's adapter is built from bankNames in
            // the same order.
            BankType selectedBank = (BankType)SubscriptionPurchaseActivity.this.banks.get(position);
            if (selectedBank.getShowCardName().equalsIgnoreCase("Y")) {
               SubscriptionPurchaseActivity.this.cardNameInput.setVisibility(View.VISIBLE);
            } else {
               SubscriptionPurchaseActivity.this.cardNameInput.setVisibility(View.GONE);
            }

            if (selectedBank.getShowCardNumber().equalsIgnoreCase("Y")) {
               SubscriptionPurchaseActivity.this.cardNumberInput.setVisibility(View.VISIBLE);
            } else {
               SubscriptionPurchaseActivity.this.cardNumberInput.setVisibility(View.GONE);
            }

            if (selectedBank.getShowCardDate().equalsIgnoreCase("Y")) {
               SubscriptionPurchaseActivity.this.expiryMonthSpinner.setVisibility(View.VISIBLE);
               SubscriptionPurchaseActivity.this.expiryYearSpinner.setVisibility(View.VISIBLE);
            } else {
               SubscriptionPurchaseActivity.this.expiryMonthSpinner.setVisibility(View.GONE);
               SubscriptionPurchaseActivity.this.expiryYearSpinner.setVisibility(View.GONE);
            }

         }

         public void onNothingSelected(AdapterView parent) {
         }
      });
      // The helper is created only when the manufacturer matches this string, ignoring case. On
      // every other device billingHelper stays null and every billing path is skipped. A setup
      // result whose d() is false is reported through showError with the result's message and
      // code.
      if (Build.MANUFACTURER.equalsIgnoreCase("vnb-testing-in-app-billing")) {
         this.billingHelper = new b_2(this, "");
         this.billingHelper.g(true);
         this.billingHelper.r(new b_2.f_2() {
            public void a(c_2 result) {
               if (!result.d()) {
                  SubscriptionPurchaseActivity.this.showError(true, (new StringBuilder("Iab err ")).append(result.a()).append(" code:").append(result.b()).toString(), (Integer)null);
               } else {
                  b_2 helper = SubscriptionPurchaseActivity.this.billingHelper;
               }
            }
         });
      }

      // Submits the new-card form. The bank id comes from banks at the spinner's selected
      // position, and the expiry month and year come from CommonUtils.parseSpinnerValue, with the
      // year call passing true. The name and number are sent as typed, untrimmed, even when their
      // views are hidden. The method code is null, so showPaymentStep will leave the message
      // blank.
      this.submitCardButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            InputMethodManager imm = (InputMethodManager)SubscriptionPurchaseActivity.this.getSystemService("input_method");
            if (SubscriptionPurchaseActivity.this.getCurrentFocus() != null) {
               imm.hideSoftInputFromWindow(SubscriptionPurchaseActivity.this.getCurrentFocus().getWindowToken(), 2);
            }

            if (SubscriptionPurchaseActivity.this.validateCardInput(SubscriptionPurchaseActivity.this.cardNameInput.getText().toString(), SubscriptionPurchaseActivity.this.cardNumberInput.getText().toString(), CommonUtils.parseSpinnerValue(SubscriptionPurchaseActivity.this.expiryMonthSpinner, false), CommonUtils.parseSpinnerValue(SubscriptionPurchaseActivity.this.expiryYearSpinner, true))) {
               SubscriptionPurchaseActivity.this.progressDialog.show();
               SubscriptionPurchaseActivity.PurchaseSubscriptionTask task = SubscriptionPurchaseActivity.this.new PurchaseSubscriptionTask("purchase-subscription", SubscriptionPurchaseActivity.this, String.valueOf(((BankType)SubscriptionPurchaseActivity.this.banks.get(SubscriptionPurchaseActivity.this.bankSpinner.getSelectedItemPosition())).getId()), (String)null, SubscriptionPurchaseActivity.this.cardNumberInput.getText().toString(), SubscriptionPurchaseActivity.this.cardNameInput.getText().toString(), CommonUtils.parseSpinnerValue(SubscriptionPurchaseActivity.this.expiryMonthSpinner, false).toString(), CommonUtils.parseSpinnerValue(SubscriptionPurchaseActivity.this.expiryYearSpinner, true).toString(), (String)null);
               SubscriptionPurchaseActivity.this.getTaskQueue().execute(task);
            }

         }
      });
      // Coupons and gift codes both go through CouponCodeTask and the same redeemCode call; only
      // the task tag differs. A blank code shows coupon_invalid_message without calling the
      // server.
      this.applyCouponButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            InputMethodManager imm = (InputMethodManager)SubscriptionPurchaseActivity.this.getSystemService("input_method");
            if (SubscriptionPurchaseActivity.this.getCurrentFocus() != null) {
               imm.hideSoftInputFromWindow(SubscriptionPurchaseActivity.this.getCurrentFocus().getWindowToken(), 2);
            }

            if (!SubscriptionPurchaseActivity.this.couponCodeInput.getText().toString().trim().isEmpty()) {
               SubscriptionPurchaseActivity.this.progressDialog.show();
               SubscriptionPurchaseActivity.CouponCodeTask task = SubscriptionPurchaseActivity.this.new CouponCodeTask("coupon-code", SubscriptionPurchaseActivity.this, SubscriptionPurchaseActivity.this.couponCodeInput.getText().toString());
               SubscriptionPurchaseActivity.this.getTaskQueue().execute(task);
            } else {
               String msg = SubscriptionPurchaseActivity.this.getString(string.coupon_invalid_message);
               SubscriptionPurchaseActivity.this.showError(true, msg, (Integer)null);
            }

         }
      });
      // AllCaps upper-cases letters as they are typed or pasted, so coupon codes are always sent
      // in upper case.
      this.couponCodeInput.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
      this.applyGiftCodeButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            InputMethodManager imm = (InputMethodManager)SubscriptionPurchaseActivity.this.getSystemService("input_method");
            if (SubscriptionPurchaseActivity.this.getCurrentFocus() != null) {
               imm.hideSoftInputFromWindow(SubscriptionPurchaseActivity.this.getCurrentFocus().getWindowToken(), 2);
            }

            if (!SubscriptionPurchaseActivity.this.giftCodeInput.getText().toString().trim().isEmpty()) {
               SubscriptionPurchaseActivity.this.progressDialog.show();
               SubscriptionPurchaseActivity.CouponCodeTask task = SubscriptionPurchaseActivity.this.new CouponCodeTask("gift-code", SubscriptionPurchaseActivity.this, SubscriptionPurchaseActivity.this.giftCodeInput.getText().toString());
               SubscriptionPurchaseActivity.this.getTaskQueue().execute(task);
            } else {
               String msg = SubscriptionPurchaseActivity.this.getString(string.coupon_invalid_message);
               SubscriptionPurchaseActivity.this.showError(true, msg, (Integer)null);
            }

         }
      });
      // The same filter applies to gift codes, for the same reason as the coupon input.
      this.giftCodeInput.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
      // Every press hides the keyboard before it navigates.
      this.backButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            InputMethodManager imm = (InputMethodManager)SubscriptionPurchaseActivity.this.getSystemService("input_method");
            if (SubscriptionPurchaseActivity.this.getCurrentFocus() != null) {
               imm.hideSoftInputFromWindow(SubscriptionPurchaseActivity.this.getCurrentFocus().getWindowToken(), 2);
            }

            // Each flipper child is one step of the purchase flow; going back returns to the previous step.
            if (SubscriptionPurchaseActivity.this.screenFlipper.getDisplayedChild() == 0) {
               try {
                  JSONObject properties = new JSONObject();
                  properties.put("Status", "Cancel Checkout");
                  properties.put("Package Name", SubscriptionPurchaseActivity.this.packageName);
               } catch (JSONException jsonException) {
                  Log.e("VNBReader", "Unable to add properties to JSONObject", jsonException);
               }

               // No result is set on this path, so the caller receives the default
               // RESULT_CANCELED.
               SubscriptionPurchaseActivity.this.finish();
            } else if (SubscriptionPurchaseActivity.this.screenFlipper.getDisplayedChild() == 1) {
               SubscriptionPurchaseActivity.this.showPackageListScreen();
            } else if (SubscriptionPurchaseActivity.this.screenFlipper.getDisplayedChild() == 2) {
               SubscriptionPurchaseActivity.this.showCheckoutScreen();
            } else if (SubscriptionPurchaseActivity.this.screenFlipper.getDisplayedChild() == 3) {
               // Screen 3 switches only after confirmation through showCancelConfirmDialog; it
               // never switches directly.
               SubscriptionPurchaseActivity.this.showCancelConfirmDialog();
            } else if (SubscriptionPurchaseActivity.this.screenFlipper.getDisplayedChild() == 4) {
               SubscriptionPurchaseActivity.this.showCheckoutScreen();
            } else if (SubscriptionPurchaseActivity.this.screenFlipper.getDisplayedChild() == 5) {
               // Screens 5 and 6 finish the activity when it was opened directly on them, and
               // otherwise return to the package list.
               if (SubscriptionPurchaseActivity.this.openCouponScreen) {
                  SubscriptionPurchaseActivity.this.finish();
               } else {
                  SubscriptionPurchaseActivity.this.showPackageListScreen();
               }
            } else if (SubscriptionPurchaseActivity.this.screenFlipper.getDisplayedChild() == 6) {
               if (SubscriptionPurchaseActivity.this.openGiftCodeScreen) {
                  SubscriptionPurchaseActivity.this.finish();
               } else {
                  SubscriptionPurchaseActivity.this.showPackageListScreen();
               }
            }

         }
      });
      // Both links open a URL from string resources with ACTION_VIEW. startActivity throws
      // ActivityNotFoundException if no app on the device can handle it.
      View.OnClickListener onFaqClicked = new View.OnClickListener() {
         public void onClick(View view) {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse(SubscriptionPurchaseActivity.this.getString(string.faq_url)));
            SubscriptionPurchaseActivity.this.startActivity(intent);
         }
      };
      this.findViewById(id.faq_link_text_1).setOnClickListener(onFaqClicked);
      TextView purchaseInfoLink = (TextView)this.findViewById(id.faq_link_text_2);
      // measure(0, 0) measures the link text with no constraints, which gives its natural width.
      // The underline view is then made exactly that wide and 1 dp tall, placed below
      // faq_link_text_2 (rule 3, BELOW) and centered horizontally (rule 14).
      purchaseInfoLink.measure(0, 0);
      TextView purchaseInfoLinkLine = (TextView)this.findViewById(id.faq_link_line_2);
      RelativeLayout.LayoutParams linkParams = new RelativeLayout.LayoutParams(purchaseInfoLink.getMeasuredWidth(), DisplayUtils.dpToPx(this, 1.0F));
      linkParams.addRule(3, id.faq_link_text_2);
      linkParams.addRule(14, 1);
      purchaseInfoLinkLine.setLayoutParams(linkParams);
      purchaseInfoLink.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse(SubscriptionPurchaseActivity.this.getString(string.purchase_guide_url)));
            SubscriptionPurchaseActivity.this.startActivity(intent);
         }
      });
      this.screenFlipper = (ViewFlipper)this.findViewById(id.screen_flipper);
      View backButtonHeader = this.findViewById(id.backButtonHeader);
      this.titleText = (TextView)this.findViewById(id.titleText);
      this.messageText = (TextView)this.findViewById(id.messageText);
      this.packageList = (ListView)this.findViewById(id.package_list);
      this.paymentMethodList = (ListView)this.findViewById(id.payment_method_list);
      this.createHeaderView();
      // The adapters wrap the activity's own lists, which start empty. Until the tasks fill them,
      // the lists show no rows.
      this.packageAdapter = new PackageAdapter(this.packages, this);
      this.paymentMethodAdapter = new PaymentMethodAdapter(this.paymentMethods, this);
      this.packageList.setAdapter(this.packageAdapter);
      this.paymentMethodList.setAdapter(this.paymentMethodAdapter);
      this.setupGiftCodeShare();
      // Runs after the adapters are created, because its handlers read items through
      // packageAdapter and paymentMethodAdapter.
      this.setupListClickHandlers();
      if (this.openGiftCodeScreen) {
         headerContainer.setBackgroundResource(drawable.header_bg_giftcode);
         backButtonHeader.setBackgroundColor(Color.WHITE);
         this.backButton.setTextColor(Color.DKGRAY);
         this.showGiftCodeShareScreen();
      } else if (this.openCouponScreen) {
         headerContainer.setBackgroundResource(drawable.header_bg_coupon);
         backButtonHeader.setBackgroundColor(Color.TRANSPARENT);
         this.backButton.setTextColor(Color.WHITE);
         this.showGiftCodeScreen();
      } else {
         headerContainer.setBackgroundResource(drawable.header_bg_coupon);
         backButtonHeader.setBackgroundColor(Color.TRANSPARENT);
         this.backButton.setTextColor(Color.WHITE);
         this.showPackageListScreen();
         // Packages and payment methods load as two separate tasks that share one progress dialog.
         // Each onFinished dismisses the dialog, so it closes when the first of the two finishes.
         this.progressDialog.show();
         GetPackagesTask packagesTask = this.new GetPackagesTask("get-sub-package", this);
         this.getTaskQueue().execute(packagesTask);
         GetPaymentMethodsTask paymentMethodsTask = this.new GetPaymentMethodsTask("get-payment", this);
         this.getTaskQueue().execute(paymentMethodsTask);
      }

   }

   /**
    * Releases the helper through its f call and then sets the field to null. After that, the
    * billing listeners and onActivityResult ignore any later callbacks.
    */
   protected void onDestroy() {
      super.onDestroy();
      if (this.billingHelper != null) {
         this.billingHelper.f();
         this.billingHelper = null;
      }

   }

   /**
    * Loads the packages for the session's device id. doWork stores the result in the task's own
    * list, and onFinished copies it into the activity's list so the adapter sees the change. If
    * doWork throws, the list stays null and onFinished changes nothing.
    */
   class GetPackagesTask extends ActivityTask {
      Activity activity;
      ArrayList packages;

      public GetPackagesTask(Object tag, Activity activity) {
         super(tag, activity);
         this.activity = activity;
      }

      @Override
      public void doWork() {
         try {
            this.packages = SubscriptionPurchaseActivity.this.repository.getSubscriptionPackages(SubscriptionPurchaseActivity.this.app.session.deviceId);
         } catch (Exception ex) {
            ex.printStackTrace();
         }

      }

      @Override
      public void onFinished(Exception e) {
         try {
            SubscriptionPurchaseActivity.this.progressDialog.dismiss();
            // The network check reads connectivity when the task finishes, not whether the call
            // worked. With a network but a null result, nothing is shown and the list keeps its
            // old contents.
            if (NetworkUtils.isNetworkAvailable(this.activity)) {
               if (this.packages != null) {
                  SubscriptionPurchaseActivity.this.packages.clear();
                  SubscriptionPurchaseActivity.this.packages.addAll(this.packages);
                  SubscriptionPurchaseActivity.this.packageAdapter.notifyDataSetChanged();
               }
            } else {
               SubscriptionPurchaseActivity.this.showToast(SubscriptionPurchaseActivity.this.getString(string.no_network_message));
            }
         } catch (Exception ex) {
            ex.printStackTrace();
         }

      }
   }

   /**
    * Same pattern as GetPackagesTask, applied to the payment methods shown on screen 1.
    */
   class GetPaymentMethodsTask extends ActivityTask {
      Activity activity;
      ArrayList paymentMethods;

      public GetPaymentMethodsTask(Object tag, Activity activity) {
         super(tag, activity);
         this.activity = activity;
      }

      @Override
      public void doWork() {
         try {
            this.paymentMethods = SubscriptionPurchaseActivity.this.repository.getPaymentMethods(SubscriptionPurchaseActivity.this.app.session.deviceId);
         } catch (Exception ex) {
            ex.printStackTrace();
         }

      }

      @Override
      public void onFinished(Exception e) {
         try {
            SubscriptionPurchaseActivity.this.progressDialog.dismiss();
            if (NetworkUtils.isNetworkAvailable(this.activity)) {
               if (this.paymentMethods != null) {
                  SubscriptionPurchaseActivity.this.paymentMethods.clear();
                  SubscriptionPurchaseActivity.this.paymentMethods.addAll(this.paymentMethods);
                  SubscriptionPurchaseActivity.this.paymentMethodAdapter.notifyDataSetChanged();
               }
            } else {
               SubscriptionPurchaseActivity.this.showToast(SubscriptionPurchaseActivity.this.getString(string.no_network_message));
            }
         } catch (Exception ex) {
            ex.printStackTrace();
         }

      }
   }

   /**
    * Loads the user's saved cards for onepay. It dismisses the dialog before anything else, so no
    * dialog stays open even if an exception is thrown later.
    */
   class GetBankCardsTask extends ActivityTask {
      Activity activity;
      ArrayList bankCards;

      public GetBankCardsTask(Object tag, Activity activity) {
         super(tag, activity);
         this.activity = activity;
      }

      @Override
      public void doWork() {
         try {
            this.bankCards = SubscriptionPurchaseActivity.this.repository.getBankCards(SubscriptionPurchaseActivity.this.app.session.deviceId);
         } catch (Exception ex) {
            ex.printStackTrace();
         }

      }

      @Override
      public void onFinished(Exception e) {
         SubscriptionPurchaseActivity.this.progressDialog.dismiss();

         try {
            if (NetworkUtils.isNetworkAvailable(this.activity)) {
               if (this.bankCards != null) {
                  SubscriptionPurchaseActivity.this.bankCards.clear();
                  SubscriptionPurchaseActivity.this.bankCards.addAll(this.bankCards);
                  // A non-empty result opens the picker. A null or empty result, checked below,
                  // goes to the new-card form, which may fetch banks in turn.
                  if (SubscriptionPurchaseActivity.this.bankCards.size() > 0) {
                     SubscriptionPurchaseActivity.this.showBankCardPicker();
                  }
               }

               if (this.bankCards == null || SubscriptionPurchaseActivity.this.bankCards.size() == 0) {
                  SubscriptionPurchaseActivity.this.fetchBanksAndShowCardScreen();
               }
            } else {
               SubscriptionPurchaseActivity.this.showToast(SubscriptionPurchaseActivity.this.getString(string.no_network_message));
            }
         } catch (Exception ex) {
            ex.printStackTrace();
         }

      }
   }

   /**
    * Loads the bank types for the new-card form. On a non-null result it fills the spinner and
    * then shows screen 2.
    */
   class GetBanksTask extends ActivityTask {
      Activity activity;
      ArrayList banks;

      public GetBanksTask(Object tag, Activity activity) {
         super(tag, activity);
         this.activity = activity;
      }

      @Override
      public void doWork() {
         try {
            this.banks = SubscriptionPurchaseActivity.this.repository.getBankTypes(SubscriptionPurchaseActivity.this.app.session.deviceId);
         } catch (Exception ex) {
            ex.printStackTrace();
         }

      }

      @Override
      public void onFinished(Exception e) {
         SubscriptionPurchaseActivity.this.progressDialog.dismiss();

         try {
            if (NetworkUtils.isNetworkAvailable(this.activity)) {
               if (this.banks != null) {
                  SubscriptionPurchaseActivity.this.banks.clear();
                  SubscriptionPurchaseActivity.this.banks.addAll(this.banks);
                  Iterator iterator = SubscriptionPurchaseActivity.this.banks.iterator();

                  // Names are added in the same order as banks, so one spinner position indexes
                  // both lists.
                  while(iterator.hasNext()) {
                     BankType bank = (BankType)iterator.next();
                     SubscriptionPurchaseActivity.this.bankNames.add(bank.getName());
                  }

                  ArrayAdapter bankNamesAdapter = new ArrayAdapter(SubscriptionPurchaseActivity.this, android.R.layout.simple_spinner_item, SubscriptionPurchaseActivity.this.bankNames);
                  bankNamesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                  SubscriptionPurchaseActivity.this.bankSpinner.setAdapter(bankNamesAdapter);
                  SubscriptionPurchaseActivity.this.showCardEntryScreen();
               }
            } else {
               SubscriptionPurchaseActivity.this.showToast(SubscriptionPurchaseActivity.this.getString(string.no_network_message));
            }
         } catch (Exception ex) {
            ex.printStackTrace();
         }

      }
   }

   /**
    * Sends the store purchase's sku and token, together with the app's package name, to the server
    * through verifyInAppPurchase. A result of 1 with status S counts as success and ends with
    * RESULT_OK. A result of 1 with any other status shows the server message, or transaction_error
    * when the message is empty. Any other result code is passed to showError along with the
    * message.
    */
   class InAppPurchaseTask extends ActivityTask {
      Activity activity;
      String sku;
      String purchaseToken;
      TransactionResult result;

      public InAppPurchaseTask(Object tag, Activity activity, String sku, String purchaseToken) {
         super(tag, activity);
         this.activity = activity;
         this.sku = sku;
         this.purchaseToken = purchaseToken;
      }

      @Override
      public void doWork() {
         try {
            this.result = SubscriptionPurchaseActivity.this.repository.verifyInAppPurchase(SubscriptionPurchaseActivity.this.app.session.deviceId, SubscriptionPurchaseActivity.this.getPackageName(), this.sku, this.purchaseToken);
         } catch (Exception ex) {
            ex.printStackTrace();
         }

      }

      @Override
      public void onFinished(Exception e) {
         SubscriptionPurchaseActivity.this.progressDialog.dismiss();

         try {
            if (NetworkUtils.isNetworkAvailable(this.activity)) {
               // A null result means doWork threw or the repository returned null. In that case
               // the task ends silently, with the dialog already gone.
               if (this.result == null) {
                  return;
               }

               String msg;
               // The status compare ignores case, so a result of 1 with status s also succeeds. A
               // result of 0 goes to the last branch and is passed on as code 0.
               if (this.result.getResult() == 1) {
                  if (this.result.getStatus().equalsIgnoreCase("S")) {
                     msg = SubscriptionPurchaseActivity.this.getString(string.transaction_success);
                     SubscriptionPurchaseActivity.this.showError(false, msg, (Integer)null);

                     try {
                        JSONObject properties = new JSONObject();
                        properties.put("Status", "Purchased");
                        properties.put("Package Name", SubscriptionPurchaseActivity.this.packageName);
                     } catch (JSONException jsonException) {
                        Log.e("VNBReader", "Unable to add properties to JSONObject", jsonException);
                     }

                     SubscriptionPurchaseActivity.this.setResult(-1);
                     SubscriptionPurchaseActivity.this.finish();
                  } else {
                     try {
                        JSONObject properties = new JSONObject();
                        properties.put("Status", "Cancel Checkout");
                        properties.put("Package Name", SubscriptionPurchaseActivity.this.packageName);
                     } catch (JSONException jsonException) {
                        Log.e("VNBReader", "Unable to add properties to JSONObject", jsonException);
                     }

                     msg = SubscriptionPurchaseActivity.this.getString(string.transaction_error);
                     if (this.result.getMessage() != null && !this.result.getMessage().isEmpty()) {
                        msg = this.result.getMessage();
                     }

                     SubscriptionPurchaseActivity.this.showError(true, msg, (Integer)null);
                  }
               } else {
                  SubscriptionPurchaseActivity.this.showError(true, this.result.getMessage(), this.result.getResult());
               }
            } else {
               SubscriptionPurchaseActivity.this.showToast(SubscriptionPurchaseActivity.this.getString(string.no_network_message));
            }
         } catch (Exception ex) {
            ex.printStackTrace();
         }

      }
   }

   /**
    * Finishes a purchase that needs a code typed on screen 4, by sending the payment reference and
    * the code through purchasePackageWithCode. On success it logs a purchase of packagePrice in
    * VND through AppEventsLogger and then finishes with RESULT_OK.
    */
   class PurchasePackageTask extends ActivityTask {
      Activity activity;
      String paymentReference;
      String inputCode;
      String extraCode;
      TransactionResult result;

      public PurchasePackageTask(Object tag, Activity activity, String paymentReference, String inputCode, String extraCode) {
         super(tag, activity);
         this.activity = activity;
         this.paymentReference = paymentReference;
         this.inputCode = inputCode;
         this.extraCode = extraCode;
      }

      @Override
      public void doWork() {
         try {
            this.result = SubscriptionPurchaseActivity.this.repository.purchasePackageWithCode(SubscriptionPurchaseActivity.this.app.session.deviceId, this.paymentReference, this.inputCode);
         } catch (Exception ex) {
            ex.printStackTrace();
         }

      }

      @Override
      public void onFinished(Exception e) {
         SubscriptionPurchaseActivity.this.progressDialog.dismiss();

         try {
            if (NetworkUtils.isNetworkAvailable(this.activity)) {
               if (this.result == null) {
                  return;
               }

               String msg;
               if (this.result.getResult() == 1) {
                  if (this.result.getStatus().equalsIgnoreCase("S")) {
                     AppEventsLogger event = AppEventsLogger.newLogger(this.activity);
                     // packagePrice is an int widened to long for BigDecimal, so a price of 99000
                     // is logged as exactly 99000. The currency is always VND, whatever the device
                     // locale.
                     event.logPurchase(BigDecimal.valueOf((long)SubscriptionPurchaseActivity.this.packagePrice), Currency.getInstance("VND"));
                     if (SubscriptionPurchaseActivity.this.userId != 0) {
                        // The timestamp uses the device's default time zone and locale, and is
                        // then passed through CommonUtils.formatRelativeTime.
                        String now = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date());
                        JSONObject mpUser = new JSONObject();
                        mpUser.put("last_purchase_time", CommonUtils.formatRelativeTime(this.activity, now));
                        mpUser.put("last_purchase_name", SubscriptionPurchaseActivity.this.packageName);
                        mpUser.put("last_purchase_duration", SubscriptionPurchaseActivity.this.packageDuration);
                     }

                     try {
                        JSONObject properties = new JSONObject();
                        properties.put("Status", "Purchased");
                        properties.put("Package Name", SubscriptionPurchaseActivity.this.packageName);
                     } catch (JSONException jsonException) {
                        Log.e("VNBReader", "Unable to add properties to JSONObject", jsonException);
                     }

                     msg = SubscriptionPurchaseActivity.this.getString(string.transaction_success);
                     SubscriptionPurchaseActivity.this.showError(false, msg, (Integer)null);
                     SubscriptionPurchaseActivity.this.setResult(-1);
                     SubscriptionPurchaseActivity.this.finish();
                  } else {
                     try {
                        JSONObject properties = new JSONObject();
                        properties.put("Status", "Cancel Checkout");
                        properties.put("Package Name", SubscriptionPurchaseActivity.this.packageName);
                     } catch (JSONException jsonException) {
                        Log.e("VNBReader", "Unable to add properties to JSONObject", jsonException);
                     }

                     // When the server sends no message or an empty one, the generic
                     // transaction_error string is shown instead.
                     msg = SubscriptionPurchaseActivity.this.getString(string.transaction_error);
                     if (this.result.getMessage() != null && !this.result.getMessage().isEmpty()) {
                        msg = this.result.getMessage();
                     }

                     SubscriptionPurchaseActivity.this.showError(true, msg, (Integer)null);
                  }
               } else {
                  SubscriptionPurchaseActivity.this.showError(true, this.result.getMessage(), this.result.getResult());
               }
            } else {
               SubscriptionPurchaseActivity.this.showToast(SubscriptionPurchaseActivity.this.getString(string.no_network_message));
            }
         } catch (Exception ex) {
            ex.printStackTrace();
         }

      }
   }

   /**
    * Starts a purchase for packageId using one of three argument shapes. A new card sends the bank
    * id, number, holder and expiry; a saved card sends only cardId; and a method-only purchase
    * such as opvisa sends only paymentMethodCode. Two empty strings are always sent between
    * expiryYear and the method code. On success, the server's authSite decides which screen
    * follows.
    */
   class PurchaseSubscriptionTask extends ActivityTask {
      Activity activity;
      String bankId;
      String cardId;
      String cardNumber;
      String cardHolderName;
      String expiryMonth;
      String expiryYear;
      String paymentMethodCode;
      TransactionResult result;

      public PurchaseSubscriptionTask(Object tag, Activity activity, String bankId, String cardId, String cardNumber, String cardHolderName, String expiryMonth, String expiryYear, String paymentMethodCode) {
         super(tag, activity);
         this.activity = activity;
         this.bankId = bankId;
         this.cardId = cardId;
         this.cardNumber = cardNumber;
         this.cardHolderName = cardHolderName;
         this.expiryMonth = expiryMonth;
         this.expiryYear = expiryYear;
         this.paymentMethodCode = paymentMethodCode;
      }

      @Override
      public void doWork() {
         try {
            this.result = SubscriptionPurchaseActivity.this.repository.purchaseSubscription(SubscriptionPurchaseActivity.this.app.session.deviceId, SubscriptionPurchaseActivity.this.packageId, this.bankId, this.cardId, this.cardNumber, this.cardHolderName, this.expiryMonth, this.expiryYear, "", "", this.paymentMethodCode);
         } catch (Exception ex) {
            ex.printStackTrace();
         }

      }

      @Override
      public void onFinished(Exception e) {
         SubscriptionPurchaseActivity.this.progressDialog.dismiss();

         try {
            if (NetworkUtils.isNetworkAvailable(this.activity)) {
               if (this.result == null) {
                  return;
               }

               String msg;
               if (this.result.getResult() == 1) {
                  if (this.result.getStatus().equalsIgnoreCase("S")) {
                     // An authSite of BANK sends the returned authUrl to the web page. Any other
                     // value forces an empty URL, so showPaymentStep shows code entry. In both
                     // cases the reference is passed on for the next call.
                     if (this.result.getAuthSite().equalsIgnoreCase("BANK")) {
                        Log.v("DevLog", this.result.getAuthUrl());
                        SubscriptionPurchaseActivity.this.showPaymentStep(this.result.getAuthUrl(), this.paymentMethodCode, this.result.getReference());
                     } else {
                        SubscriptionPurchaseActivity.this.showPaymentStep("", this.paymentMethodCode, this.result.getReference());
                     }
                  } else {
                     try {
                        JSONObject properties = new JSONObject();
                        properties.put("Status", "Cancel Checkout");
                        properties.put("Package Name", SubscriptionPurchaseActivity.this.packageName);
                     } catch (JSONException jsonException) {
                        Log.e("VNBReader", "Unable to add properties to JSONObject", jsonException);
                     }

                     msg = SubscriptionPurchaseActivity.this.getString(string.transaction_error);
                     if (this.result.getMessage() != null && !this.result.getMessage().isEmpty()) {
                        msg = this.result.getMessage();
                     }

                     SubscriptionPurchaseActivity.this.showError(true, msg, (Integer)null);
                  }
               } else {
                  SubscriptionPurchaseActivity.this.showError(true, this.result.getMessage(), this.result.getResult());
               }
            } else {
               SubscriptionPurchaseActivity.this.showToast(SubscriptionPurchaseActivity.this.getString(string.no_network_message));
            }
         } catch (Exception ex) {
            ex.printStackTrace();
         }

      }
   }

   /**
    * Redeems a coupon or gift code for the device. Unlike the purchase tasks it checks only
    * getResult() and has no status field. A result of 1 shows transaction_success and finishes
    * with RESULT_OK; any other code shows the server message with that code.
    */
   class CouponCodeTask extends ActivityTask {
      Activity activity;
      String couponCode;
      TransactionResult result;

      public CouponCodeTask(Object tag, Activity activity, String couponCode) {
         super(tag, activity);
         this.activity = activity;
         this.couponCode = couponCode;
      }

      @Override
      public void doWork() {
         try {
            this.result = SubscriptionPurchaseActivity.this.repository.redeemCode(SubscriptionPurchaseActivity.this.app.session.deviceId, this.couponCode);
         } catch (Exception ex) {
            ex.printStackTrace();
         }

      }

      @Override
      public void onFinished(Exception e) {
         SubscriptionPurchaseActivity.this.progressDialog.dismiss();

         try {
            if (NetworkUtils.isNetworkAvailable(this.activity)) {
               if (this.result == null) {
                  return;
               }

               String msg;
               if (this.result.getResult() == 1) {
                  msg = SubscriptionPurchaseActivity.this.getString(string.transaction_success);
                  SubscriptionPurchaseActivity.this.showError(false, msg, (Integer)null);
                  SubscriptionPurchaseActivity.this.setResult(-1);
                  SubscriptionPurchaseActivity.this.finish();
               } else {
                  SubscriptionPurchaseActivity.this.showError(true, this.result.getMessage(), this.result.getResult());
               }
            } else {
               SubscriptionPurchaseActivity.this.showToast(SubscriptionPurchaseActivity.this.getString(string.no_network_message));
            }
         } catch (Exception ex) {
            ex.printStackTrace();
         }

      }
   }

   /**
    * Confirms the bank's redirect by sending the whole return URL to confirmPaymentReturn. The
    * WebView client starts it, not a tap. It does not touch the progress dialog, because
    * PurchaseSubscriptionTask dismissed that dialog before the bank page opened.
    */
   class PaymentReturnTask extends ActivityTask {
      Activity activity;
      String returnUrl;
      String paymentMethodCode;
      TransactionResult result;

      public PaymentReturnTask(Object tag, Activity activity, String returnUrl, String paymentMethodCode) {
         super(tag, activity);
         this.activity = activity;
         this.returnUrl = returnUrl;
         this.paymentMethodCode = paymentMethodCode;
      }

      @Override
      public void doWork() {
         try {
            this.result = SubscriptionPurchaseActivity.this.repository.confirmPaymentReturn(this.returnUrl);
         } catch (Exception ex) {
            ex.printStackTrace();
         }

      }

      @Override
      public void onFinished(Exception e) {
         try {
            if (NetworkUtils.isNetworkAvailable(this.activity)) {
               if (this.result == null) {
                  return;
               }

               // With a result of 1, status S logs the purchase and finishes. Status F shows the
               // server message through showError with false and also finishes with RESULT_OK. Any
               // other status leaves the user on the bank page with nothing shown.
               if (this.result.getResult() == 1) {
                  String msg;
                  if (this.result.getStatus().equalsIgnoreCase("S")) {
                     AppEventsLogger event = AppEventsLogger.newLogger(this.activity);
                     event.logPurchase(BigDecimal.valueOf((long)SubscriptionPurchaseActivity.this.packagePrice), Currency.getInstance("VND"));
                     if (SubscriptionPurchaseActivity.this.userId != 0) {
                        String now = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date());
                        JSONObject mpUser = new JSONObject();
                        mpUser.put("last_purchase_time", CommonUtils.formatRelativeTime(this.activity, now));
                        mpUser.put("last_purchase_name", SubscriptionPurchaseActivity.this.packageName);
                        mpUser.put("last_purchase_duration", SubscriptionPurchaseActivity.this.packageDuration);
                     }

                     try {
                        JSONObject properties = new JSONObject();
                        properties.put("Status", "Purchased");
                        properties.put("Package Name", SubscriptionPurchaseActivity.this.packageName);
                     } catch (JSONException jsonException) {
                        Log.e("VNBReader", "Unable to add properties to JSONObject", jsonException);
                     }

                     msg = SubscriptionPurchaseActivity.this.getString(string.transaction_success);
                     SubscriptionPurchaseActivity.this.showError(false, msg, (Integer)null);
                     SubscriptionPurchaseActivity.this.setResult(-1);
                     SubscriptionPurchaseActivity.this.finish();
                  } else if (this.result.getStatus().equalsIgnoreCase("F")) {
                     msg = this.result.getMessage();
                     SubscriptionPurchaseActivity.this.showError(false, msg, (Integer)null);
                     SubscriptionPurchaseActivity.this.setResult(-1);
                     SubscriptionPurchaseActivity.this.finish();
                  }
               } else {
                  try {
                     JSONObject properties = new JSONObject();
                     properties.put("Status", "Cancel Checkout");
                     properties.put("Package Name", SubscriptionPurchaseActivity.this.packageName);
                  } catch (JSONException jsonException) {
                     Log.e("VNBReader", "Unable to add properties to JSONObject", jsonException);
                  }

                  // Any result other than 1 is shown as the transaction_error text, then a colon
                  // and a space, then the server message. The screen is not changed, so the user
                  // stays on screen 3.
                  String msg1 = String.valueOf(SubscriptionPurchaseActivity.this.getString(string.transaction_error)) + ": " + this.result.getMessage();
                  SubscriptionPurchaseActivity.this.showError(true, msg1, this.result.getResult());
               }
            } else {
               SubscriptionPurchaseActivity.this.showToast(SubscriptionPurchaseActivity.this.getString(string.no_network_message));
            }
         } catch (Exception ex) {
            ex.printStackTrace();
         }

      }
   }

   /**
    * Shows saved cards in list_row views with the icon and divider hidden, the bank name as the
    * main text and the card name below it. It wraps the activity's bankCards list directly, so the
    * picker shows the cache as it is when the dialog opens.
    */
   public class BankCardAdapter extends BaseAdapter {
      private ArrayList items;
      private Context context;

      public BankCardAdapter(ArrayList items, Context context) {
         this.items = items;
         this.context = context;
      }

      public int getCount() {
         return this.items.size();
      }

      public Object getItem(int position) {
         return this.items.get(position);
      }

      public long getItemId(int position) {
         return (long)position;
      }

      public View getView(int position, View convertView, ViewGroup parent) {
         BankCardViewHolder holder = null;
         BankCard card = (BankCard)this.items.get(position);
         // Only a newly inflated row runs the findViewById lookups and stores its holder in the
         // tag. A recycled row gets its holder back from the tag, and its texts are overwritten
         // below.
         if (convertView == null) {
            holder = new BankCardViewHolder();
            convertView = LayoutInflater.from(this.context).inflate(layout.list_row, (ViewGroup)null);
            holder.icon = (ImageView)convertView.findViewById(id.iconImageView);
            holder.divider = convertView.findViewById(id.divider);
            holder.bankNameText = (TextView)convertView.findViewById(id.primaryText);
            holder.cardNameText = (TextView)convertView.findViewById(id.descriptionText);
            holder.icon.setVisibility(View.GONE);
            holder.divider.setVisibility(View.GONE);
            convertView.setTag(holder);
         } else {
            holder = (BankCardViewHolder)convertView.getTag();
         }

         holder.bankNameText.setText(card.getBankName());
         holder.cardNameText.setText(card.getName());
         return convertView;
      }

      class BankCardViewHolder {
         ImageView icon;
         View divider;
         TextView bankNameText;
         TextView cardNameText;
      }
   }

   /**
    * Shows payment methods on screen 1, choosing the icon from the method code. Only giftcode rows
    * show the method description; the other three known codes hide it. The name always goes into
    * primaryText.
    */
   public class PaymentMethodAdapter extends BaseAdapter {
      private ArrayList items;
      private Context context;

      public PaymentMethodAdapter(ArrayList items, Context context) {
         this.items = items;
         this.context = context;
      }

      public int getCount() {
         return this.items.size();
      }

      public Object getItem(int position) {
         return this.items.get(position);
      }

      public long getItemId(int position) {
         return (long)position;
      }

      public View getView(int position, View convertView, ViewGroup parent) {
         PaymentMethodViewHolder holder = null;
         PaymentMethodType type = (PaymentMethodType)this.items.get(position);
         if (convertView == null) {
            holder = new PaymentMethodViewHolder();
            convertView = LayoutInflater.from(this.context).inflate(layout.list_row, (ViewGroup)null);
            holder.icon = (ImageView)convertView.findViewById(id.iconImageView);
            holder.divider = convertView.findViewById(id.divider);
            holder.divider.setVisibility(View.INVISIBLE);
            holder.icon.setVisibility(View.VISIBLE);
            holder.primaryText = (TextView)convertView.findViewById(id.headlineText);
            holder.secondaryText = (TextView)convertView.findViewById(id.subheadlineText);
            holder.nameText = (TextView)convertView.findViewById(id.primaryText);
            holder.descriptionText = (TextView)convertView.findViewById(id.descriptionText);
            convertView.setTag(holder);
         } else {
            holder = (PaymentMethodViewHolder)convertView.getTag();
         }

         // Description visibility and icon are set on every bind because rows are recycled.
         // Without this, a reused giftcode row would keep its description when it is bound to a
         // card method.
         if (type.getCode().equalsIgnoreCase("giftcode")) {
            holder.descriptionText.setVisibility(View.VISIBLE);
            holder.icon.setImageResource(drawable.price_tag_icon);
            holder.descriptionText.setText(type.getDescription());
         } else if (type.getCode().equalsIgnoreCase("onepay")) {
            holder.descriptionText.setVisibility(View.GONE);
            holder.icon.setImageResource(drawable.cards_icon);
         } else if (type.getCode().equalsIgnoreCase("opvisa")) {
            holder.descriptionText.setVisibility(View.GONE);
            holder.icon.setImageResource(drawable.visa_icon);
         } else if (type.getCode().equalsIgnoreCase("googlewallet")) {
            holder.descriptionText.setVisibility(View.GONE);
            holder.icon.setImageResource(drawable.wallet_icon);
         }

         holder.nameText.setText(type.getName());
         return convertView;
      }

      class PaymentMethodViewHolder {
         ImageView icon;
         View divider;
         TextView primaryText;
         TextView secondaryText;
         TextView nameText;
         TextView descriptionText;
      }
   }

   /**
    * Shows each package with its title, subtitle, per-day price and total, formatted through
    * CommonUtils.formatPriceHtml, plus a hot badge colored from the package's bgColor.
    */
   public class PackageAdapter extends BaseAdapter {
      private ArrayList items;
      private Context context;

      public PackageAdapter(ArrayList items, Context context) {
         this.items = items;
         this.context = context;
      }

      public int getCount() {
         return this.items.size();
      }

      public Object getItem(int position) {
         return this.items.get(position);
      }

      public long getItemId(int position) {
         return (long)position;
      }

      public View getView(int position, View convertView, ViewGroup parent) {
         PackageViewHolder holder = null;
         SubscriptionPackage subscriptionPackage = (SubscriptionPackage)this.items.get(position);
         if (convertView == null) {
            holder = new PackageViewHolder();
            convertView = LayoutInflater.from(this.context).inflate(layout.list_row, (ViewGroup)null);
            holder.icon = (ImageView)convertView.findViewById(id.iconImageView);
            holder.divider = convertView.findViewById(id.divider);
            holder.titleText = (TextView)convertView.findViewById(id.headlineText);
            holder.subtitleText = (TextView)convertView.findViewById(id.subheadlineText);
            holder.perDayPriceText = (TextView)convertView.findViewById(id.primaryText);
            holder.priceText = (TextView)convertView.findViewById(id.descriptionText);
            holder.hotTextBadge = (TextView)convertView.findViewById(id.hot_text_badge);
            convertView.setTag(holder);
         } else {
            holder = (PackageViewHolder)convertView.getTag();
         }

         holder.titleText.setText(subscriptionPackage.getTitle());
         holder.subtitleText.setText(subscriptionPackage.getSubtitle());
         // The per-day price has no prefix and a suffix of a slash followed by per_day. The total
         // has the total label as prefix and no suffix.
         holder.perDayPriceText.setText(CommonUtils.formatPriceHtml(subscriptionPackage.getPricePerDay(), "", "/ " + SubscriptionPurchaseActivity.this.getString(string.per_day)));
         holder.priceText.setText(CommonUtils.formatPriceHtml(subscriptionPackage.getPrice(), SubscriptionPurchaseActivity.this.getString(string.total), ""));
         // bgColor must be a string that Color.parseColor accepts, such as #RRGGBB, or getView
         // throws IllegalArgumentException.
         holder.hotTextBadge.setBackgroundColor(Color.parseColor(subscriptionPackage.getBgColor()));
         // An empty hot text makes the badge INVISIBLE rather than GONE, so every row keeps the
         // same layout. isEmpty is called on the hot text, so it must not be null.
         if (subscriptionPackage.getHottext().isEmpty()) {
            holder.hotTextBadge.setVisibility(View.INVISIBLE);
         } else {
            holder.hotTextBadge.setVisibility(View.VISIBLE);
            holder.hotTextBadge.setText(subscriptionPackage.getHottext());
         }

         return convertView;
      }

      class PackageViewHolder {
         ImageView icon;
         View divider;
         TextView titleText;
         TextView subtitleText;
         TextView perDayPriceText;
         TextView priceText;
         TextView hotTextBadge;
      }
   }
}
