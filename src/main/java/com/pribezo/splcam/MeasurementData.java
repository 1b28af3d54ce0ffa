/*
 * Holds one measurement record: its weighting mode, date, average, maximum, minimum, length and
 * orientation, plus optional video, measurements and thumbnail file names, a location and a
 * media-store flag. As a Parcelable, it can be passed between Android components. writeToParcel
 * and the private Parcel constructor must handle the fields in exactly the same order, with enums
 * carried as ordinals and the date as epoch milliseconds. After construction only the ID, title,
 * orientation, file names, location and flag can change, while the statistics and date stay fixed.
 */
package com.pribezo.splcam;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.pribezo.splcam.Camera2Fragment.Orientation;
import com.pribezo.splcam.NoiseAnalyzer.WeightingMode;

import java.util.ArrayList;
import java.util.Date;

class MeasurementData implements Parcelable {

	/**
	 * Starts at -1 and is replaced through a constructor or setID.
	 */
	private long mID = -1L;
	private String mName;
	private final WeightingMode mWeightingMode;
	private final Date mDate;
	private final float mAveragedB;
	private final float mMax;
	private final float mMin;
	private final long mLength;
    private Orientation mOrientation;
	private String mVideoFilename;
	private String mMeasurementsFilename;
	private String mThumbnailFilename;
	private Location mLocation;
	/**
	 * Set only through setMediaStore, so the public and package constructors always leave it
	 * false.
	 */
	private boolean mMediaStore = false;

	// constructor used to read data from parcel
	private MeasurementData(Parcel parcel) {

		mID = parcel.readLong();
		mName = parcel.readString();
		// Enums travel as ordinals, so reordering the constants of WeightingMode or Orientation
		// changes what a parcel decodes to, and an ordinal outside the current range throws
		// ArrayIndexOutOfBoundsException.
		mWeightingMode = WeightingMode.values()[parcel.readInt()];
		mAveragedB = parcel.readFloat();
		mMax = parcel.readFloat();
		mMin = parcel.readFloat();
		mLength = parcel.readLong();
		mDate = new Date(parcel.readLong());
		mOrientation = Orientation.values()[parcel.readInt()];
		// readValue pairs with writeValue, which stores a type tag first, so a null file name or
		// location comes back as null.
		mVideoFilename = (String) parcel.readValue(String.class.getClassLoader());
		mMeasurementsFilename = (String) parcel.readValue(String.class.getClassLoader());
		mThumbnailFilename = (String) parcel.readValue(String.class.getClassLoader());
		mLocation = (Location) parcel.readValue(Location.class.getClassLoader());
		// writeToParcel stores 1 or 0, so any positive value reads as true.
		mMediaStore = (parcel.readInt() > 0);
	}

	// constructor setting all fields
	MeasurementData (long id, String title, WeightingMode mode, Date date, float average, float max, float min,
                     long length, Orientation orientation, String videoFilename, String fftFilename,
                     String thumbnailFilename, Location location) {

		mID = id;
		mName = title;
		mWeightingMode = mode;
		mDate = date;
		mAveragedB = average;
		mMax = max;
		mMin = min;
		mLength = length;
		mOrientation = orientation;
		mVideoFilename = videoFilename;
		mMeasurementsFilename = fftFilename;
		mThumbnailFilename = thumbnailFilename;
		mLocation = location;
	}

   /**
    * Delegates to the full constructor with the three file names and the location left null.
    */
   MeasurementData (long id, String title, WeightingMode mode, Date date, float average, float max, float min,
                    long length, Orientation orientation) {

      this(id, title, mode, date, average, max, min, length, orientation, null, null,
          null, null);
   }

   /**
    * Leaves only the thumbnail file name and the location null.
    */
   public MeasurementData (long id, String title, WeightingMode mode, Date date, float average, float max, float min,
                            long length, Orientation orientation, String videoFilename, String fftFilename) {

      this(id, title, mode, date, average, max, min, length, orientation, videoFilename, fftFilename,
          null, null);
   }

	/**
	 * Linear scan returning the index of the first entry whose ID equals id, or -1 when none
	 * matches or the list is empty.
	 */
	static int getPosition(ArrayList<MeasurementData> dataList, long id) {

		for (int i = 0; i < dataList.size(); i++) {
			if (dataList.get(i).getID() == id) {
				return i;
			}
		}
		return -1;
	}

	void setTitle(String title) {
		mName = title;
	}

	void setID(long id) {
		mID = id;
	}

	long getID() {
		return mID;
	}

	String getTitle() {
		return mName;
	}

	WeightingMode getWeightingMode() {
		return mWeightingMode;
	}

	Date getDate() {
		return mDate;
	}

	float getAverage() {
		return mAveragedB;
	}

	float getMax() {
		return mMax;
	}

	float getMin() {
		return mMin;
	}

	long getLength() {
		return mLength;
	}

   public void setMediaStore(boolean value) {
      mMediaStore = value;
   }

   public boolean getMediaStore() {
      return mMediaStore;
   }

    void setOrientation(Orientation orientation) {
        mOrientation = orientation;
    }

    Orientation getOrientation() {
        return mOrientation;
    }

	void setVideoFilename(String videoFilename) {
		mVideoFilename = videoFilename;
	}

	String getVideoFilename() {
		return mVideoFilename;
	}

	void setMeasurementsFilename(String filename) {
		mMeasurementsFilename = filename;
	}

	String getMeasurementsFilename() {
		return mMeasurementsFilename;
	}

	void setThumbnailFilename(String filename) {
		mThumbnailFilename = filename;
	}

	String getThumbnailFilename() {
		return mThumbnailFilename;
	}

	void setLocation(Location location) {
		mLocation = location;
	}

	Location getLocation() {
		return mLocation;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {

		// Order must match the Parcel constructor exactly, and mWeightingMode, mDate and
		// mOrientation must be non-null or this throws NullPointerException.
		parcel.writeLong(mID);
		parcel.writeString(mName);
		parcel.writeInt(mWeightingMode.ordinal());
		parcel.writeFloat(mAveragedB);
		parcel.writeFloat(mMax);
		parcel.writeFloat(mMin);
		parcel.writeLong(mLength);
		parcel.writeLong(mDate.getTime());
      parcel.writeInt(mOrientation.ordinal());
      parcel.writeValue(mVideoFilename);
		parcel.writeValue(mMeasurementsFilename);
		parcel.writeValue(mThumbnailFilename);
		parcel.writeValue(mLocation);
		parcel.writeInt(mMediaStore ? 1 : 0);
	}

	/**
	 * Android calls this creator to rebuild single instances and typed arrays when reading a
	 * parcel.
	 */
	public static final Parcelable.Creator<MeasurementData> CREATOR = new Parcelable.Creator<MeasurementData>() {

		@Override
		public MeasurementData createFromParcel(Parcel parcel) {
			return new MeasurementData(parcel);
		}

		@Override
		public MeasurementData[] newArray(int i) {
			return new MeasurementData[i];
		}
	};
}
