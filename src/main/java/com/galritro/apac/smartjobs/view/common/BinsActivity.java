/*
 * Collects the number of bins delivered and collected plus free-text comments, and returns them as
 * JSON. The result code is 2106 for submit or 2107 for the photo button. Values saved under the
 * BinsData workflow state are restored on open. Each edit of either count re-runs
 * checkValidBinsDeclaration, which decides whether submitting is allowed and swaps the two
 * buttons' colours.
 */
package com.galritro.apac.smartjobs.view.common;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galritro.apac.common.ui.CustomInputText;
import com.galritro.apac.smartjobs.R;
import com.galritro.apac.smartjobs.model.WorkflowState;
import com.galritro.apac.smartjobs.utils.SmartJobsDao;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BinsActivity extends BaseActivity implements View.OnClickListener {

    private CustomInputText binsDeliveredInput;
    private CustomInputText binsCollectedInput;
    private CustomInputText additionalComments;
    /**
     * These hold the text cached by the last validity check. onClick and createBinsDataIntent read
     * these fields rather than the inputs.
     */
    private String binsDelivered;
    private String binsCollected;
    
    private Button completedBtn;
    private Button photoBtn;
    
    private JSONObject binsDataJSON;
    private String jobId;
    
    /**
     * Comes from the bins.photo.captured extra and stays false when that extra is absent.
     */
    private boolean binsPhotoCaptured = false;
    private boolean enableCompleted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bins);

        TextView header = (TextView) findViewById(R.id.activity_header);
        header.setText(R.string.bins);

        binsDeliveredInput = (CustomInputText) findViewById(R.id.bins_delivered_input);
        binsCollectedInput = (CustomInputText) findViewById(R.id.bins_collected_input);
        additionalComments = (CustomInputText) findViewById(R.id.additionalComments);

        completedBtn = addBottomNavBtn("right", getString(R.string.btn_submit), "button.style.blue", true, this);
        // Both buttons are added on the right, so in portrait they fill the right container up to
        // the default limit of two.
        photoBtn = addBottomNavBtn("right", getString(R.string.btn_photo), "button.style.green", true, this);
        
        jobId = getIntent().getStringExtra("job.id");
        
        binsDeliveredInput.getInputView().addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				checkValidBinsDeclaration();
			}
		});
        
        binsCollectedInput.getInputView().addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				checkValidBinsDeclaration();
			}
		});

        if(getIntent().hasExtra("bins.photo.captured")){
            binsPhotoCaptured = Boolean.parseBoolean(getIntent().getStringExtra("bins.photo.captured"));
        }
        
        // Only the first stored row for the key is used. An empty value or invalid JSON leaves
        // binsDataJSON null and the inputs blank.
        List<WorkflowState> state = SmartJobsDao.find(WorkflowState.class).get("key = ?", "BinsData");
        if(state != null && state.size() > 0){
            try {
            	if(state.get(0).getValue() != null && !state.get(0).getValue().isEmpty()){
            		binsDataJSON = new JSONObject(state.get(0).getValue());
            	}
			} catch (JSONException e) {
				e.printStackTrace();
			}
            
        }
        
        if(binsDataJSON != null){
        	try {
        		// getString throws at the first missing key, so the fields after it stay unset.
        		// For example, with no "collected" key only the delivered count is restored.
        		binsDeliveredInput.setText(binsDataJSON.getString("delivered"));
				binsCollectedInput.setText(binsDataJSON.getString("collected"));
				additionalComments.setText(binsDataJSON.getString("comments"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        
        // This runs once after restoring, so the button colours and cached values match the
        // restored text before any edit.
        checkValidBinsDeclaration();
    }
	
	private void checkValidBinsDeclaration(){
		binsCollected = binsCollectedInput.getText();
        binsDelivered = binsDeliveredInput.getText();
        // Submitting is allowed when both counts are exactly "0", with no photo needed, or when a
        // photo was taken and both counts are non-empty. For example, 3 delivered and 1 collected
        // without a photo is refused, while 0 and 0 passes.
        if((binsDelivered.equals("0") && binsCollected.equals("0")) || (binsPhotoCaptured && !binsDelivered.equals("") && !binsCollected.equals(""))){
    		// When submitting is allowed, submit turns green and photo blue. Otherwise the colours
    		// are reversed.
    		setBottomNavBtnStyle(photoBtn,"button.style.blue");
    		setBottomNavBtnStyle(completedBtn, "button.style.green");
        	enableCompleted = true;
        }else{
        	setBottomNavBtnStyle(photoBtn,"button.style.green");
    		setBottomNavBtnStyle(completedBtn, "button.style.blue");
    		enableCompleted = false;
        }
	}

    @Override
    public void onClick(View v) {
        int rcode;

        // The photo button returns the same bins data as submit, only with code 2107.
        if (v == photoBtn) 
        	rcode = 2107;
        else if (v == completedBtn) {
        	if (enableCompleted) {
        		rcode = 2106;
        	} else {
        		// A blank count triggers the declaration-mandatory message. Otherwise both counts
        		// are filled but no photo was taken, so the photo message is shown.
        		if (binsDelivered.equals("") || binsCollected.equals(""))
        			showErrorMsg(getString(R.string.bins_declaration_mandatory),getString(R.string.bins_declaration_mandatory_message));
        		else
        			showErrorMsg(getString(R.string.bins_photo_mandatory),getString(R.string.bins_photo_mandatory_message));
        		return;
        	}     	
        } else
        	return;

        
        Intent data = createBinsDataIntent();
        finishWithResult(rcode, data);
    }
    
    private Intent createBinsDataIntent() {

        Intent intent = new Intent();
        
        // Uses the same three keys that onCreate reads from the stored BinsData value.
        JSONObject jsonBinsData = new JSONObject();

        try {
			jsonBinsData.put("delivered", binsDelivered);
			jsonBinsData.put("collected", binsCollected);
			jsonBinsData.put("comments", additionalComments.getText());
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        intent.putExtra("bins.data", jsonBinsData.toString());
        // The job id from the starting intent is returned unchanged alongside the data.
        intent.putExtra("job.id", jobId);

        return intent;
    }
}
