/*
 * Shows the recently used driver accounts stored in the Android AccountManager as a list of rows
 * and lets the user log a driver off, change a password, pick a logged-off driver or delete an
 * account. The account list comes from the activity-scoped TNLoginViewModel, and each change to it
 * rebuilds the rows through showAllAccounts. Each row is tagged with its user id, so
 * deselectDriver can find it again and switch it to the greyed, logged-off layout. A logout
 * broadcast, sent by this fragment or by another component, reaches logoutReceiver, which greys
 * the matching row.
 */
package com.galritro.apac.common.login.ui.tnlogin

import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.AccountManagerCallback
import android.accounts.AccountManagerFuture
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.galritro.apac.common.R
import com.galritro.apac.common.authentication.TNUserManager
import com.galritro.apac.common.login.TNLoginActivity
import com.galritro.apac.common.login.vm.TNLoginViewModel
import com.galritro.apac.common.ui.showConfirmDialog
import com.galritro.apac.common.ui.showToast
import timber.log.Timber

class TNDriverFragment : Fragment() {

    /**
     * Rows added by showAllAccounts; deselectDriver scans this list and compares each row's tag
     * with a user id.
     */
    private val accountRows = mutableListOf<View>()

    private lateinit var inflater: LayoutInflater
    private lateinit var parentView: View
    private lateinit var viewModel: TNLoginViewModel

    private lateinit var accountManager: AccountManager

    /**
     * Reads the logged-out user's id, or -1 when the extra is absent. It parses the stored user
     * data of each account of this type and greys the row whose id matches. Rows are only changed
     * while the activity is not finishing.
     */
    private val logoutReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val userId = intent.getLongExtra("com.galritro.user.id", -1)

            val accounts = accountManager.getAccountsByType("com.tnau.auth")

            for (account in accounts) {
                val user = TNUserManager.getUserFromJSON(accountManager.getUserData(account, "user.data"))
                if (userId == user.id) {
                    activity?.let { if (!it.isFinishing) deselectDriver(userId, account) }
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Kept so the recentAccounts observer can inflate rows later, outside this callback.
        this.inflater = inflater
        parentView = inflater.inflate(R.layout.tndriver_fragment, container, false)
        return parentView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val activity = activity!!
        // Scoped to the activity, so other fragments of the same activity see the same
        // recentAccounts and selectedAccount.
        viewModel = ViewModelProviders.of(activity).get(TNLoginViewModel::class.java)

        accountManager = AccountManager.get(getActivity())

        // Runs on every change to recentAccounts, including the postValue after an account is
        // deleted, and redraws the whole list each time.
        viewModel.recentAccounts.observe(this, object: Observer<ArrayList<Account>> {
            override fun onChanged(allAccounts: ArrayList<Account>?) {
                allAccounts?.let { showAllAccounts(inflater, it) }
            }
        })

        val intentFilter = IntentFilter()
        intentFilter.addAction("com.galritro.user.logged.out")
        // Registered on the activity rather than the fragment, so it must be unregistered through
        // the activity as well.
        activity.registerReceiver(logoutReceiver, intentFilter)
    }

    override fun onDestroy() {
        activity?.let { if (!it.isFinishing) it.unregisterReceiver(logoutReceiver) }
        super.onDestroy()
    }

    /**
     * Rebuilds the list from scratch: it empties the container, then inflates one row per account.
     * Row colours alternate, so with three accounts the rows get rowBg, rowBgAlt and rowBg.
     */
    private fun showAllAccounts(inflater: LayoutInflater, allAccounts: ArrayList<Account>) {
        val driverListContainer = parentView.findViewById<LinearLayout>(R.id.recentDriversContainer)

        driverListContainer?.removeAllViews()

        val rowBg = resources.getColor(R.color.rowBg)
        val rowBgAlt = resources.getColor(R.color.rowBgAlternate)
        var isAlternated = false

        for (account in allAccounts) {
            val listItem = inflater.inflate(R.layout.driver_list_item, null)
            
            val user = TNUserManager.getUserFromJSON(accountManager.getUserData(account, "user.data"))

            listItem?.setBackgroundColor(if (isAlternated) rowBgAlt else rowBg)

            listItem?.findViewById<TextView>(R.id.driverNameText)?.text = "${user.firstName} ${user.lastName}"
            listItem?.findViewById<TextView>(R.id.driverStateText)?.text = user.licenceState

            // Stores the user's id as a Long so deselectDriver can match rows by value.
            listItem?.tag = user.id

            parentView.findViewById<LinearLayout>(R.id.recentDriversContainer)?.addView(listItem)
            accountRows.add(listItem)

            // Logged-in users get the log-off and change-password actions. Every other row is
            // greyed at once through deselectDriver.
            if (user.isLoggedIn) {
                listItem?.findViewById<Button>(R.id.logOffBtn)?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        showConfirmDialog(activity!!, getString(R.string.logout_confirmation),
                                getString(R.string.logout_confirmation_msg), null, null, null, Runnable {
                            // Read before any logout state changes, so the logout event can carry
                            // the driver's vehicle id, or null.
                            val vehicle = TNUserManager.getSelectedVehicle(activity!!)
                            // Saves the logged-out flag back into the account's user data before
                            // the row is greyed, so the next rebuild shows the same state.
                            user.isLoggedIn = false
                            accountManager.setUserData(account, "user.data", TNUserManager.getJSONFromUser(user))
                            deselectDriver(user.id, account)

                            // Other receivers hear this broadcast, and so does this fragment's own
                            // logoutReceiver, which greys the same row a second time.
                            activity?.let {
                                val logoutIntent = Intent("com.galritro.user.logged.out")
                                logoutIntent.putExtra("com.galritro.user.id", user.id)
                                it.sendBroadcast(logoutIntent)
                            }
                            (activity as TNLoginActivity).sendLogoutEvent(user, vehicle?.id)
                            showToast(activity!!, getString(R.string.user_logged_off), 2)
                        })
                    }
                })

                listItem?.findViewById<ImageButton>(R.id.changePwdBtn)?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // Passes the account through the shared view model so the fragment shown
                        // next can read it.
                        viewModel.selectedAccount = account
                        (activity as TNLoginActivity).showFragment(4)
                    }
                })
            } else
                deselectDriver(user.id, account)

            isAlternated = !isAlternated
        }

        // With no accounts the empty-list text is shown, and the container keeps a minimum height
        // so the layout does not collapse.
        if (allAccounts.size > 0) {
            parentView.findViewById<TextView>(R.id.emptyListText)?.visibility = View.GONE
            parentView.findViewById<LinearLayout>(R.id.recentDriversContainer)?.minimumHeight = 0
        } else {
            parentView.findViewById<TextView>(R.id.emptyListText)?.visibility = View.VISIBLE
            parentView.findViewById<LinearLayout>(R.id.recentDriversContainer)?.minimumHeight = resources.getDimensionPixelSize(R.dimen.login_frame_min_height)
        }
    }

    /**
     * Switches every row tagged with userId to the logged-off look. It hides the log-off,
     * change-password and selected views, greys the text and shows the delete button. Tapping the
     * name selects the account and opens another fragment; tapping delete removes the account
     * after the user confirms.
     */
    fun deselectDriver(userId: Long, account: Account) {
        for (row in accountRows) {
            if (row.tag == userId) {
                row.findViewById<Button>(R.id.logOffBtn)?.visibility = View.GONE
                row.findViewById<ImageButton>(R.id.changePwdBtn)?.visibility = View.INVISIBLE
                row.findViewById<ImageView>(R.id.selectedIcon)?.visibility = View.INVISIBLE
                row.findViewById<TextView>(R.id.driverNameText)?.setTextColor(resources.getColor(R.color.gray))
                row.findViewById<TextView>(R.id.driverStateText)?.setTextColor(resources.getColor(R.color.gray))
                row.findViewById<Button>(R.id.deleteBtn)?.visibility = View.VISIBLE

                row.findViewById<TextView>(R.id.driverNameText)?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        viewModel.selectedAccount = account
                        (activity as TNLoginActivity).showFragment(3)
                    }
                })

                row.findViewById<Button>(R.id.deleteBtn)?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        showConfirmDialog(activity!!, getString(R.string.confirmation),
                                getString(R.string.account_delete_confirmation_msg), null, null, null, Runnable {
                            // With a null handler, AccountManager runs the callback on the main
                            // thread once the removal finishes.
                            accountManager.removeAccount(account, object : AccountManagerCallback<Boolean> {
                                override fun run(future: AccountManagerFuture<Boolean>) {
                                    // On success the account is dropped from the current list and
                                    // the list is posted again. That triggers the observer, which
                                    // rebuilds the rows without it.
                                    if (future.result) {
                                        val current = viewModel.recentAccounts.value
                                        current?.remove(account)
                                        viewModel.recentAccounts.postValue(current)
                                    } else {
                                        Timber.e("Error Removing Account!")
                                    }
                                }
                            }, null)
                        })
                    }
                })
            }
        }
    }

    companion object {
        /**
         * Creates the fragment with no arguments; all its data comes from the shared view model.
         */
        fun newInstance(): TNDriverFragment {
            return TNDriverFragment()
        }
    }

}
