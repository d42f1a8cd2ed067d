/*
 * Asks the user to confirm how many CHEP pallets are on board and hands that count back to the
 * calling screen. onCreate finds the first DEPOT job of the runsheet named in the intent, then
 * that job's first job item and the quantity of its item. It shows that quantity as the expected
 * number and as the starting value of the editable field. The plus and minus buttons change the
 * field, and Continue finishes with result 2044, sending the entered text, the depot job id and
 * the job item id.
 */
package com.galritro.apac.smartjobs.view.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galritro.apac.smartjobs.R;
import com.galritro.apac.smartjobs.model.Item;
import com.galritro.apac.smartjobs.model.Job;
import com.galritro.apac.smartjobs.model.JobItem;
import com.galritro.apac.smartjobs.utils.Dao;
import com.galritro.apac.smartjobs.utils.SmartJobsDao;

import java.util.List;

public class ConfirmChepPalletsActivity extends BaseActivity implements android.view.View.OnClickListener {

    private TextView currentQuantityTxt;
    private EditText chepInputTxt;
    private Button plusBtn, minusBtn;
    private Button continueBtn;

    private static final String LOG_TAG = "ConfirmChepPalletsActivity";

    private Dao<Job> jobDao;
    private Dao<JobItem> jobItemDao;
    private Dao<Item> itemDao;

    /**
     * Both stay null when the runsheet has no DEPOT job or that job has no items. Continue then
     * leaves out job.id and sends a null jobitem.id.
     */
    Job depotJob = null;
    String jobItemId = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.chep_pallet);
        TextView header = (TextView) findViewById(R.id.header);
        header.setText("Confirm CHEP Pallets");

        currentQuantityTxt = (TextView) findViewById(R.id.currentQuantityTxt);
        chepInputTxt = (EditText) findViewById(R.id.chepInput);
        plusBtn = (Button) findViewById(R.id.btnPlus);
        minusBtn = (Button) findViewById(R.id.btnMinus);

        continueBtn = addBottomNavBtn("right", getString(R.string.btn_continue), "button.style.green", true, this);
        continueBtn.setOnClickListener(this);
        minusBtn.setOnClickListener(this);
        plusBtn.setOnClickListener(this);

        jobDao = SmartJobsDao.find(Job.class);
        jobItemDao = SmartJobsDao.find(JobItem.class);
        itemDao = SmartJobsDao.find(Item.class);

        String runsheetId = getIntent().getStringExtra("runsheet.id");
        List<Job> depotJobs = jobDao.get("runsheetId = ? AND type = 'DEPOT'", String.valueOf(runsheetId));
        // Stays "0" when no depot job or job item is found, so the field starts at zero.
        String depotItemQty = "0";
        if (depotJobs != null && depotJobs.size() > 0) {
            depotJob = depotJobs.get(0);
            List<JobItem> jobItems = jobItemDao.get("jobId = ?", String.valueOf(depotJob.getId()));
            if (jobItems != null && jobItems.size() > 0) {
                jobItemId = String.valueOf(jobItems.get(0).getId());
                // Only the first job item is used, even when the depot job has several.
                Item item = itemDao.findById(String.valueOf(jobItems.get(0).getItemId()));
                depotItemQty = String.valueOf(item.getQuantity());
            }
        }

        currentQuantityTxt.setText("Number expected to be on board: " + depotItemQty);
        chepInputTxt.setText(depotItemQty);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        if (v == continueBtn) {
            Intent intent = new Intent();
            // The field text is returned as it stands, so the caller gets exactly what is in the
            // field.
            intent.putExtra("chep.onboard", chepInputTxt.getText().toString());
            if (depotJob != null) {
                intent.putExtra("job.id", String.valueOf(depotJob.getId()));
            }
            intent.putExtra("jobitem.id", jobItemId);
            finishWithResult(2044, intent);
        } else if (v == minusBtn) {
            // At zero the value stays put, so 0 remains 0 and 3 becomes 2. Text that cannot be
            // read counts as zero and is left unchanged.
            int currentValue = readCurrentCount();
            if (currentValue != 0) {
                chepInputTxt.setText(String.valueOf(--currentValue));
            }
        } else if (v == plusBtn) {
            int currentValue = readCurrentCount();
            // Text that cannot be read counts as zero, so pressing plus replaces it with 1.
            chepInputTxt.setText(String.valueOf(++currentValue));
        }
    }

    // An empty or non-numeric field counts as zero.
    private int readCurrentCount() {
        try {
            return Integer.valueOf(chepInputTxt.getText().toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
