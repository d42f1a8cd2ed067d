/*
 * Numeric entry screen driven by an on-screen keypad. The digit, decimal-point and backspace
 * buttons edit the enteredValue builder, and each edit is copied into the EditText. Optional
 * extras set the title, a description, a starting value and a unit label. Done returns the field's
 * trimmed text as "form.value" together with the inbound extras, and Cancel finishes with a
 * different result code.
 */
package com.galritro.apac.smartjobs.view.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galritro.apac.smartjobs.R;
import com.galritro.apac.smartjobs.utils.Utils;

import java.text.DecimalFormat;

public class NumberEntryActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Cap on the built string's length, counting the decimal point.
     */
    private static final int MAX_LENGTH = 10;
    private final static DecimalFormat formatter = new DecimalFormat("0.000");
    /**
     * Null until a starting value is supplied or a digit is pressed; until then backspace and the
     * point key change nothing.
     */
    private StringBuilder enteredValue;
    private TextView formTemprature;
    private EditText userInput;
    private Button cancelBtn;
    private TextView unitLbl;
    private Button doneBtn;
    private Button backSpaceBtn;
    private Button[] numberBtns;
    private Button floatingPointBtn;
    private Intent inbound;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.number_entry);

        numberBtns = new Button[10];
        numberBtns[0] = (Button) findViewById(R.id.btnZero);
        numberBtns[1] = (Button) findViewById(R.id.btnOne);
        numberBtns[2] = (Button) findViewById(R.id.btnTwo);
        numberBtns[3] = (Button) findViewById(R.id.btnThree);
        numberBtns[4] = (Button) findViewById(R.id.btnFour);
        numberBtns[5] = (Button) findViewById(R.id.btnFive);
        numberBtns[6] = (Button) findViewById(R.id.btnSix);
        numberBtns[7] = (Button) findViewById(R.id.btnSeven);
        numberBtns[8] = (Button) findViewById(R.id.btnEight);
        numberBtns[9] = (Button) findViewById(R.id.btnNine);

        // Every keypad button shares this activity as its listener, and onClick tells them apart
        // by identity.
        for (Button irritator : numberBtns) {
            irritator.setOnClickListener(this);
        }

        floatingPointBtn = (Button) findViewById(R.id.btnFpoint);
        floatingPointBtn.setOnClickListener(this);

        backSpaceBtn = (Button) findViewById(R.id.btnBackspace);
        backSpaceBtn.setOnClickListener(this);

        cancelBtn = addBottomNavBtn("left", getString(R.string.btn_cancel), "button.style.red", true, this);
        doneBtn = addBottomNavBtn("right", getString(R.string.btn_done), "button.style.green", true, this);

        formTemprature = (TextView) findViewById(R.id.formDesc);
        userInput = (EditText) findViewById(R.id.number_input);
        unitLbl = (TextView) findViewById(R.id.unit_of_measure);

        inbound = getIntent();

        TextView title = (TextView) findViewById(R.id.main_content_header);
        if(inbound.hasExtra("title")){
            String header = inbound.getStringExtra("title");
            // The title extra is a string that Utils.generateResourceIdFromString turns into the
            // resource shown, not literal header text.
            title.setText(Utils.generateResourceIdFromString(this, header));
        }else{
            title.setText(R.string.enter_number_header);
        }

        if (inbound.hasExtra("description")) {
            formTemprature.setText(inbound.getStringExtra("description"));
        } else {
            formTemprature.setText(R.string.form_temperature_guide);
        }

        if (inbound.hasExtra("form.value")) {
            userInput.setText(getIntent().getStringExtra("form.value"));
            // Seeds the builder with the trimmed starting value so keypad edits continue from it;
            // a value already at MAX_LENGTH or longer accepts no more digits.
            enteredValue = new StringBuilder(userInput.getText().toString().trim());
        }

        if (inbound.hasExtra("uom")) {
            unitLbl.setVisibility(View.VISIBLE);
            unitLbl.setText(inbound.getStringExtra("uom"));
        }

    }

    @Override
    public void onClick(View view) {
        Intent result;
        if (view == cancelBtn) {
            finishWithResult(2031);

        } else if (view == doneBtn) {
            result = new Intent();
            result.putExtras(inbound);
            // Reads the field rather than enteredValue, so the result is whatever the field shows,
            // trimmed.
            result.putExtra("form.value", userInput.getText().toString().trim());
            finishWithResult(2032, result);

        } else if (view == backSpaceBtn) {
            if (enteredValue != null && enteredValue.length() > 0) {
                enteredValue.deleteCharAt(enteredValue.length() - 1);
            }
        } else if (view == floatingPointBtn) {
            // A point is accepted only after at least one digit, while under MAX_LENGTH, and only
            // once; "12" becomes "12.", but "12." stays unchanged.
            if (enteredValue != null && enteredValue.length() > 0 && enteredValue.length() < MAX_LENGTH && enteredValue.indexOf(".") == -1) {
                enteredValue.append(".");
            }
        } else {

            if (enteredValue == null) {
                enteredValue = new StringBuilder();
            }

            // At most three digits after the decimal point
            if(enteredValue.indexOf(".") !=-1){
               // Takes the digits after the point; "12.34" gives "34", so a third digit is
               // allowed, but "12.345" gives "345" and any further digit is ignored.
               String check = enteredValue.substring(enteredValue.indexOf(".") + 1);
                if(check.length() ==3){
                    return;
                }
            }


            // The digit appended is the button's array index, which matches the order the buttons
            // were assigned above.
            for (int i = 0; i < numberBtns.length; i++) {
                if (view == numberBtns[i]&&enteredValue.length() < MAX_LENGTH) {
                    enteredValue.append(i);
                }
            }
        }
        // Reached by backspace, point and digit presses; a builder still null at this point leaves
        // the field empty.
        userInput.setText(enteredValue);
    }
}
