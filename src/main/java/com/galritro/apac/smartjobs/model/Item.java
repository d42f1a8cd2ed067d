package com.galritro.apac.smartjobs.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.niusounds.asd.Persistent;
import com.niusounds.asd.PrimaryKey;
import com.niusounds.asd.TableName;

import java.util.Date;

/**
 * A consignment item (a pallet, a product line, a tank load), a row of the Items table. A job
 * lists its items through JobItem rows, which carry the quantities loaded and unloaded. itemId is
 * the item's barcode. createdAt is stored but never serialized.
 */
@TableName("Items")
public class Item {
    /**
     * The statuses of an item and of a job's item (JobItem.status): created, then loaded onto the
     * truck and unloaded at the stop, or dropped.
     */
    public enum Status {CREATED, LOADED, UNLOADED, COMPLETED, UNABLE_TO_COMPLETE, CANCELLED}

    /**
     * This is 0 until the insert assigns an id. equals and hashCode use only this field, so any
     * two unsaved items are equal.
     */
    @Persistent @PrimaryKey private int id;
    @Persistent private int companyId;
    @Persistent private String itemId;
    @Persistent private Status status;
    @Persistent private String type;
    @Persistent private String commodity;
    @Persistent private String description;
    @Persistent private String adg7Code;
    @Persistent private double temperature;
    @Persistent private String temperatureUom;
    /**
     * Unset numbers read as 0 or 0.0, never null, so an absent quantity, weight or temperature
     * looks the same as a real zero. The units are the separate *Uom strings.
     */
    @Persistent private int quantity;
    @Persistent private double cubics;
    @Persistent private String cubicsUom;
    @Persistent private double weight;
    @Persistent private String weightUom;
    @Persistent private int time;
    @Persistent private String timeUom;
    @JsonIgnore
    @Persistent private Date createdAt;

    /**
     * This leaves id at 0 and every other field at its default until a setter runs.
     */
    public Item() {
        super();
    }

    /**
     * A null id leaves the id to the insert.
     */
    public Item(Integer id) {
        // The check is needed because unboxing a null Integer would throw NullPointerException.
        this.id = id == null ? 0 : id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCompanyId() {
        return companyId;
    }

    public void setCompanyId(int companyId) {
        this.companyId = companyId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * Takes the constant's name; null clears it, and an unknown name makes valueOf throw
     * IllegalArgumentException.
     */
    public void setStatus(final String name) {
        status = name == null ? null : Status.valueOf(name);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCommodity() {
        return commodity;
    }

    public void setCommodity(String commodity) {
        this.commodity = commodity;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAdg7Code() {
        return adg7Code;
    }

    public void setAdg7Code(String adg7Code) {
        this.adg7Code = adg7Code;
    }

    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public String getTemperatureUom() {
        return temperatureUom;
    }

    public void setTemperatureUom(String temperatureUom) {
        this.temperatureUom = temperatureUom;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public double getCubics() {
        return cubics;
    }

    public void setCubics(double cubics) {
        this.cubics = cubics;
    }

    public String getCubicsUom() {
        return cubicsUom;
    }

    public void setCubicsUom(String cubicsUom) {
        this.cubicsUom = cubicsUom;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public String getWeightUom() {
        return weightUom;
    }

    public void setWeightUom(String weightUom) {
        this.weightUom = weightUom;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public String getTimeUom() {
        return timeUom;
    }

    public void setTimeUom(String timeUom) {
        this.timeUom = timeUom;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }
    /**
     * Equality rests only on id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass is compared, not instanceof, so an Item never equals an instance of a subclass.
        if (o == null || getClass() != o.getClass()) return false;
        Item item = (Item) o;
        return id == item.id;
    }

    @Override
    public int hashCode() {
        // This matches equals: the id itself is the hash.
        return id;
    }

    @Override
    public String toString() {
        return "Item{" +
                "id=" + id +
                ", itemId='" + itemId + '\'' +
                ", status=" + status +
                ", type='" + type + '\'' +
                ", description='" + description + '\'' +
                ", quantity=" + quantity +
                '}';
    }
}
