package com.galritro.apac.common.gps;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

/**
 * Encapsulates Movement Data
 * <p/>
 * Wraps a simple statement of the current known movement status (Moving, Stationary or Unknown).
 * This class neither gives a reason for the current state, nor does it monitor the conditions or
 * time for changing a state (it only reports or tracks the state).
 */
public class MovementData implements Parcelable {

  /**
   * Parcels carry the ordinal, so reordering or inserting constants changes the state both sides
   * read.
   */
  public static enum VehicleState {MOVING, STATIONARY, UNKNOWN}

  private final static String LOG_TAG = "MovementData";
  public static String EXTRA_TN_MOVEMENT_DATA = "tn.movementdata";
  
  private VehicleState currentState = VehicleState.UNKNOWN;
  /**
   * The state setters never touch this. It stays 0 until setLastUpdated is called.
   */
  private long lastUpdated;

  /**
   * Constructs a new movement data object that defaults to UNKNOWN
   */
  public MovementData(){
    
  }
  
  public MovementData(Parcel in) {
    // An ordinal outside the enum range throws ArrayIndexOutOfBoundsException.
    this.currentState = VehicleState.values()[in.readInt()];
    this.lastUpdated = in.readLong();
  }
  
	/**
	 * Only an actual change is logged, but the assignment always happens.
	 */
	public void setVehicleStateUnknown(){
		if(currentState != VehicleState.UNKNOWN){
			Log.d(LOG_TAG, "Changing Vehicle Movement to UNKNOWN");
		}
		this.currentState = VehicleState.UNKNOWN;
	}
	
	public void setVehicleStateMoving(){
		if(currentState != VehicleState.MOVING){
			Log.d(LOG_TAG, "Changing Vehicle Movement to MOVING");
		}
		this.currentState = VehicleState.MOVING;
	}
	
	public void setVehicleStateStationary(){
		if(currentState != VehicleState.STATIONARY){
			Log.d(LOG_TAG, "Changing Vehicle Movement to STATIONARY");
		}
		this.currentState = VehicleState.STATIONARY;
	}
	
	public VehicleState getCurrentState() {
	  return this.currentState;
	}
	
  /**
   * Does not log. A null state makes writeToParcel throw NullPointerException.
   */
  public void setCurrentState(VehicleState state) {
    this.currentState = state;
  }
  
  public long getLastUpdated() {
    return lastUpdated;
  }
  
  public void setLastUpdated(long lastUpdated) {
    this.lastUpdated = lastUpdated;
  }
  
  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(currentState.ordinal());
    dest.writeLong(lastUpdated);
  }

  public static final Parcelable.Creator<MovementData> CREATOR = new Parcelable.Creator<MovementData>() {
    public MovementData createFromParcel(Parcel in) {
      return new MovementData(in);
    }

    public MovementData[] newArray(int size) {
      return new MovementData[size];
    }
  };

}
