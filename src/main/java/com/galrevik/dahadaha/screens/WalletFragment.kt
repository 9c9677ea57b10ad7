/*
 * Shows a two-tab wallet of current and past promotions. It fills the tabs by fetching the
 * consumer's collections first and then their voucher codes. onViewCreated attaches the pager and
 * tabs and starts refreshCollections. That call flattens each collection's point and cap entries
 * into VoucherData marked as Collection and passes them to getVoucherCodes. getVoucherCodes
 * appends the vouchers, and handleResult then splits everything into the two listFragments. A
 * "user-logged-in-out" local broadcast, the popup retry buttons and onScreenAppear all restart the
 * same chain. onScreenAppear may run before the view exists, so it sets callOnScreenAppear, which
 * onViewCreated replays once.
 */
package com.galrevik.dahadaha.screens

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import app.util.CommonHelpers
import com.galrevik.dahadaha.ApiCallback
import com.galrevik.dahadaha.ApiClient
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.R
import com.galrevik.dahadaha.models.CollectionData
import com.galrevik.dahadaha.models.VoucherData
import com.galrevik.dahadaha.popups.Popup
import com.galrevik.dahadaha.views.LoadingAnimation
import com.google.android.material.tabs.TabLayout
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.OnCompleteListener
import com.google.android.play.core.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.squareup.moshi.Types
import retrofit2.Call
import retrofit2.Response

class WalletFragment : Fragment() {
    /**
     * Once requestReviewFlow completes, a successful request's ReviewInfo is used at once to
     * launch the review flow on the given activity, and a failed request is dropped without any
     * message.
     */
    class ReviewFlowListener(private val reviewManager: ReviewManager, private val activity: BaseActivity): OnCompleteListener<ReviewInfo> {
        /**
         * The result of the launched review flow is ignored, so nothing in the wallet depends on
         * whether the user left a review.
         */
        object EmptyCompleteListener: OnCompleteListener<Void> {
            override fun onComplete(task: Task<Void>) {

            }
        }

        override fun onComplete(request: Task<ReviewInfo>) {
            if (request.isSuccessful) {
                val reviewInfo = request.result
                val flow = reviewManager.launchReviewFlow(activity, reviewInfo)
                flow.addOnCompleteListener(EmptyCompleteListener)
            }
        }

    }
    /**
     * Inner so that getItem can return this fragment's own listFragments, and the fixed count of 2
     * matches that list's size.
     */
    inner class ViewPagerAdapter(manager: FragmentManager, behaviour: Int): FragmentPagerAdapter(manager, behaviour){
        override fun getItem(position: Int): Fragment {
            return listFragments[position]
        }

        override fun getPageTitle(position: Int): CharSequence {
            // Position 0 gets the gifts title and every other position the misses title, and "."
            // is returned while the fragment has no context.
            return context?.getString(if (position == 0) R.string.wallet_my_gifts else R.string.wallet_my_misses) ?: "."
        }

        override fun getCount(): Int {
            return 2
        }
    }
    /**
     * Both page fragments are created once, when the WalletFragment is constructed, and
     * handleResult later replaces their items directly instead of recreating them.
     */
    val listFragments: List<WalletListFragment> = listOf(WalletListFragment.newInstance(0), WalletListFragment.newInstance(1))
    /**
     * Set when onScreenAppear runs before the tab layout exists, and cleared when onViewCreated
     * replays the call.
     */
    var callOnScreenAppear: Boolean = false
    /**
     * Holds the first element of the last successful collections response body and becomes null
     * when that body is null.
     */
    var collections: CollectionData? = null
    companion object {
        fun newInstance(): WalletFragment {
            return WalletFragment()
        }
    }
    /**
     * Every broadcast that matches the registered filter triggers a full refresh, whatever the
     * intent carries.
     */
    private val messageReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            refreshCollections()
        }
    }

    // Tab 0 gets active collections and claimed or redeemed vouchers, tab 1 inactive collections and expired vouchers
    private fun handleResult(vouchers: ArrayList<VoucherData>) {
        // Each call builds new lists, so earlier items are replaced, not merged. A collection
        // whose status is null counts as 0 and lands in tab 1, while a status of 2 lands in
        // neither tab. A voucher whose status is not claimed, redeemed or expired is shown in
        // neither tab.
        listFragments[0].items = vouchers.filterTo(ArrayList<VoucherData>()) {
            if (it.dataType == VoucherData.DataType.Collection)
                (it.status ?: 0) == 1
            else
                (it.voucherStatus == VoucherData.VoucherStatus.Claimed) || (it.voucherStatus == VoucherData.VoucherStatus.Redeemed)
        }
        listFragments[1].items = vouchers.filterTo(ArrayList<VoucherData>()) {
            if (it.dataType == VoucherData.DataType.Collection)
                (it.status ?: 0) == 0
            else
                it.voucherStatus == VoucherData.VoucherStatus.Expired
        }
    }

    /**
     * Collection items passed in stay first and vouchers from the response are appended after
     * them. Without an argument the list starts empty, and a missing consumer sends an empty id
     * string.
     */
    fun getVoucherCodes(collectionItems: ArrayList<VoucherData> = ArrayList<VoucherData>()) {
        ApiClient.shared.getVoucherCodes(
            App.currentApp.currentConsumer?.cdsuuid ?: ""
        ).enqueue(object: ApiCallback<List<VoucherData>>(){
            override fun onResult(response: Response<List<VoucherData>>?) {
                try {
                    // Returns when the activity is null as well as when it is finishing, so no
                    // views are touched after the host has gone.
                    if (activity?.isFinishing != false)
                        return
                    requireView().findViewById<LoadingAnimation>(R.id.wallet_progressBar).visibility =
                        View.INVISIBLE
                    requireView().findViewById<ViewPager>(R.id.wallet_viewPager).visibility =
                        View.VISIBLE
                    if (response != null)
                        // A null response, as passed from onFailure, or a null body adds nothing,
                        // leaving only the collection items.
                        collectionItems.addAll(response.body() ?: listOf())
                    handleResult(collectionItems)
                }
                catch (_: java.lang.Exception) {}
            }

            // A failed voucher request never resets lists that already hold items; only an empty
            // wallet gets the network error popup.
            override fun onFailure(call: Call<List<VoucherData>>, t: Throwable) {
                try {
                    // Collection items already fetched are shown, with the loader hidden as for a
                    // null response, even though the voucher request failed, and no error is raised.
                    if (collectionItems.size > 0) {
                        onResult(null)
                    }
                    else {
                        // Both tabs count as empty when their items are null or hold no entries,
                        // meaning nothing has been shown yet.
                        if ((listFragments[0].items?.size ?: 0) <= 0 &&
                            (listFragments[1].items?.size ?: 0) <= 0) {
                            val popup = Popup()
                            popup.iconId = R.drawable.popup_icon_error
                            popup.title = getString(R.string.error_title_network)
                            popup.message = getString(R.string.error_message_network)
                            popup.primaryButton = getString(R.string.ok)
                            // OK restarts from the collections request, not only the voucher
                            // request.
                            popup.primaryButtonListener = {
                                refreshCollections()
                            }
                            popup.show(
                                App.currentApp.currentActivity!!.supportFragmentManager,
                                "Error"
                            )
                            return
                        }
                        // Reached when the tabs already show earlier results, so those stay
                        // visible and the base callback handles the failure.
                        super.onFailure(call, t)
                    }
                }
                catch (_: java.lang.Exception) {}
            }

            // Unlike onResult, this path filters the collection items straight into the tabs and
            // leaves the loader and pager visibility as they are.
            override fun showErrorMessageFor(response: Response<List<VoucherData>>) {
                try {
                    if (collectionItems.size > 0) {
                        handleResult(collectionItems)
                    }
                    else {
                        if ((listFragments[0].items?.size ?: 0) <= 0 &&
                            (listFragments[1].items?.size ?: 0) <= 0) {
                            val popup = Popup()
                            popup.iconId = R.drawable.popup_icon_error
                            popup.title = popup.getString(R.string.error_message_title_403)
                            popup.message = popup.getString(R.string.error_message_403)
                            popup.primaryButton = popup.getString(R.string.try_again)
                            popup.primaryButtonListener = {
                                refreshCollections()
                                popup.dismiss()
                            }
                            popup.secondaryButton = popup.getString(R.string.go_back_home)
                            // Go back home sets the finish-mode result on the current activity and
                            // then navigates home before closing the popup.
                            popup.secondaryButtonListener = {
                                CommonHelpers.setCurrentActivityResult(App, App.RESULT_CODE_FINISH_MODE)
                                App.currentApp.navigateBackHome(null, App.currentApp.packageName)
                                popup.dismiss()
                            }
                            popup.show(
                                App.currentApp.currentActivity!!.supportFragmentManager,
                                "Error"
                            )
                            return
                        }
                        // Reached only when the tabs already hold items, so the base error
                        // handling runs instead of the blocking popup.
                        super.showErrorMessageFor(response)
                    }
                }
                catch (_: java.lang.Exception) {}
            }

        })
    }

    /**
     * Every refresh path runs through here and finishes in getVoucherCodes, unless the collections
     * request returns an error response.
     */
    fun refreshCollections() {
        try {
            // With no consumer there is nothing to fetch, so the loader is hidden and the pager
            // keeps whatever it already shows.
            if (App.currentApp.currentConsumer?.cdsuuid == null) {
                requireView().findViewById<LoadingAnimation>(R.id.wallet_progressBar).visibility =
                    View.INVISIBLE
                requireView().findViewById<ViewPager>(R.id.wallet_viewPager).visibility =
                    View.VISIBLE
                return
            }
            ApiClient.shared.getCollections(
                App.currentApp.currentConsumer?.cdsuuid ?: ""
            ).enqueue(object : ApiCallback<List<CollectionData>>() {
                override fun onResult(response: Response<List<CollectionData>>?) {
                    try {
                        // Only the first collection in the response body is used, and a finishing
                        // activity skips straight to the fallback voucher fetch.
                        if (activity?.isFinishing == false && response != null) {
                            val collection =
                                response.body()?.first()
                            this@WalletFragment.collections = collection
                            if (collection != null) {
                                val collectionItems = ArrayList<VoucherData>()
                                // Point entries come before cap entries. Marking each entry as
                                // Collection makes handleResult test its status instead of its
                                // voucherStatus.
                                collection.pointResult?.let {
                                    for (point in it) {
                                        point.dataType = VoucherData.DataType.Collection
                                        collectionItems.add(point)
                                    }
                                }
                                collection.capResult?.let {
                                    for (cap in it) {
                                        cap.dataType = VoucherData.DataType.Collection
                                        collectionItems.add(cap)
                                    }
                                }
                                // The return stops the fallback call after the try block, so
                                // vouchers are requested only once per response.
                                getVoucherCodes(collectionItems)
                                return
                            }
                        }
                    }
                    catch (_: java.lang.Exception) {}
                    // Reached for a finishing activity, a null response or body, or any exception.
                    // Vouchers are still fetched, starting from an empty list.
                    getVoucherCodes()
                }

                // A network failure on collections still lets vouchers load, and those vouchers
                // then appear without any collection items.
                override fun onFailure(call: Call<List<CollectionData>>, t: Throwable) {
                    try {
                        getVoucherCodes()
                    } catch (_: java.lang.Exception) {
                    }
                }

                override fun showErrorMessageFor(response: Response<List<CollectionData>>) {
                    try {
                        // The error body is parsed as a list of CollectionData, and the first
                        // entry's header and error become the popup title and message. A missing
                        // or unparsable body gives empty strings.
                        val errorBody = response.errorBody()?.string()
                        val errorResponse = runCatching {
                            App.currentApp.moshi.adapter<List<CollectionData>>(
                                Types.newParameterizedType(
                                    List::class.java,
                                    CollectionData::class.java
                                )
                            ).fromJson(errorBody ?: "")
                        }.getOrNull()?.firstOrNull()
                        val popup = Popup()
                        popup.iconId = R.drawable.popup_icon_error
                        popup.title = errorResponse?.header ?: ""
                        popup.message = errorResponse?.error ?: ""
                        popup.primaryButton = App.currentApp.currentActivity!!.getString(R.string.try_again)
                        popup.primaryButtonListener = {
                            refreshCollections()
                        }
                        popup.secondaryButton = App.currentApp.currentActivity!!.getString(R.string.go_back_home)
                        popup.secondaryButtonListener = {
                            CommonHelpers.setCurrentActivityResult(App, App.RESULT_CODE_FINISH_MODE)
                            App.currentApp.navigateBackHome(null, App.currentApp.packageName)
                            popup.dismiss()
                        }
                        // These analytics names are used for this popup in place of the defaults.
                        popup.analyticsScreenName = "code_entry_error"
                        popup.analyticsScreenClassOverride = "code_submit"
                        popup.show(
                            App.currentApp.currentActivity!!.supportFragmentManager,
                            "Error"
                        )
                    } catch (_: java.lang.Exception) {
                    }
                }
            })
        }
        catch (_: java.lang.Exception) {
            // Runs when setting up the request throws, for example from requireView with no view,
            // and puts the pager back on screen while the activity is still alive.
            try {
                if (activity?.isFinishing == false) {
                    requireView().findViewById<LoadingAnimation>(R.id.wallet_progressBar).visibility =
                        View.INVISIBLE
                    requireView().findViewById<ViewPager>(R.id.wallet_viewPager).visibility =
                        View.VISIBLE
                }
            }
            catch (_: java.lang.Exception) {}
        }
    }

    /**
     * Index 0 logs the current-promos screen name and any other index logs the past screen. The
     * cast requires the host activity to be a BaseActivity.
     */
    fun trackScreenView(tabIndex: Int) {
        if (tabIndex == 0)
            (activity as BaseActivity).firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, Bundle().apply {
                putString(FirebaseAnalytics.Param.SCREEN_NAME, "wallet_my_promos")
                putString(FirebaseAnalytics.Param.SCREEN_CLASS, "wallet")
            })
        else
            (activity as BaseActivity).firebaseAnalytics.logEvent(
                FirebaseAnalytics.Event.SCREEN_VIEW, Bundle().apply {
                putString(FirebaseAnalytics.Param.SCREEN_NAME, "wallet_my_promos_past")
                putString(FirebaseAnalytics.Param.SCREEN_CLASS, "wallet")
            })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The receiver is registered for the whole fragment lifetime rather than the view
        // lifetime. A broadcast while the view is gone therefore reaches refreshCollections, whose
        // try blocks catch the failing requireView.
        LocalBroadcastManager.getInstance(App.currentApp.applicationContext).registerReceiver(
            messageReceiver,
            IntentFilter("user-logged-in-out")
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
            return inflater.inflate(R.layout.fragment_wallet, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(App.currentApp.applicationContext).unregisterReceiver(
            messageReceiver
        )
    }

    /**
     * Logs a screen view for the selected tab, may refresh the content and may ask for an in-app
     * review, each at most once per call.
     */
    fun onScreenAppear() {
        // The view may not exist yet; defer until onViewCreated
        if (view?.findViewById<TabLayout>(R.id.wallet_tabLayout) == null) {
            callOnScreenAppear = true
            return
        }
        trackScreenView(requireView().findViewById<TabLayout>(R.id.wallet_tabLayout).selectedTabPosition)
        
        // A visible loader is taken to mean a fetch is running, so a second refresh is not started
        // on top of it.
        if (App.currentApp.willContentRefresh()) {
            if (requireView().findViewById<LoadingAnimation>(R.id.wallet_progressBar).visibility != View.VISIBLE) {
                requireView().findViewById<LoadingAnimation>(R.id.wallet_progressBar).visibility =
                    View.VISIBLE
                refreshCollections()
            }
        }
        // The review request runs only when the app allows it and the host is a BaseActivity;
        // otherwise it is skipped silently.
        if (App.currentApp.willLaunchReviewFlow()) {
            (activity as? BaseActivity)?.let { activity ->
                ReviewManagerFactory.create(activity).let {
                    with (it.requestReviewFlow()) {
                        addOnCompleteListener(ReviewFlowListener(it, activity))
                    }
                }
            }
        }
    }    

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Pages use the child fragment manager because they are nested in this fragment, and only
        // the current page is moved to resumed.
        requireView().findViewById<ViewPager>(R.id.wallet_viewPager).adapter = ViewPagerAdapter(
            childFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
        )
        // The tabs take their labels from ViewPagerAdapter.getPageTitle.
        requireView().findViewById<TabLayout>(R.id.wallet_tabLayout).setupWithViewPager(requireView().findViewById<ViewPager>(R.id.wallet_viewPager))
        requireView().findViewById<TabLayout>(R.id.wallet_tabLayout).addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener{
            override fun onTabReselected(tab: TabLayout.Tab?) {}

            // Only a change of tab logs a screen view, because reselecting the current tab does
            // nothing.
            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.let {
                    trackScreenView(it.position)
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}

        })
        (activity as BaseActivity).firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, Bundle().apply {
            putString(FirebaseAnalytics.Param.SCREEN_NAME, "wallet_my_promos")
            putString(FirebaseAnalytics.Param.SCREEN_CLASS, "wallet")
        })
        // Once the tab-0 screen view is logged, the first fetch starts here on every view
        // creation, including after the view is recreated.
        refreshCollections()
        // The flag is cleared before the replay, so the deferred onScreenAppear runs exactly once
        // and is not queued again.
        if (callOnScreenAppear) {
            callOnScreenAppear = false
            onScreenAppear()
        }
    }

    /**
     * Only the base behaviour runs here, and listFragments and collections outlive the view for
     * reuse when it is created again.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

}
