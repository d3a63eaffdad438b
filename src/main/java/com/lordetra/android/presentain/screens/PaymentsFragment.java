/*
 * Shows the user's current plan and the plans they can buy, and runs Google Play in-app billing
 * for them. Plans come from the server through getPlans; store purchases come from an inventory
 * query or from the purchase flow. Each purchase is checked against the user id, saved on the
 * server, then consumed in the store once the server reports the same purchase time. Shared fields
 * planSubscription, currentInventory and mPurchaseConsumptionInProgress link the network callbacks
 * and billing listeners. A purchases-updated broadcast re-runs the inventory query.
 */
package com.lordetra.android.presentain.screens;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordetra.android.presentain.adapters.PlansAdapter;
import com.lordetra.android.presentain.api.RequestManager;
import com.lordetra.android.presentain.billing.IabBroadcastReceiver;
import com.lordetra.android.presentain.billing.IabHelper;
import com.lordetra.android.presentain.billing.IabResult;
import com.lordetra.android.presentain.billing.Inventory;
import com.lordetra.android.presentain.billing.Purchase;
import com.lordetra.android.presentain.helpers.ConnectionHelper;
import com.lordetra.android.presentain.helpers.PreferenceHelper;
import com.lordetra.android.presentain.helpers.Util;
import com.lordetra.android.presentain.objects.Plan;
import com.lordetra.android.presentain.objects.PlanSubscription;
import com.lordetra.android.presentain.widgets.MessageBox;
import com.lordetra.android.presentainapp.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PaymentsFragment extends Fragment implements IabBroadcastReceiver.IabBroadcastListener{
    /**
     * Request code handed to launchPurchaseFlow so the purchase screen's result can be told apart
     * when it comes back through onActivityResult or isIabResult.
     */
    public static final int RC_REQUEST_BILLING = 10001;

    private IabHelper mIabHelper;

    // The broadcast receiver that notifies us when the user's inventory has changed.
    private IabBroadcastReceiver mPurchasesBroadcastReceiver;
    /**
     * Latest plan and subscription state returned by the server; null until getPlans or
     * savePurchaseOnServer succeeds.
     */
    private PlanSubscription planSubscription;
    private PlansAdapter mAdapter;
    /**
     * Store purchases still waiting to be handled; manageInventory takes them one at a time and
     * sets this to null once none are left.
     */
    private Inventory currentInventory;
    /**
     * True while a purchase is being saved on the server or consumed in the store; keeps a plans
     * refresh in getPlans from starting inventory handling a second time.
     */
    private boolean mPurchaseConsumptionInProgress = false;

    private View loadingIndicator, emptyView,  mPlansTitle, mSubscriptionsTitle;
    private ImageView mLimitationsInfo;
    private RecyclerView mPlansRecycler;
    private TextView mCurrentPlanTitle;
    private TextView mCurrentPlanTerms;

    static final String TAG = "Presentain";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payments, container, false);
        loadingIndicator = view.findViewById(R.id.plan_progress);
        mSubscriptionsTitle = view.findViewById(R.id.profile_link);
        mPlansTitle = view.findViewById(R.id.plans_title);
        emptyView = view.findViewById(R.id.empty_plan);
        mPlansRecycler = (RecyclerView)view.findViewById(R.id.plan_list);
        mCurrentPlanTitle = (TextView)view.findViewById(R.id.plan_title);
        mCurrentPlanTerms = (TextView)view.findViewById(R.id.plan_term);
        mLimitationsInfo = (ImageView)view.findViewById(R.id.plan_info);

        // The info icon opens a dialog explaining the plan limitations; updateUI hides the icon
        // for payers.
        mLimitationsInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.showAlert(getActivity(), getString(R.string.plan_limitations));
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().setTitle(R.string.upgrade_plan);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL,
                false);
        mPlansRecycler.setLayoutManager(llm);
        mPlansRecycler.setHasFixedSize(true);
        // planSubscription is normally still null here, because the plans request only starts
        // below; updateUI later passes the server data into this adapter.
        mAdapter = new PlansAdapter(getActivity(), planSubscription);
        mPlansRecycler.setAdapter(mAdapter);

        mAdapter.setOnItemClickListener(new PlansAdapter.OnItemClickListener() {
            @Override
            public void onClick(View itemView, Plan plan, int position) {
                // Tapping the plan the user already has does nothing. Any other plan starts a
                // store purchase for its store id.
                if(!plan.getId().equals(planSubscription.getCurrentPlanId())){
                    onChoosePlanClicked(plan.getStoreId());
                }
            }
        });

        getPlans();


        // Create the helper, passing it our context and the public key to verify signatures with
        mIabHelper = new IabHelper(getActivity(), "YOUR_BASE64_ENCODED_PUBLIC_KEY");

        // enable debug logging (for a production application, you should set this to false).
        mIabHelper.enableDebugLogging(false);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // Setup finishes asynchronously, so the fragment may have been detached by now;
                // getString and registerReceiver need an attached activity.
                if (getActivity() == null) return;
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    showError(getString(R.string.error_billing_setup, result.getResponse()));
                } else if (mIabHelper != null){
                    // Have we been disposed of in the meantime? If so, quit.
                    // IAB is fully set up. Now, let's get an inventory of stuff we own.
                    mPurchasesBroadcastReceiver = new IabBroadcastReceiver(PaymentsFragment.this);
                    // Listens for the Play Store's purchases-updated broadcast; the receiver calls
                    // receivedBroadcast, which queries the inventory again. The receiver is
                    // registered on the activity, so onDestroy must unregister it there.
                    IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                    getActivity().registerReceiver(mPurchasesBroadcastReceiver, broadcastFilter);
                    // Looks for purchases the user owns that are not yet consumed, such as ones
                    // left over from an interrupted session.
                    getPurchases();
                }
            }
        });
    }

    private void getPlans(){
        // Offline, the no-internet alert is shown and the empty view is updated without any
        // request.
        if(ConnectionHelper.isOnline()){
            setProgress(true);
            Call<PlanSubscription> call = RequestManager.getDefault().
                    getPlans(PreferenceHelper.getAuthToken(), PreferenceHelper.getCurrentUserType());
            call.enqueue(new Callback<PlanSubscription>() {
                @Override
                public void onResponse(Call<PlanSubscription> call, Response<PlanSubscription> response) {
                    // The response can arrive after the fragment is detached, and touching views
                    // or resources then would fail, so such late results are dropped.
                    if(isAdded()) {
                        if (response.isSuccessful()) {
                            planSubscription = response.body();
                            // If the inventory query finished before the plans arrived, its
                            // purchases are handled now that planSubscription is set. This is
                            // skipped while a save or consume is already running.
                            if (!mPurchaseConsumptionInProgress) {
                                manageInventory();
                            }
                            updateUI();
                        } else {
                            setEmptyView();
                        }
                    }
                }

                @Override
                public void onFailure(Call<PlanSubscription> call, Throwable t) {
                    if(isAdded()) {
                        setEmptyView();
                    }
                }
            });
        }else {
            new MessageBox(getActivity()).showNoInternetAlert();
            setEmptyView();
        }
    }

    private void savePurchaseOnServer(final Purchase purchase){
        // The server receives the SKU and the purchase time as a string. Its reply becomes the new
        // planSubscription and is checked again by managePurchase.
        if(ConnectionHelper.isOnline()) {
            // Set before the request so that a plans refresh finishing meanwhile leaves inventory
            // handling alone.
            mPurchaseConsumptionInProgress = true;
            setProgress(true);
            Call<PlanSubscription> call = RequestManager.getDefault().
                    consumePurchase(purchase.getSku(), String.valueOf(purchase.getPurchaseTime()),
                            PreferenceHelper.getAuthToken(), PreferenceHelper.getCurrentUserType());
            call.enqueue(new Callback<PlanSubscription>() {
                @Override
                public void onResponse(Call<PlanSubscription> call, Response<PlanSubscription> response) {
                    if(isAdded()) {
                        if (response.isSuccessful()) {
                            // An empty success body leaves the old state in place; the screen is
                            // refreshed but the purchase is not taken further.
                            if (response.body() != null) {
                                planSubscription = response.body();
                                managePurchase(purchase);
                            }
                            updateUI();
                        } else {
                            // On any failure the flag is cleared so later plan refreshes can
                            // process the inventory again.
                            setProgress(false);
                            mPurchaseConsumptionInProgress = false;
                            Util.showAlert(getActivity(), getString(R.string.error_unknown) + getString(R.string.error_code, response.code()));
                            Log.e(TAG, "savePurchaseOnServer() Error: " + (response.errorBody() != null ? response.errorBody().toString() : ""));
                        }
                    }
                }

                @Override
                public void onFailure(Call<PlanSubscription> call, Throwable t) {
                    if(isAdded()) {
                        setProgress(false);
                        mPurchaseConsumptionInProgress = false;
                        Util.showAlert(getActivity(), getString(R.string.error_unknown));
                        Log.e(TAG, "savePurchaseOnServer() onFailure: " + t.toString());
                    }
                }
            });
        } else {
            new MessageBox(getActivity()).showNoInternetAlert();
            setProgress(false);
        }
    }

    private void updateUI(){
        // Does nothing until server data exists, so the loading state stays as it is.
        if(planSubscription != null) {
            mCurrentPlanTitle.setText(planSubscription.getCurrentPlanName());
            // Do not show warning for PAYER
            mLimitationsInfo.setVisibility(planSubscription.isPayer() ? View.GONE : View.VISIBLE);
            if(planSubscription.isSubscription()) {
                mSubscriptionsTitle.setVisibility(View.VISIBLE);
                mPlansTitle.setVisibility(View.GONE);
            } else {
                mSubscriptionsTitle.setVisibility(View.GONE);
                mPlansTitle.setVisibility(View.VISIBLE);
            }

            // The terms line is hidden when there is no expiration date. When there is one,
            // subscriptions show the date and price, and one-time plans show only the date.
            if(planSubscription.getExpirationDate() == null) {
                mCurrentPlanTerms.setText(null);
                mCurrentPlanTerms.setVisibility(View.GONE);
            } else {
                mCurrentPlanTerms.setVisibility(View.VISIBLE);
                if(planSubscription.isSubscription()) {
                    mCurrentPlanTerms.setText(getString(R.string.subscription_ends, planSubscription.getExpirationDate(),
                            planSubscription.getSubscriptionPrice()));
                } else {
                    mCurrentPlanTerms.setText(getString(R.string.plan_ends, planSubscription.getExpirationDate()));
                }
            }
            // Creates the adapter only if none exists yet; otherwise the new data is pushed into
            // the one made in onActivityCreated.
            if(mAdapter == null){
                mAdapter = new PlansAdapter(getActivity(), planSubscription);
                mPlansRecycler.setAdapter(mAdapter);
            } else {
                mAdapter.updateContent(planSubscription);
            }
            // Also hides the progress indicator, which ends the loading state begun by getPlans or
            // savePurchaseOnServer.
            setEmptyView();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (mIabHelper != null && !mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        // The receiver exists only if billing setup succeeded.
        if (mPurchasesBroadcastReceiver != null) {
            getActivity().unregisterReceiver(mPurchasesBroadcastReceiver);
        }
        super.onDestroy();
    }

    /**
     * Callback that notifies when a new purchase is represented in the inventory.
     */
    @Override
    public void receivedBroadcast() {
        getPurchases();
    }

    /**
     * planId is the store SKU of the chosen plan. The current user id is sent as developer payload
     * so verifyDeveloperPayload can match the purchase to this user later.
     */
    public void onChoosePlanClicked(String planId) {
        setProgress(true);
        String payload = PreferenceHelper.getCurrentUserId();
        try {
            mIabHelper.launchPurchaseFlow(getActivity(), planId, RC_REQUEST_BILLING,
                    mPurchaseFinishedListener, payload);
        } catch (IabHelper.IabAsyncInProgressException e) {
            showError(getString(R.string.error_purch_async));
            setProgress(false);
        }
    }

    /**
     * Lets a host activity pass activity results to the billing helper. It returns true only when
     * the helper handled the result; with no helper it is always false.
     */
    public boolean isIabResult(int requestCode, int resultCode, Intent data) {
        return mIabHelper != null && mIabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Listener that's called when we finish querying the items and subscriptions we own
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener
            = new IabHelper.QueryInventoryFinishedListener() {
        // mIabHelper being null is treated as the fragment being torn down, so nothing is done
        // then.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Have we been disposed of in the meantime? If so, quit.
            if (mIabHelper != null) {
                if (result.isFailure()) {
                    showError(getString(R.string.error_query_inv, result));
                } else if (inventory.getAllPurchases().size() > 0) {
                    currentInventory = inventory;
                    manageInventory();
                }
            }
        }
    };

    /**
     * Listener that's called when a purchase flow is finished
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
            = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // Have we been disposed of in the meantime? If so, quit.
            if (mIabHelper != null) {
                // A failed purchase only hides the spinner, and an error is shown unless the user
                // cancelled.
                if (result.isFailure()) {
                    // Handle failed purchase
                    if( result.getResponse() != -1005 ){ // -1005 means User canceled order
                        showError(getString(R.string.purchase_failed, result.getResponse()));
                    }
                    setProgress(false);
                }
                else {
                    // A successful purchase whose payload matches goes straight to the server;
                    // consuming it happens after the server confirms.
                    if (verifyDeveloperPayload(purchase)) {
                        savePurchaseOnServer(purchase);
                    } else {
                        showError(getString(R.string.error_purchase_auth));
                        setProgress(false);
                    }
                }
            }
        }
    };

    private void getPurchases(){
        try {
            // Throws if another helper operation is still running; the query is then not retried
            // and only an error is shown.
            mIabHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            showError(getString(R.string.error_inventory_async));
        }
    }

    /**
     * Handles one inventory purchase at a time. Each path either ends processing or moves to the
     * next purchase, either by recursion or through mConsumeFinishedListener, which erases the
     * consumed purchase and calls back here.
     */
    private void manageInventory(){
        if(currentInventory == null){
            mPurchaseConsumptionInProgress = false;
            return;
        }

        // When the list is empty the inventory is dropped and the in-progress flag cleared, which
        // lets getPlans start inventory handling again.
        if(currentInventory.getAllPurchases().size() < 1) {
            currentInventory = null;
            mPurchaseConsumptionInProgress = false;
            return;
        } else {
            // Always the first remaining purchase; finished or rejected ones are erased, so the
            // list shrinks each round.
            Purchase purchase = currentInventory.getAllPurchases().get(0);
            if (verifyDeveloperPayload(purchase)) {
                managePurchase(purchase);
            } else {
                showError(getString(R.string.error_purchase_auth));
                // A purchase with someone else's payload is removed and the next one is tried. For
                // example, with two purchases where the first fails the check, the first is erased
                // and the recursive call handles the second.
                currentInventory.erasePurchase(purchase.getSku());
                manageInventory();
            }
        }
    }

    /**
     * Listener that's called when a consume request is finished
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            // Have we been disposed of in the meantime? If so, quit.
            if (mIabHelper != null) {
                if (result.isSuccess()) {
                    // Consumed: drop it from the inventory and handle the remaining purchases
                    if(currentInventory != null) {
                        currentInventory.erasePurchase(purchase.getSku());
                        manageInventory();
                    }
                } else {
                    // A failed consume leaves the purchase in currentInventory and the flag set.
                    showError(getString(R.string.error_consume, result));
                    setProgress(false);
                }
            }
        }
    };

    /**
     * Compares the store purchase time, turned into a string, with the server's recorded purchase
     * time. For example, a purchase time of 1234 becomes "1234"; if the server also reports
     * "1234", the server already has this purchase and it is consumed in the store. Otherwise it
     * is sent to the server first, and the server's reply brings it back here.
     */
    private void managePurchase(Purchase purchase){
        if(planSubscription != null &&
                String.valueOf(purchase.getPurchaseTime()).equals(planSubscription.getPurchaseTime())) {
            consumePurchase(purchase);
        } else {
            savePurchaseOnServer(purchase);
        }
    }

    private void consumePurchase(Purchase purchase){
        // A null purchase or one with a foreign payload is not consumed; only the spinner is
        // hidden.
        if(purchase == null || !verifyDeveloperPayload(purchase)){
            setProgress(false);
            return;
        }
        try {
            // Marked before the async call so that a plans refresh arriving during the consume
            // leaves the inventory alone.
            mPurchaseConsumptionInProgress = true;
            mIabHelper.consumeAsync(purchase, mConsumeFinishedListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            showError(getString(R.string.error_consume_async));
        }
    }

    /**
     * Accepts a purchase whose payload equals the current user id, or whose payload is empty.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        return payload.equals(PreferenceHelper.getCurrentUserId()) || TextUtils.isEmpty(payload);
    }

    /**
     * Writes the message to the log and shows it in a dialog, both prefixed with "Error: ".
     */
    private void showError(String message){
        Log.e(TAG, "Error: " + message);
        this.alert("Error: " + message);
    }
    private void alert(String message) {
        // Builds the dialog on the current activity, with a single neutral OK button that only
        // closes it.
        AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
        bld.setMessage(message);
        bld.setNeutralButton(R.string.ok, null);
        bld.create().show();
    }

    private void setEmptyView(){
        setProgress(false);
        // The empty view shows when there is no data, or when the server sent no plans and the
        // user has no subscription. For example, zero plans with an active subscription still
        // hides it, because the subscription title is shown instead.
        if(planSubscription == null || (planSubscription.size() == 0 && !planSubscription.isSubscription())){
            emptyView.setVisibility(View.VISIBLE);
        }else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Showing progress hides the list and the empty view. Hiding progress shows the list but
     * leaves the empty view as it is, since setEmptyView decides it right after.
     */
    private void setProgress(boolean isToShow){
        if(isToShow){
            loadingIndicator.setVisibility(View.VISIBLE);
            mPlansRecycler.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        }else{
            loadingIndicator.setVisibility(View.GONE);
            mPlansRecycler.setVisibility(View.VISIBLE);
        }
    }
}
