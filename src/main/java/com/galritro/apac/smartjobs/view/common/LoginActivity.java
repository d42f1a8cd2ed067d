/*
 * Login screen that matches the typed text to a user from the server and, in branch mode, checks a
 * branch id, then returns the user to the caller. Intent extras turn on autocomplete, matching by
 * external id and branch entry. While the user types, a custom Filter asks the server for users
 * when at least three characters match no cached user. The users observer rebuilds the cached list
 * and the adapter from the JSON reply and filters again. In branch mode the locations are fetched
 * once into branchesJSONArray. The login button resolves the text to a cached user, checks the
 * branch if needed, and finishes with result 2039 carrying the user's JSON.
 */
package com.galritro.apac.smartjobs.view.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.TextView;

import androidx.lifecycle.MutableLiveData;

import com.galritro.apac.common.net.ApiResponse;
import com.galritro.apac.common.ui.CustomInputText;
import com.galritro.apac.smartjobs.R;
import com.galritro.apac.smartjobs.comms.retrofit.ObservableRetrofitRequest;
import com.galritro.apac.smartjobs.model.User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Login screen for selecting the user and, optionally, the branch.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private boolean isAutocomplete = false;
    private boolean useExtId = false;
    private boolean useBranchId = false;
    private boolean userIdSupplied = false;
    /**
     * Static, so it is shared by every instance of this screen; it is set false when the screen
     * finishes or the branch load fails, and the users observer then skips updating the dropdown.
     */
    private static boolean isActivityDisplayed = true;
    // Async API Calls
    private ObservableRetrofitRequest observableRetrofitRequest = ObservableRetrofitRequest.Companion.getInstance();
    // UI references.
    private TextView branchDesc;
    private TextView userDesc;
    private CustomInputText branchIdTxt;
    private CustomInputText userNameAutocompleteTxt;

    private AutoCompleteTextView driverName;
    private Button loginBtn;
    private TextView versionInfoTxt;
    private MutableLiveData<ApiResponse> usersObservable = new MutableLiveData<>();
    private MutableLiveData<ApiResponse> branchesObservable = new MutableLiveData<>();
    /**
     * Raw JSON of the latest user reply; getSelectedUserJSON reads the returned user's full record
     * from it.
     */
    private JSONArray filteredUsersJSON;
    private JSONArray branchesJSONArray;
    /**
     * Read by the filter's worker thread and written on the main thread, so every access inside a
     * filter pass or a rebuild is made under a lock on this list.
     */
    private ArrayList<User> users = new ArrayList<>();
    private ArrayAdapter<String> userNameAdapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_page);
        // The observer is registered before the views are looked up; LiveData only delivers to an
        // active observer, which is after onCreate returns.
        observeAndUpdateUserList();
        isActivityDisplayed = true;
        // Intent parameters are used to Process/Skip login steps
        Intent intentCall = getIntent();

        // 1.User Auto-complete
        if (intentCall.hasExtra("mode_user_autocomplete")) {
            // These extras are strings, so only "true" in any letter case turns a mode on.
            isAutocomplete = Boolean.parseBoolean(getIntent().getStringExtra("mode_user_autocomplete"));
        }
        // 2.Use Ext Id for User
        if (intentCall.hasExtra("use.ext.id")) {
            useExtId = Boolean.parseBoolean(getIntent().getStringExtra("use.ext.id"));
        }
        // 3.Use branch Id for Login
        if (intentCall.hasExtra("use.branch.id")) {
            useBranchId = Boolean.parseBoolean(getIntent().getStringExtra("use.branch.id"));
        }

        // Views.
        userDesc = (TextView) findViewById(R.id.user_desc);
        userNameAutocompleteTxt = (CustomInputText) findViewById(R.id.user_name_txt);
        branchDesc = (TextView) findViewById(R.id.branch_desc);
        branchIdTxt = (CustomInputText) findViewById(R.id.branch_id_txt);
        versionInfoTxt = (TextView) findViewById(R.id.workflow_version_txt);
        if(isPortrait)
        {
            loginBtn = (Button)addBottomNavMiddleBtn(getString(R.string.btn_login),"button.style.green", true, this);
        }
        else
        {
            loginBtn = (Button)addBottomNavBtn("right",getString(R.string.btn_login),"button.style.green", true, this);
        }

        if (intentCall.hasExtra("user.selection.msg")) {
            userDesc.setText(getIntent().getStringExtra("user.selection.msg"));
        }
        if (isAutocomplete) {
            userNameAutocompleteTxt.setVisibility(View.VISIBLE);
            userNameAutocompleteTxt.requestFocus();
            setDriverNameAdapter();
        }

        if (useBranchId) {
            branchDesc.setVisibility(View.VISIBLE);
            branchIdTxt.setVisibility(View.VISIBLE);
            if (intentCall.hasExtra("user.id")) {
                String userId = getIntent().getStringExtra("user.id");
                // The value "nil" stands for no value and leaves the field empty.
                userNameAutocompleteTxt.setText(userId.equals("nil") ? "" : userId);
                userIdSupplied = true;
            }
            if (intentCall.hasExtra("branch.id")) {
                String branchId = getIntent().getStringExtra("branch.id");
                branchIdTxt.setText(branchId.equals("nil") ? "" : branchId);
            }
            // Branches are fetched as soon as the screen opens, so they are normally present by
            // the time the login button is pressed.
            requestBranches();
        } else {
            branchDesc.setVisibility(View.GONE);
            branchIdTxt.setVisibility(View.GONE);
        }

        if (intentCall.hasExtra("company.workflow.version")) {
            versionInfoTxt.setText(getString(R.string.company_workflow_version, getIntent().getStringExtra("company.workflow.version")));
            versionInfoTxt.setVisibility(View.VISIBLE);
        }

        userNameAutocompleteTxt.setOnKeyListener((v, keyCode, event) -> {
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                hideSoftInput(getApplicationContext(), v);
            }
            return false;
        });
    }

    private void observeAndUpdateUserList() {
        // Each reply replaces the cached users and the adapter entries, so only the results of the
        // latest request are offered.
        usersObservable.observe(this, response -> {
            if (response != null && response.getResponseObject() != null) {
                // Handle User Service Response
                try {
                    filteredUsersJSON = new JSONArray(response.getResponseObject().toString());

                    synchronized (users) {
                        users.clear();
                        // The adapter does not notify on each change, so clearing and adding here
                        // does not refresh the list until notifyDataSetChanged below.
                        userNameAdapter.clear();
                        for (int i = 0; i < filteredUsersJSON.length(); i++) {
                            JSONObject userJson = (JSONObject) filteredUsersJSON.get(i);
                            // create a user model object and add it to results
                            User u = new User();
                            u.setFirstName(userJson.getString("firstName"));
                            u.setLastName(userJson.getString("lastName"));
                            // Optional fields default to an empty string or, for companyId, -1;
                            // firstName, lastName and id are required, and a missing one throws
                            // JSONException and stops the rebuild.
                            u.setUsername(userJson.has("username") ? userJson.getString("username") : "");
                            u.setId(userJson.getInt("id"));
                            u.setEmail(userJson.has("email") ? userJson.getString("email") : "");
                            u.setEncryptedPassword(userJson.has("encryptedPassword") ? userJson.getString("encryptedPassword") : "");
                            u.setCompanyId(userJson.has("companyId") ? userJson.getInt("companyId") : -1);
                            u.setExternalId(userJson.has("externalId") ? userJson.getString("externalId") : "");
                            users.add(u);
                            // The adapter shows external ids in external-id mode and full names
                            // otherwise, matching what the login button looks up.
                            if (useExtId) {
                                userNameAdapter.add(u.getExternalId());
                            } else {
                                userNameAdapter.add(u.getFirstName() + " " + u.getLastName());
                            }
                        }
                    }
                    if (isActivityDisplayed) {
                        userNameAdapter.notifyDataSetChanged();
                        userNameAutocompleteTxt.getAutoCompleteInputView().showDropDown();
                        // Filtering again when no cached user matches would only send the same
                        // request again, so the filter runs only when it can match locally.
                        String typed = userNameAutocompleteTxt.getText();
                        // Example: "Jo" is under three characters and is filtered; "Joh" with a
                        // cached "John Smith" is filtered; "Xyz" with no cached match is not.
                        if (typed == null || typed.trim().length() < 3
                                || (useExtId ? userIdPresentInLocalList(typed) : userNamePresentInLocalList(typed))) {
                            userNameAdapter.getFilter().filter(typed);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    private void requestBranches() {
        showProgressDialog(getString(R.string.retrieving_branch));
        // The observer is registered before the request so the reply is not missed; a null reply
        // or a parse error both hide the progress dialog and show the branch error.
        branchesObservable.observe(this, response -> {
            if (response != null && response.getResponseObject() != null) {
                // Handle Branch Service Response
                try {
                    branchesJSONArray = new JSONArray(response.getResponseObject().toString());
                    hideProgressDialog();
                } catch (JSONException e) {
                    hideProgressDialog();
                    onBranchParseError();
                    e.printStackTrace();
                }
            } else {
                hideProgressDialog();
                onBranchParseError();
            }
        });
        // The request's reply is delivered through branchesObservable to the observer above.
        observableRetrofitRequest.getLocationsAsync(branchesObservable);
    }

    private void onBranchParseError() {
        // Stops the users observer from popping up the dropdown while the error is shown.
        isActivityDisplayed = false;
        showErrorMsg(
                getString(R.string.error),
                getString(R.string.retrieving_branch_error_message),
                0
        );
    }

    private void setDriverNameAdapter() {

        // Android runs performFiltering on a worker thread and publishResults on the main thread,
        // which is why the users list is copied under its lock.
        Filter uSearchFilter = new Filter() {
            ArrayList<User> orig;

            @Override
            protected void publishResults(CharSequence constraint,
                                          Filter.FilterResults results) {
                // Results are null when a server request was sent instead of a local match, so the
                // list is left unchanged until the reply arrives.
                if (results != null && results.values != null) {
                    ArrayList<String> fr = (ArrayList) results.values;

                    userNameAdapter.clear();

                    for (String item : fr) {
                        userNameAdapter.add(item);
                    }

                    userNameAdapter.notifyDataSetChanged();
                    userNameAutocompleteTxt.getAutoCompleteInputView().showDropDown();
                }
            }

            @Override
            protected Filter.FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                if (constraint != null) {
                    String enteredTxt = constraint.toString();
                    // In name mode a request is sent and the local match below still runs, since
                    // the next if tests external-id mode only.
                    if (!useExtId && enteredTxt.trim().length() >= 3 && !userNamePresentInLocalList(enteredTxt)) {
                        observableRetrofitRequest.getUsersAsync(enteredTxt, null, usersObservable);
                    }
                    // In external-id mode an unmatched text only sends the request and leaves
                    // results empty; otherwise the cached users are matched locally.
                    if (useExtId && enteredTxt.trim().length() >= 3 && !userIdPresentInLocalList(enteredTxt)) {
                        observableRetrofitRequest.getUsersAsync(null, enteredTxt, usersObservable);
                    } else {
                        final ArrayList<String> nlist = new ArrayList<>();
                        // orig is a copy of users taken under its lock, so clears and refills
                        // of users do not change it during this pass.
                        synchronized (users) {
                            orig = new ArrayList<>(users);
                        }

                        if (orig != null && orig.size() > 0) {
                            for (final User temp : orig) {
                                if (useExtId) {
                                    // Matching is a case-insensitive prefix test; e.g. "ab"
                                    // matches external id "AB123".
                                    if (temp.getExternalId().toLowerCase().startsWith(constraint.toString().toLowerCase())) {
                                        nlist.add(temp.getExternalId());
                                    }
                                } else {
                                    if (temp.getFullName().toLowerCase().startsWith(constraint.toString().toLowerCase())) {
                                        nlist.add(temp.getFullName());
                                    }
                                }
                            }
                        }
                        results.values = nlist;
                    }
                }
                return results;
            }
        };

        // Overriding getFilter makes the autocomplete view use the custom filter instead of the
        // adapter's default one.
        userNameAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line) {
            @Override
            public Filter getFilter() {
                return uSearchFilter;
            }
        };
        userNameAutocompleteTxt.getAutoCompleteInputView().setAdapter(userNameAdapter);
        // With notifications off, add and clear calls make no refresh; callers call
        // notifyDataSetChanged after a batch.
        userNameAdapter.setNotifyOnChange(false);
    }

    /**
     * True when any cached user's full name starts with the text, ignoring case; e.g. "jo" matches
     * "John Smith".
     */
    private boolean userNamePresentInLocalList(String text) {
        synchronized (users) {
            for (User temp : users) {
                if (temp.getFullName().toLowerCase().startsWith(text.toLowerCase()))
                    return true;
            }
        }
        return false;
    }

    private boolean userIdPresentInLocalList(String text) {
        synchronized (users) {
            for (User temp : users) {
                if (temp.getExternalId().toLowerCase().startsWith(text.toLowerCase()))
                    return true;
            }
        }
        return false;
    }

    /**
     * Needs an exact full-name match, ignoring case, so a partial text gives null; with duplicate
     * names the first in the list is returned.
     */
    private User getSelectedUser(String text) {
        for (User temp : users) {
            if (temp.getFullName().toLowerCase().equals(text.toLowerCase()))
                return temp;
        }
        return null;
    }

    /**
     * Same as getSelectedUser but matches the external id exactly, ignoring case.
     */
    private User getSelectedUserByExtId(String text) {
        for (User temp : users) {
            if (temp.getExternalId().toLowerCase().equals(text.toLowerCase()))
                return temp;
        }
        return null;
    }

    /**
     * Finds the user's raw record in the latest reply by id; returns null if no record has that id
     * or a record cannot be read.
     */
    private JSONObject getSelectedUserJSON(int id) {
        try {
            for (int i = 0; i < filteredUsersJSON.length(); i++) {
                JSONObject user = (JSONObject) filteredUsersJSON.get(i);
                if (user.getInt("id") == id) {
                    return user;
                }
            }
        } catch (JSONException e) {
            Timber.e("Error getting selected user JSON, for UserId: %s", id);
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        if (v == loginBtn) {
            if (isAutocomplete) {
                String uTxt = userNameAutocompleteTxt.getText();
                User u = null;
                if (useExtId) {
                    u = getSelectedUserByExtId(uTxt);
                } else {
                    u = getSelectedUser(uTxt);
                }

                if (u != null) {
                    // The full JSON record is returned so the caller gets every field from the
                    // server, not only those copied into User.
                    intent.putExtra("user", getSelectedUserJSON(u.getId()).toString());
                    intent.putExtra("user.id", u.getId());
                    if (!useBranchId) {
                        // Return
                        isActivityDisplayed = false;
                        // Without branch mode the user is returned at once with result 2039.
                        finishWithResult(2039, intent);
                    } else {
                        // Get Branch
                        String bTxt =  branchIdTxt.getText();
                        String branchId = null;
                        boolean branchFound = false;
                        try {
                            if (userNameAutocompleteTxt.getText() != null && userNameAutocompleteTxt.getText().trim().length() > 0) {
                                for (int i = 0; i < branchesJSONArray.length(); i++) {
                                    JSONObject branch = (JSONObject) branchesJSONArray.get(i);
                                    String type = branch.getJSONObject("type").getString("name");
                                    // Only locations whose type name is branch or depot, in any
                                    // letter case, are accepted, and the external id must equal
                                    // the typed text exactly.
                                    boolean isBranch = (type.toLowerCase().equals("branch") || type.toLowerCase().equals("depot"));
                                    if (isBranch && branch.has("externalId") && bTxt.equals(branch.getString("externalId"))) {
                                        branchFound = true;
                                        branchId = String.valueOf(branch.getLong("id"));
                                        break;
                                    }
                                }

                                if (branchFound) {
                                    // Return from activity
                                    isActivityDisplayed = false;
                                    intent.putExtra("user.ext.id", u.getExternalId());
                                    // Putting user.id again as a string replaces the integer value
                                    // put earlier under the same key.
                                    intent.putExtra("user.id", String.valueOf(u.getId()));
                                    intent.putExtra("branch.id", branchId);
                                    intent.putExtra("branch.ext.id", bTxt);
                                    finishWithResult(2039, intent);
                                } else {
                                    showBranchValidationError();
                                }
                            } else {
                                showErrorMsg(
                                        getString(R.string.invalid_user),
                                        getString(R.string.invalid_user_message)
                                );
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showErrorMsg(
                                    getString(R.string.error),
                                    getString(R.string.invalid_data_message)
                            );
                        }
                    }
                } else {
                    showErrorMsg(
                            getString(R.string.invalid_user),
                            getString(R.string.invalid_user_message)
                    );
                }
            }
        }
    }

    private void showBranchValidationError() {
        showErrorMsg(
                getString(R.string.invalid_branch),
                getString(R.string.invalid_branch_message)
        );
    }
}
