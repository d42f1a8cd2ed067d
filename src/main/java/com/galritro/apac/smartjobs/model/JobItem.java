/*
 * Records an item's loading and unloading figures within a job: status, quantities, times, cubics,
 * weights, temperatures and variance codes, each kept once for the loaded side and once for the
 * unloaded side. Fields marked @Persistent are tied to the "JobItems" table through the asd
 * annotations, and jobId, itemId and createdAt are also hidden from JSON by @JsonIgnore. The
 * unannotated Item reference is attached by callers through setItem and feeds the formatted
 * getters, which append unit names from UnitOfMeasure. Equality and hashing rest on id alone.
 */
package com.galritro.apac.smartjobs.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.niusounds.asd.Persistent;
import com.niusounds.asd.PrimaryKey;
import com.niusounds.asd.TableName;

import java.util.Date;

@TableName("JobItems")
public class JobItem {
    /**
     * Equality and hashing read only this key, so two JobItems with the same id are equal whatever
     * their other fields hold.
     */
    @Persistent @PrimaryKey private int id;
    @JsonIgnore @Persistent private int jobId;
    @JsonIgnore @Persistent private int itemId;

    /**
     * Kept as the Item.Status enum but set from its name, so JSON input and callers supply a
     * string.
     */
    @Persistent private Item.Status status;

    @Persistent private int originalQuantity;
    @Persistent private int loadedQuantity;
    @Persistent private int unloadedQuantity;

    @Persistent private int loadedTime;
    @Persistent private int unloadedTime;

    @Persistent private double loadedCubics;
    @Persistent private double unloadedCubics;

    @Persistent private double loadedWeight;
    @Persistent private double unloadedWeight;

    @Persistent private double loadedTemperature;
    @Persistent private double unloadedTemperature;

    @JsonIgnore @Persistent private Date createdAt;

    @Persistent private String loadedVarianceCode;
    @Persistent private String unloadedVarianceCode;


    /**
     * Neither persisted nor hidden from JSON; while it stays null the formatted getters return
     * bare numbers with no unit text.
     */
    private Item item = null;

    public JobItem() {
        super();
    }

    /**
     * A null id (the importer's, for JSON without "id") leaves the id to the insert.
     */
    public JobItem(Integer id) {
        // The explicit null check is needed because unboxing a null Integer would throw
        // NullPointerException.
        this.id = id == null ? 0 : id;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getJobId() {
        return jobId;
    }

    public void setJobId(int jobId) {
        this.jobId = jobId;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public Item.Status getStatus() {
        return status;
    }

    public void setStatus(final String name) {
        // Enum.valueOf is exact and case-sensitive: a name not declared in Item.Status, or one in
        // the wrong case, throws IllegalArgumentException, while null clears the status.
        status = name == null ? null : Item.Status.valueOf(name);
    }

    public int getOriginalQuantity() {
        return originalQuantity;
    }

    public void setOriginalQuantity(int originalQuantity) {
        this.originalQuantity = originalQuantity;
    }

    public int getLoadedQuantity() {
        return loadedQuantity;
    }

    public void setLoadedQuantity(int loadedQuantity) {
        this.loadedQuantity = loadedQuantity;
    }

    public int getUnloadedQuantity() {
        return unloadedQuantity;
    }

    public void setUnloadedQuantity(int unloadedQuantity) {
        this.unloadedQuantity = unloadedQuantity;
    }

    public int getLoadedTime() {
        return loadedTime;
    }

    public void setLoadedTime(int loadedTime) {
        this.loadedTime = loadedTime;
    }

    public int getUnloadedTime() {
        return unloadedTime;
    }

    public void setUnloadedTime(int unloadedTime) {
        this.unloadedTime = unloadedTime;
    }

    public double getLoadedCubics() {
        return loadedCubics;
    }

    public void setLoadedCubics(double loadedCubics) {
        this.loadedCubics = loadedCubics;
    }

    public double getUnloadedCubics() {
        return unloadedCubics;
    }

    public void setUnloadedCubics(double unloadedCubics) {
        this.unloadedCubics = unloadedCubics;
    }

    public double getLoadedWeight() {
        return loadedWeight;
    }

    public void setLoadedWeight(double loadedWeight) {
        this.loadedWeight = loadedWeight;
    }

    public double getUnloadedWeight() {
        return unloadedWeight;
    }

    public void setUnloadedWeight(double unloadedWeight) {
        this.unloadedWeight = unloadedWeight;
    }

    public double getLoadedTemperature() {
        return loadedTemperature;
    }

    public void setLoadedTemperature(double loadedTemperature) {
        this.loadedTemperature = loadedTemperature;
    }

    public double getUnloadedTemperature() {
        return unloadedTemperature;
    }

    public void setUnloadedTemperature(double unloadedTemperature) {
        this.unloadedTemperature = unloadedTemperature;
    }

    public String getLoadedVarianceCode() {
        return loadedVarianceCode;
    }

    public void setLoadedVarianceCode(String loadedVarianceCode) {
        this.loadedVarianceCode = loadedVarianceCode;
    }

    public String getUnloadedVarianceCode() {
        return unloadedVarianceCode;
    }

    public void setUnloadedVarianceCode(String unloadedVarianceCode) {
        this.unloadedVarianceCode = unloadedVarianceCode;
    }

    public Item getItem() {
        return item;
    }

    public void setItem(Item item) {
        this.item = item;
    }

    /**
     * Appends the description of the item's temperature unit, so 4.5 with unit "C" gives "4.5
     * Centigrade"; an unlisted unit leaves "4.5 " with only a trailing space.
     */
    public String getFormattedLoadedTemperature(){
        if (item != null)
            return (loadedTemperature + " " + UnitOfMeasure.getDescription(item.getTemperatureUom()));
        else
            return String.valueOf(loadedTemperature);
    }

    /**
     * Same as the loaded form but reads unloadedTemperature.
     */
    public String getFormattedUnloadedTemperature(){
        if (item != null)
            return (unloadedTemperature + " " + UnitOfMeasure.getDescription(item.getTemperatureUom()));
        else
            return String.valueOf(unloadedTemperature);
    }

    public String getFormattedLoadedQuantity(){
        if (item != null) {
            // Check if we can display in metric tonnes
            if (loadedQuantity > 1000 && "KG".equalsIgnoreCase(item.getWeightUom())) {
                // Above 1000 with a KG weight unit in any case, integer division converts to
                // tonnes and drops the remainder: 2500 gives "2 Metric Tonne", while exactly 1000
                // fails the strict test and stays "1000 Kilograms".
                return ((loadedQuantity / 1000) + " " + UnitOfMeasure.getDescription("TM"));
            }
            else {
                // The description lookup is case-sensitive, so a weight unit of "kg" with a
                // quantity of 500 gives "500 " with no unit text.
                return (loadedQuantity + " " + UnitOfMeasure.getDescription(item.getWeightUom()));
            }
        }
        else {
            return String.valueOf(loadedQuantity);
        }
    }

    /**
     * Mirrors getFormattedLoadedQuantity for unloadedQuantity, with the same 1000 threshold, tonne
     * conversion and truncation.
     */
    public String getFormattedUnloadedQuantity(){
        if (item != null) {
            // Check if we can display in metric tonnes
            if (unloadedQuantity > 1000 && "KG".equalsIgnoreCase(item.getWeightUom())) {
                return ((unloadedQuantity / 1000) + " " + UnitOfMeasure.getDescription("TM"));
            }
            else {
                return (unloadedQuantity + " " + UnitOfMeasure.getDescription(item.getWeightUom()));
            }
        }
        else {
            return String.valueOf(unloadedQuantity);
        }
    }

    /**
     * Only id is compared, so every instance still holding the default id of 0 equals every other
     * such instance.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        JobItem jobItem = (JobItem) o;
        return id == jobItem.id;
    }

    /**
     * Returns id itself, which keeps the hash consistent with equals.
     */
    @Override
    public int hashCode() {
        return id;
    }

    /**
     * Shows ids, status, quantities and variance codes; times, cubics, weights, temperatures,
     * createdAt and the attached Item are omitted.
     */
    @Override
    public String toString() {
        return "JobItem{" +
                "id=" + id +
                ", jobId=" + jobId +
                ", itemId=" + itemId +
                ", status=" + status +
                ", originalQuantity=" + originalQuantity +
                ", loadedQuantity=" + loadedQuantity +
                ", unloadedQuantity=" + unloadedQuantity +
                ", loadedVarianceCode='" + loadedVarianceCode + '\'' +
                ", unloadedVarianceCode='" + unloadedVarianceCode + '\'' +
                '}';
    }
}
