package com.galritro.apac.smartjobs.model;

import com.niusounds.asd.Persistent;
import com.niusounds.asd.TableName;

/**
 * One key/value pair of the workflow's global state, a row of the WorkflowStates table. Rows are
 * found and updated by key, so the table has no key of its own, and an update writes both
 * columns.
 */
@TableName("WorkflowStates")
public class WorkflowState {
    /**
     * Not marked as key, so nothing in this class stops two rows with the same key.
     */
    @Persistent private String key;
    @Persistent private String value;

    public WorkflowState() {
        super();
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * May be null: keys are seeded without a value.
     */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // An unset value shows as 'null'.
        return "WorkflowState{" +
                "key='" + key + '\'' +
                ", value='" + value + '\'' +
                '}';
    }
}
