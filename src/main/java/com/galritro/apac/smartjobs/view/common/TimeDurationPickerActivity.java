/*
 * Lets the user enter a duration as hours and minutes, by typing or with step buttons, and returns
 * it as a count of seconds. onCreate sets the header, adding the job id when given, and wires six
 * buttons to onClick. Continue reads both fields through parseInput and finishes with code 2094,
 * the seconds and both opaque extras echoed back; back finishes with 2095.
 */
package com.galritro.apac.smartjobs.view.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galritro.apac.smartjobs.R;

/**
 * Picks a time duration in hours and minutes
 *
 */
public class TimeDurationPickerActivity extends BaseActivity implements View.OnClickListener {

    private Button continueBtn;
    private Button backBtn;

    /**
     * Opaque values passed through unchanged to the continue result.
     */
    private String extraData1 = null;
    private String extraData2 = null;

    private EditText hhInputTxt;
    private EditText mmInputTxt;

    private Button plusHHBtn;
    private Button minusHHBtn;
    private Button plusMMBtn;
    private Button minusMMBtn;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.time_duration_picker);
        Intent originalIntent = getIntent();
        extraData1 = originalIntent.getStringExtra("EXTRA_DATA_1");
        extraData2 = originalIntent.getStringExtra("EXTRA_DATA_2");
        TextView header = ((TextView) findViewById(R.id.header));
        if (getIntent().hasExtra("job.id")) {
            header.setText(getString(R.string.time_for_job,
                getIntent().getStringExtra("job.id")));
        } else {
            header.setText(R.string.time);
        }

        backBtn = addBottomNavBtn("left", getString(R.string.btn_back), "button.style.red", true, this);
        continueBtn =
            addBottomNavBtn("right", getString(R.string.btn_continue), "button.style.green", true, this);

        hhInputTxt = (EditText) findViewById(R.id.hhInput);
        mmInputTxt = (EditText) findViewById(R.id.mmInput);

        plusHHBtn = (Button) findViewById(R.id.btnHHPlus);
        minusHHBtn = (Button) findViewById(R.id.btnHHMinus);

        plusMMBtn = (Button) findViewById(R.id.btnMMPlus);
        minusMMBtn = (Button) findViewById(R.id.btnMMMinus);

        continueBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        plusHHBtn.setOnClickListener(this);
        minusHHBtn.setOnClickListener(this);
        plusMMBtn.setOnClickListener(this);
        minusMMBtn.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {

        if (view == continueBtn) {
            Intent intent = new Intent();
            intent.putExtra("EXTRA_DATA_1", extraData1);
            intent.putExtra("EXTRA_DATA_2", extraData2);

            // Both fields should hold whole numbers. Empty or non-numeric text counts as 0.
            int hh = parseInput(hhInputTxt);
            int mm = parseInput(mmInputTxt);

            // Example: 1 hour and 30 minutes gives 3600 + 1800 = 5400, returned as the string
            // "5400".
            int totalTimeInSec = (hh * 60 * 60) + (mm * 60);

            intent.putExtra("EXTRA_TIME_DURATION_IN_SEC", String.valueOf(totalTimeInSec));
            finishWithResult(2094, intent);
        } else if (view == minusHHBtn) {
            int hhInput = parseInput(hhInputTxt);

            // Hours are never stepped below zero; the plus button has no upper bound.
            if (hhInput != 0)
                hhInputTxt.setText(String.valueOf(hhInput - 1));
        } else if (view == plusHHBtn) {
            int hhInput = parseInput(hhInputTxt);

            hhInputTxt.setText(String.valueOf(hhInput + 1));
        } else if (view == minusMMBtn) {
            int mmInput = parseInput(mmInputTxt);

            // minutes step by 10 and wrap around between 0 and 50
            if (mmInput != 0) {
                mmInputTxt.setText(String.valueOf(mmInput - 10));
            } else {
                mmInputTxt.setText(String.valueOf(50));
            }
        } else if (view == plusMMBtn) {
            int mmInput = parseInput(mmInputTxt);

            // Any value of 50 or more resets to 0, so 40 steps to 50 and 50 steps to 0.
            if (mmInput >= 50) {
                mmInputTxt.setText(String.valueOf(0));
            } else {
                mmInputTxt.setText(String.valueOf(mmInput + 10));
            }
        }

        // A separate if, not part of the chain above; it matches only the back button.
        if (view == backBtn) {
            finishWithResult(2095);
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException for empty text, letters or values outside the
     * int range, and all of these are turned into 0 here; surrounding spaces are trimmed first.
     */
    private int parseInput(EditText input) {
        try {
            return Integer.parseInt(input.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
