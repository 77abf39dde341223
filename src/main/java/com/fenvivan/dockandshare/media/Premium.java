/*
 * Drives a one-time in-app purchase through the Play in-app billing service (API version 3) and
 * keeps the outcome in the default shared preferences, which every getter here reads.
 * startPurchase first stores a fresh random payload and then launches the buy flow. The activity
 * result goes to handlePurchaseResult, which stores the purchase only if its payload equals the
 * stored one. createRestoreTask wraps restorePurchases, which asks the service for owned items,
 * stores or clears the premium flag, and refreshes the price while the user is not premium. Every
 * write of purchase state also stamps the last-check time that isCheckRecent compares against.
 */
package com.fenvivan.dockandshare.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.android.vending.billing.IInAppBillingService;
import com.fenvivan.dockandshare.CustomViews.BrowseFragmentListener;
import com.fenvivan.dockandshare.DocknShareApplication;
import com.fenvivan.dockandshare.Models.ServerResponse;
import com.fenvivan.dockandshare.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility methods for Android In-app Billing.
 */
public class Premium {

    /**
     * The upgrade flag, upgrade time, order id and last-check time are always written together by
     * savePurchaseState; price and payload are written by their own methods.
     */
    private static final String PREF_PREMIUM_UPGRADE = "pref_prem_upgrade";
    private static final String PREF_PREMIUM_UPGRADE_TIME = "pref_prem_upgrade_time";
    private static final String PREF_PREMIUM_LAST_CHECKTIME = "pref_prem_lastchk";
    private static final String PREF_PREMIUM_PRICE = "pref_prem_price";
    private static final String PREF_PREMIUM_ORDERID = "pref_prem_orderid";
    private static final String PREF_PREMIUM_DEVELOPER_PAYLOAD = "pref_prem_devpayload";
    /**
     * Product id sent in buy and details requests and matched against each returned purchase or
     * details entry.
     */
    private static final String PRODUCT_ID = "premium_upgrade";
    private static final int BILLING_API_VERSION = 3;
    /**
     * Request code the parent activity receives back in onActivityResult when the buy flow
     * finishes.
     */
    private static final int PURCHASE_REQUEST_CODE = 2610;

    /**
     * Returned by getPremiumPrice until restorePurchases stores the price the billing service
     * reports.
     */
    private static final String PREMIUM_DEFAULT_PRICE = "$2.99";

    /**
     * With no check recorded the stored time is 0, so the difference is huge and the result is
     * false; a save at 12:00 keeps this true until 12:30.
     */
    public static boolean isCheckRecent() {
        // 30 minutes
        return new Date().getTime() - getLastCheckTime() <= 1800000L;
    }

    private static long getLastCheckTime() {
        return PreferenceManager.getDefaultSharedPreferences(DocknShareApplication.getAppContext())
                .getLong(PREF_PREMIUM_LAST_CHECKTIME, 0L);
    }

    public static boolean isPremium() {
        return PreferenceManager.getDefaultSharedPreferences(DocknShareApplication.getAppContext())
                .getBoolean(PREF_PREMIUM_UPGRADE, false);
    }

    public static Date getPremiumUpgradeTime() {
        long upgradeTime = PreferenceManager.getDefaultSharedPreferences(DocknShareApplication.getAppContext())
                .getLong(PREF_PREMIUM_UPGRADE_TIME, -1L);
        // -1 marks an unknown purchase time; it is written by resetPremium, or when purchaseTime
        // is not a number.
        if (upgradeTime == -1L) {
            return null;
        }

        return new Date(upgradeTime);
    }

    public static String getPremiumPrice() {
        return PreferenceManager.getDefaultSharedPreferences(DocknShareApplication.getAppContext())
                .getString(PREF_PREMIUM_PRICE, PREMIUM_DEFAULT_PRICE);
    }

    public static String getPremiumOrderId() {
        return PreferenceManager.getDefaultSharedPreferences(DocknShareApplication.getAppContext())
                .getString(PREF_PREMIUM_ORDERID, null);
    }

    public static void setPremiumPrice(String price) {
        PreferenceManager.getDefaultSharedPreferences(DocknShareApplication.getAppContext()).edit()
                .putString(PREF_PREMIUM_PRICE, price).apply();
    }

    /**
     * A missing purchaseState, purchaseTime or orderId key makes getString throw JSONException to
     * the caller, so nothing is saved in that case.
     */
    private static void storePurchase(JSONObject purchase) throws JSONException {
        if (purchase == null) {
            return;
        }

        // A purchaseState of "0" means purchased; it is the only value that sets the premium flag.
        String purchaseState = purchase.getString("purchaseState");
        String purchaseTime = purchase.getString("purchaseTime");
        String orderId = purchase.getString("orderId");

        // purchaseTime is text in epoch milliseconds; if it is not a number, -1 is kept and
        // getPremiumUpgradeTime later returns null.
        long utcMillis = -1L;
        if (purchaseTime != null) {
            try {
                utcMillis = Long.valueOf(purchaseTime);
            } catch (NumberFormatException e) {
            }
        }

        // Save purchase state
        savePurchaseState(purchaseState != null && purchaseState.equals("0"), utcMillis, orderId);
    }

    /**
     * Clears the flag, time and order id but still stamps the check time, so a confirmed absence
     * of a purchase also counts as a recent check.
     */
    private static void resetPremium() {
        savePurchaseState(false, -1L, null);
    }

    /**
     * All four values go through one editor and one apply, so the premium flag is never stored
     * without its time and order id; apply updates the in-memory preferences at once and writes to
     * disk in the background.
     */
    private static void savePurchaseState(boolean isPremium, long utcTime, String orderId) {
        PreferenceManager.getDefaultSharedPreferences(DocknShareApplication.getAppContext()).edit()
                .putBoolean(PREF_PREMIUM_UPGRADE, isPremium)
                .putLong(PREF_PREMIUM_UPGRADE_TIME, utcTime)
                .putString(PREF_PREMIUM_ORDERID, orderId)
                .putLong(PREF_PREMIUM_LAST_CHECKTIME, new Date().getTime())
                .apply();
    }

    /**
     * Overwrites any earlier payload, so only the latest purchase attempt can pass verifyPayload.
     */
    private static String createDevPayload() {
        // Generate a unique ID
        String uid = UUID.randomUUID().toString();
        PreferenceManager.getDefaultSharedPreferences(DocknShareApplication.getAppContext()).edit()
                .putString(PREF_PREMIUM_DEVELOPER_PAYLOAD, uid).apply();
        return uid;
    }

    /**
     * When no payload was ever stored, the fallback is a fresh random UUID, which will not equal a
     * returned payload, so verification fails.
     */
    private static String getDevPayload() {
        return PreferenceManager.getDefaultSharedPreferences(DocknShareApplication.getAppContext())
                .getString(PREF_PREMIUM_DEVELOPER_PAYLOAD, UUID.randomUUID().toString());
    }

    /**
     * Executes a purchase in-app billing procedure.
     */
    public static void startPurchase(IInAppBillingService billingService, Activity parentActivity) {
        // The payload is created and stored while the getBuyIntent arguments are built, so it is
        // in place before the buy flow can return.
        try {
            // Create a unique ID before purchasing
            Bundle buyIntentBundle = billingService.getBuyIntent(BILLING_API_VERSION,
                    DocknShareApplication.getAppContext().getPackageName(), PRODUCT_ID,
                    "inapp", createDevPayload());

            // Billing API codes: 0 is OK, 3 means billing is unavailable and 7 means the item is
            // already owned; -1 marks a bundle without a code and falls through to the generic
            // error dialog.
            int responseCode = buyIntentBundle.getInt("RESPONSE_CODE", -1);
            switch (responseCode) {
                case 0:
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    // The three zeros are the fill-in flags mask, flag values and extra flags; the
                    // result comes back to the activity with PURCHASE_REQUEST_CODE.
                    parentActivity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                            PURCHASE_REQUEST_CODE, new Intent(), Integer.valueOf(0),
                            Integer.valueOf(0), Integer.valueOf(0));
                    break;
                case 3:
                    showMessageDialog(parentActivity, R.string.premium_billing_unavailable_title,
                            R.string.premium_billing_unavailable_msg);
                    break;
                // The item is already owned but the local preferences may say otherwise, so a
                // restore task with no callback re-reads the purchases.
                case 7:
                    showMessageDialog(parentActivity, R.string.premium_already_purchased_title,
                            R.string.premium_already_purchased_msg);
                    // Fix local store
                    createRestoreTask(billingService, null).execute();
                    break;
                default:
                    showMessageDialog(parentActivity, R.string.premium_purchase_error_title,
                            R.string.premium_purchase_error_msg);
                    break;
            }
        } catch (RemoteException e) {
            // Failures are only printed: no dialog is shown and nothing is stored.
            e.printStackTrace();
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles response to a purchase.
     */
    public static boolean handlePurchaseResult(int requestCode, Intent data) {
        // A null intent gives false and leaves the stored state unchanged.
        if (data == null) {
            return false;
        }

        int responseCode = data.getIntExtra("RESPONSE_CODE", -1);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        // Only codes 0 and 7 carry purchase data to check; any other code, such as a cancelled
        // flow, skips storage and still returns true.
        if (responseCode == 0 || responseCode == 7) {
            if (purchaseData == null) {
                return false;
            }

            try {
                JSONObject response = new JSONObject(purchaseData);
                // The purchase is stored only if its developerPayload equals the one saved by
                // startPurchase; a mismatch returns false and leaves the stored state unchanged.
                if (!verifyPayload(dataSignature, response.getString("developerPayload"))) {
                    return false;
                }

                // storePurchase also stamps the check time, so isCheckRecent becomes true after a
                // successful purchase.
                storePurchase(response);
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * Verifies payload submitted with purchase. Only the developer payload is
     * compared; the signature is not checked.
     *
     * @return True if payload matches the stored one, false otherwise.
     */
    private static boolean verifyPayload(String dataSignature, String payload) {
        // A null payload becomes empty text, which never equals a stored UUID.
        if (payload == null) {
            payload = "";
        }

        return getDevPayload().equals(payload);
    }

    /**
     * Creates a restoring process that will automatically query any purchases
     * and update the premium status.
     */
    public static QueuedTask createRestoreTask(final IInAppBillingService billingService,
            QueuedTask.ResponseCallback callback) {

        // Exceptions from restorePurchases are caught and recorded in the response with code -1,
        // so run always returns a response instead of throwing.
        QueuedTask.ServerAction action = new QueuedTask.ServerAction() {
            @Override
            public ServerResponse run() {
                ServerResponse serverResponse = new ServerResponse();
                try {
                    restorePurchases(billingService);
                } catch (Exception e) {
                    serverResponse.setErrorInfo(e, -1);
                }

                return serverResponse;
            }
        };

        return new QueuedTask(action, callback, 2);
    }

    /**
     * Restores purchases on first usage of this application, on every re-install
     * or simply as a routine.
     */
    private static void restorePurchases(IInAppBillingService billingService)
            throws RemoteException, JSONException {
        // With a null continuation token, only the first page of owned items is read.
        Bundle ownedItemsBundle = billingService.getPurchases(BILLING_API_VERSION,
                DocknShareApplication.getAppContext().getPackageName(), "inapp", (String) null);
        // If the code is not 0, the stored state is left untouched; only a successful query can
        // clear premium.
        if (ownedItemsBundle.getInt("RESPONSE_CODE") == 0) {
            boolean found = false;
            ArrayList<String> purchaseDataList = ownedItemsBundle
                    .getStringArrayList("INAPP_PURCHASE_DATA_LIST");

            // The first purchase with the premium product id wins and other products are ignored;
            // if none matches, premium is cleared below.
            for (String purchaseData : purchaseDataList) {
                JSONObject response = new JSONObject(purchaseData);
                if (response.getString("productId").equals(PRODUCT_ID)) {
                    storePurchase(response);
                    found = true;
                    break;
                }
            }

            if (!found) {
                resetPremium(); // No previous purchase for this app.
            }
        }

        // Get price
        if (!isPremium()) {
            // The isPremium check just above sees the value stored moments earlier, because apply
            // updates the in-memory preferences at once; the price is fetched only while the user
            // is not premium.
            ArrayList<String> productIds = new ArrayList<>();
            productIds.add(PRODUCT_ID);
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", productIds);

            Bundle skuDetails = billingService.getSkuDetails(BILLING_API_VERSION,
                    DocknShareApplication.getAppContext().getPackageName(), "inapp", querySkus);
            // Every details entry for the product overwrites the price, so the last one wins; if
            // the query fails, the previous or default price stays.
            if (skuDetails.getInt("RESPONSE_CODE") == 0) {
                for (String thisResponse : skuDetails.getStringArrayList("DETAILS_LIST")) {
                    JSONObject object = new JSONObject(thisResponse);
                    if (object.getString("productId").equals(PRODUCT_ID)) {
                        setPremiumPrice(object.getString("price"));
                    }
                }
            }
        }
    }

    public static Intent createBindIntent(Context parentContext) {
        // The explicit package makes this an explicit intent, which Android requires when binding
        // to a service.
        Intent bindIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        bindIntent.setPackage("com.android.vending");
        return bindIntent;
    }

    /**
     * The dialog cannot be cancelled, so only the OK button closes it, and that button just
     * dismisses it.
     */
    private static void showMessageDialog(Context parentActivity, int title, int message) {
        new AlertDialog.Builder(parentActivity)
                .setTitle(parentActivity.getString(title)).setCancelable(false)
                .setMessage(parentActivity.getString(message))
                .setPositiveButton(parentActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

	public static void handleServerResponse(ServerResponse mResponse,
			BrowseFragmentListener browseFragmentListener) {
	}
}
