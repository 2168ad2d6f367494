package com.dradania.casiolib.application;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;

import com.dradania.casiolib.ble.common.BleUtil;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.Log;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * This class holds information of the laptime data.
 *
 */
public final class LaptimeInfo implements Comparable<Object>, Parcelable {
	/**
	 * Lap stores only its index and reads the enclosing mData on every call. After deleteLap or
	 * the correction pass, a Lap refers to whatever lap now sits at that index.
	 */
	public class Lap {
		private final int mIndex;
		private Lap(int aIndex) {
			mIndex = aIndex;
		}

		/**
		 * Returns the lap number
		 *
		 * @param aLapInfo LapInfo to be resolved
		 * @return the lap number
		 */
		public static int lapNumberOf(final Lap aLapInfo) {
			return aLapInfo.getLapNumber();
		}

		/**
		 * Set the hour of Lap
		 * @param aLap Target lap
		 * @param aHour Target hour
		 */
		public static void setHourOf(final Lap aLap, final int aHour) {
			aLap.setLapHour(aHour);
		}

		/**
		 * Returns the hour.
		 *
		 * @return the hour from the lower and upper BCD bytes
		 */
		private int getLapHour() {
			// The hour spans two BCD bytes, lower = hour % 100 and upper = hour / 100. For
			// example, lower 0x24 with upper 0x01 gives 124.
			return BleUtil.toIntFromBCD(mData[mIndex * ONE_LAP_DATA_LENGTH + LAP_OFFSET_HOUR_LOWER + OFFSET_FIRST_LAP]) + BleUtil.toIntFromBCD(mData[mIndex * ONE_LAP_DATA_LENGTH + LAP_OFFSET_HOUR_UPPER + OFFSET_FIRST_LAP]) * 100;
		}

		/**
		 * Returns the minute.
		 *
		 * @return the minute from 00 to 59. No data -> 255
		 */
		private int getLapMinute() {
			return BleUtil.toIntFromBCD(mData[mIndex * ONE_LAP_DATA_LENGTH + LAP_OFFSET_MINUTE + OFFSET_FIRST_LAP]);
		}

		/**
		 * Returns the lap (split) number.
		 * @return the lap number from 0 to 255,
		 * if the lap number is 255 then it represent as no data
		 */
		private int getLapNumber() {
			// Masking turns the signed byte into 0..255. The value 255 (LAP_NUMBER_NO_DATA) marks
			// an empty lap slot.
			return (int) mData[mIndex * ONE_LAP_DATA_LENGTH + LAP_OFFSET_NUMBER + OFFSET_FIRST_LAP] & LAP_NUMBER_BIT_MASK;
		}

		/**
		 * Returns the second.
		 *
		 * @return the second from 00 to 59. No data -> 255
		 */
		private int getLapSecond() {
			return BleUtil.toIntFromBCD(mData[mIndex * ONE_LAP_DATA_LENGTH + LAP_OFFSET_SECOND + OFFSET_FIRST_LAP]);
		}

		/**
		 * Returns the Lap.getSplitTime()% 10000 / 100.
		 *
		 * @return the 100th of a second from 00 to 99.
		 */
		private int getLapT1kcrh() {
			return BleUtil.toIntFromBCD(mData[mIndex * ONE_LAP_DATA_LENGTH + LAP_OFFSET_T1KCRH + OFFSET_FIRST_LAP]);
		}

		/**
		 * Returns the Lap.getSplitTime()%100.
		 *
		 * @return the 1000th of a second from 00 to 99.
		 */
		private int getLapT1kcrl() {
			return BleUtil.toIntFromBCD(mData[mIndex * ONE_LAP_DATA_LENGTH + LAP_OFFSET_T1KCRL + OFFSET_FIRST_LAP]);
		}

		/**
		 * Set the hour of Lap
		 * @param aHour Target hour
		 */
		private void setLapHour(final int aHour) {
			final int hourLower = aHour % 100;
			final int hourUpper = aHour / 100;
			// This is the inverse of getLapHour; 27 is stored as lower 0x27, upper 0x00. Each part
			// must stay within 0..99 to fit a two-digit BCD byte.
			mData[mIndex * ONE_LAP_DATA_LENGTH + LAP_OFFSET_HOUR_LOWER + OFFSET_FIRST_LAP] = BleUtil.toBCDFromInt(hourLower);
			mData[mIndex * ONE_LAP_DATA_LENGTH + LAP_OFFSET_HOUR_UPPER + OFFSET_FIRST_LAP] = BleUtil.toBCDFromInt(hourUpper);
		}
		
		@Override
		public boolean equals(final Object o) {
			// Equality and hashCode both use only the index, not the owning LaptimeInfo, so the
			// two stay consistent.
			if (o instanceof Lap) {
				return mIndex == ((Lap) o).mIndex;
			}
			return false;
		}

		/**
		 * Return the lap time in millis.
		 *
		 * @return the lap time in millis.
		 */
		public long getLapTime() {
			// The first lap has no predecessor, so its lap time is its split time.
			if (mIndex == 0) {
				return this.getSplitTime();
			}
			// Lap time is the gap between consecutive split times. It is zero or negative when a
			// split does not grow, and getLengthPerHour then reports -1.
			return this.getSplitTime() - LaptimeInfo.this.getLap(mIndex - 1).getSplitTime();
		}

		/**
		 * Get speed (km/h)
		 * 1.1km/10
		 * 
		 * @return Speed (km/h)  <br> -1: no data. <br> Value is positive integer. The number is rounded down under the decimal point.
		 */
		public int getLengthPerHour() {
			final long speed = getLapTime();
			if (speed <= 0) {
				return -1;
			}

			// Distance divided by lap time in hours, using float division and flooring the result.
			// For example, length 5000 over a 1,800,000 ms lap (0.5 h) gives 10000. While mLength
			// is still -1, the result is negative.
			int value = (int) Math.floor((float) LaptimeInfo.this.getLength() / ((float) speed / 1000f / 60f / 60f));

			// Results above 999999 are clamped to it.
			if (value <= LENGTH_PER_HOUR_MAX_VALUE) {
			  return value;
			} else {
			  return LENGTH_PER_HOUR_MAX_VALUE;
			}
		}

		/**
		* Get Lap number from Index
		*/
		public int getNumberFromIndex() {
			// The display number is 1-based and independent of the lap number byte stored in the
			// data.
			return mIndex + 1;
		}

		/**
		 * Return the sum of the lap time in millis.
		 *
		 * @return the lap time in millis.
		 */
		public long getSplitTime() {
			// The hour term is computed in long because hour * 3,600,000 overflows int once the
			// hour exceeds 596. For example, 00:01:05 with both sub-second bytes 0 gives 65000.
			return ((long) getLapT1kcrl() + getLapT1kcrh() * 100 + getLapSecond() * 1000 + getLapMinute() * 1000 * 60 + getLapHour() * 1000L * 60 * 60);
		}

		@Override
		public int hashCode() {
			return mIndex;
		}
	}

	/**
	 * A Parcelable.Creator that instantiates LaptimeInfo objects.
	 */
	public static final Parcelable.Creator<LaptimeInfo> CREATOR = new Parcelable.Creator<LaptimeInfo>() {

		public LaptimeInfo createFromParcel(final Parcel aSource) {
			return new LaptimeInfo(aSource);
		}

		public LaptimeInfo[] newArray(final int aSize) {
			return new LaptimeInfo[aSize];
		}

	};

	/** Default distance unit */
	private static final String DEFAULT_UNIT = "km";

	/** Mask for reading the lap number */
	private static final int LAP_NUMBER_BIT_MASK = 0xff;

	/** NO data: 0xFF */
	private static final int LAP_NUMBER_NO_DATA = 0xFF;

	/** Offset of the hour、lower bits in the time data (0x00H to 0x17) */
	private static final int LAP_OFFSET_HOUR_LOWER = 1;

	/** Offset of the hour、upper bits in the time data (0x00H to 0x17) */
	private static final int LAP_OFFSET_HOUR_UPPER = 2;

	/** Offset of the minute (00～59) in the time data */
	private static final int LAP_OFFSET_MINUTE = 3;

	/** Offset of the laptime number in the time data (0x00H to 0xFF) */
	private static final int LAP_OFFSET_NUMBER = 0;

	/** Offset of the second (00～59) in the time data */
	private static final int LAP_OFFSET_SECOND = 4;

	/** Offset of the 100th of a second (0x00H to 0x98) in the time data */
	private static final int LAP_OFFSET_T1KCRH = 5;

	/** Offset of the 1,000th of a second (0x00H to 0x99) in the time data */
	private static final int LAP_OFFSET_T1KCRL = 6;

	/** Maximum value of speed per hour */
	private static final int LENGTH_PER_HOUR_MAX_VALUE = 999999;
	
	/** Line feed character */
	private static final String LF = "\n";

	/** Offset of the day in the time data */
	private static final int OFFSET_DAY = 2;
	/** Offset of first the lap data */
	private static final int OFFSET_FIRST_LAP = 6;

	/** Offset of the hour in the time data */
	private static final int OFFSET_HOUR = 3;

	/** Offset of the minute in the time data */
	private static final int OFFSET_MINUTE = 4;

	/** Offset of the month in the time data */
	private static final int OFFSET_MONTH = 1;

	/** Offset of the second in the time data */
	private static final int OFFSET_SECOND = 5;

	/** Offset of the year in the time data */
	private static final int OFFSET_YEAR = 0;

	/** the length of one lap data (byte) */
	private static final int ONE_LAP_DATA_LENGTH = 7;

	/** Year base */
	private static final int START_YEAR = 2000;

	/** Format of the time to display the character string */
	private static final String TIME_FORMAT = "%1$02d:%2$02d:%3$02d.%4$03d";

	/** tag for HTML display */
	private static final String TIME_ZERO_HTML_PREFIX = "<font color=#333333>";

	/** tag for HTML display */
	private static final String TIME_ZERO_HTML_SUFFIX = "</font>";

	/** data when hour/minute/second is 0 */
	private static final String TIME_ZERO = String.format(Locale.US, TIME_FORMAT, Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
	private String mTitle = null;

	private byte[] mData;
	private int mLength = -1;
	private String mLengthUnit = null;
	private long mPhotoId = -1;

	private final DeviceType mDeviceType;

	/**
	 * Allows {@code LaptimeInfo} instances to be reconstituted from a {@link Parcel}.
	 *
	 * @param aSource the Parcel to use.
	 */
	private LaptimeInfo(final Parcel aSource) {
		// Read order must match writeToParcel exactly: device type, title, array length, bytes,
		// length, unit, photo id.
		mDeviceType = getDeviceType(aSource);
		mTitle = aSource.readString();

		final int size = aSource.readInt();
		// The array is sized from the length written just before the bytes, so readByteArray gets
		// an array of the matching size.
		mData = new byte[size];
		aSource.readByteArray(mData);
		mLength = aSource.readInt();
		mLengthUnit = aSource.readString();
		mPhotoId = aSource.readLong();
	}

	/**
	 * Create a new laptime information.
	 *
	 * @param aDeviceType target device type
	 * @param aData laptime of this instance.
	 * @param aCorrectData Correct laptime data to fix.
	 */
	public LaptimeInfo(final DeviceType aDeviceType, final byte[] aData, final boolean aCorrectData) {
		mDeviceType = aDeviceType;
		// Zero-pads to at least the 6-byte header so the date getters never index past the end.
		// Such a padded header makes isInvalid() return true.
		mData = Arrays.copyOf(aData, Math.max(aData.length, OFFSET_FIRST_LAP));

		// With aCorrectData set, the input is taken to hold 6-byte laps without the upper hour
		// byte. The correction widens them to 7 bytes, drops empty laps and unwraps day rollovers.
		if (aCorrectData) {
			Log.d(Log.Tag.OTHER, "LaptimeInfo before=" + Arrays.toString(mData));
			updateDataFromOrigin();
			Log.d(Log.Tag.OTHER, "LaptimeInfo after =" + Arrays.toString(mData));
		}
	}

	/**
	 * Return the device type.
	 *
	 * @return The device type of this object.
	 */
	public DeviceType getDeviceType() {
		return mDeviceType;
	}

	/**
	 * Gets the underlying byte array for this instance.
	 * @param aLaptimeInfo LaptimeInfo to be resolved
	 * @return the byte array
	 */
	public static byte[] getRawData(LaptimeInfo aLaptimeInfo) {
		// Returns the internal array itself, unlike getData, so changes to it alter this instance.
		return aLaptimeInfo.mData;
	}

	/**
	 * Returns whether the current locale supports float : "." or ","
	 *
	 * @return true if the current locale supports float, false otherwise
	 */
	private static boolean checkCurrentLocaleEnableFloat() {
		// Formatted with the default locale. Any other decimal separator makes toDisplayDistance
		// fall back to Locale.US.
		final String format = String.format("%.1f", Float.valueOf(1.0f));
		return format.equals("1.0") || format.equals("1,0");
	}

	private DeviceType getDeviceType(Parcel aSource) {
		// The typed readSerializable overload exists only from API 33; older versions use the
		// deprecated untyped one.
		if (android.os.Build.VERSION.SDK_INT >= 33)
			return getDeviceTypeSince33(aSource);
		else
			return getDeviceTypeBefore32(aSource);
	}

	@SuppressWarnings("deprecation")
	private DeviceType getDeviceTypeBefore32(Parcel aSource) {
		return (DeviceType) aSource.readSerializable();
	}

	@SuppressLint("NewApi")
	private DeviceType getDeviceTypeSince33(Parcel aSource) {
		return (DeviceType) aSource.readSerializable(DeviceType.class.getClassLoader(), DeviceType.class);
	}

	private void updateDataFromOrigin() {
		/*
		 * Check whether it is correct and edit the target data if it is different from the problematic data pattern.
		 * Case_1: The lap number is 255 (there was no lap data).
		 */
		// Insert the upper hour byte into each lap
		for (int i = OFFSET_FIRST_LAP + LAP_OFFSET_HOUR_UPPER; i < mData.length; i += ONE_LAP_DATA_LENGTH) {
			// Each pass inserts one zero byte at a lap's upper hour position, growing the array by
			// one, and the next position is 7 bytes on. For example, 2 laps of 6 bytes (18 bytes)
			// get inserts at 8 and 15, ending at 20 = 6 + 2 * 7. Until the rollover pass below,
			// each hour equals its lower byte.
			final byte[] tmpData = new byte[mData.length + 1];
			System.arraycopy(mData, 0, tmpData, 0, i);
			System.arraycopy(mData, i, tmpData, i + 1, mData.length - i);
			mData = tmpData;
		}

		/*
		 * [WearMeSatellite]
		 * 23:00:00:00 ->(*24h)-> 23:00:00:00
		 * 24:00:00:00 ->(*24h)-> 00:00:00:00
		 * 24:00:00:01 ->(*24h)-> 00:00:00:01
		 */
		final LinkedList<Integer> positionList = new LinkedList<Integer>();

		// Store the array number for deletion
		for (int i = 0; i < getLapSize(); i++) {
			final Lap lap = getLap(i);
			if (Lap.lapNumberOf(lap) == LAP_NUMBER_NO_DATA) {
				positionList.add(i);
			}
		}

		// Lap and LapTime need tobe deleted later
		final Iterator<Integer> reverseIterator = positionList.descendingIterator();
		while (reverseIterator.hasNext()) {
			// Deleting from the highest index down keeps the remaining indices valid, since
			// deleteLap shifts later laps forward.
			deleteLap(reverseIterator.next());
		}

		final long HOUR = TimeUnit.HOURS.toMillis(24);
		long totalHourValue = 0;
		long preSplitTime = 0;

		// Calculate by adding 24 hours to the previous splittime if splittime of the lap is smaller than the previous splittime.
		for (int i = 0; i < getLapSize(); i++) {
			final Lap lap = getLap(i);
			long laptime = lap.getSplitTime() + totalHourValue;

			// A split not larger than the previous one, equal included, is taken as past midnight.
			// For example, 23:59:00.000 followed by 00:01:00.000 becomes 24:01:00.000.
			// totalHourValue carries the added 24 h to every later lap.
			if (laptime <= preSplitTime) {
				laptime += HOUR;

				totalHourValue += HOUR;
			}
			preSplitTime = laptime;

			// Only laps from the first rollover on are rewritten, with the full hour count such as
			// 24 or 48.
			if (totalHourValue > 0) {
				Lap.setHourOf(lap, (int)TimeUnit.MILLISECONDS.toHours(laptime));
			}
		}
	}

	@Override
	public int compareTo(final Object aToCompare) {
		if (aToCompare instanceof LaptimeInfo) {
			final LaptimeInfo lInfo = (LaptimeInfo) aToCompare;
			// Subtracts this from the other, so later timestamps sort first. Any object that is
			// not a LaptimeInfo compares as -1.
			int value = lInfo.getYear() - getYear();
			if (value != 0) {
				return value;
			}

			value = lInfo.getMonth() - getMonth();
			if (value != 0) {
				return value;
			}

			value = lInfo.getDay() - getDay();
			if (value != 0) {
				return value;
			}

			value = lInfo.getHour() - getHour();
			if (value != 0) {
				return value;
			}

			value = lInfo.getMinute() - getMinute();
			if (value != 0) {
				return value;
			}

			value = lInfo.getSecond() - getSecond();
			return value;
		} else {
			return -1;
		}
	}

	/**
	 * Delete a lap
	 *
	 * @param aIndex target lap index
	 * @throws IndexOutOfBoundsException If the index aIndex is out of range (aIndex < 0 || aIndex >= size())
	 */
	public void deleteLap(final int aIndex) {
		if (aIndex < 0
				|| getLapSize() <= aIndex) {
			throw new IndexOutOfBoundsException("aIndex=" + aIndex + ", max=" + getLapSize());
		}

		byte[] laptimeTmp = new byte[mData.length - ONE_LAP_DATA_LENGTH];
		// Keeps the header and the laps before aIndex, then skips the 7 bytes of aIndex. With 3
		// laps (27 bytes) and aIndex 1, it copies 13 bytes, then 7 bytes from offset 20, for 20
		// bytes.
		final int length1 = OFFSET_FIRST_LAP + aIndex * ONE_LAP_DATA_LENGTH;
		final int offset2 = OFFSET_FIRST_LAP + (aIndex + 1) * ONE_LAP_DATA_LENGTH;
		final int length2 = mData.length - offset2;

		System.arraycopy(mData, 0, laptimeTmp, 0, length1);
		System.arraycopy(mData, offset2, laptimeTmp, length1, length2);

		mData = laptimeTmp;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Returns a copy of the laptime data.
	 *
	 * @return a laptime data
	 */
	public byte[] getData() {
		// Callers can modify the returned array without affecting this instance.
		return Arrays.copyOf(mData, mData.length);
	}

	/**
	 * Returns the day.
	 *
	 * @return the day from 01 to 31. No data -> 255
	 */
	public int getDay() {
		return BleUtil.toIntFromBCD(mData[OFFSET_DAY]);
	}

	/**
	 * Returns the hour.
	 *
	 * @return the hour from 00 to 23. No data -> 255
	 */
	public int getHour() {
		return BleUtil.toIntFromBCD(mData[OFFSET_HOUR]);
	}

	/**
	 * Returns the Lap information
	 *
	 * @param aIndex lap number from 0 to 99
	 * @return LapInfo
	 * @throws IndexOutOfBoundsException If the index aIndex is out of range (aIndex < 0 || aIndex >= size())
	 */
	public Lap getLap(final int aIndex) {
		if (aIndex < 0
				|| getLapSize() <= aIndex) {
			throw new IndexOutOfBoundsException("aIndex=" + aIndex + ", max=" + getLapSize());
		}

		return new Lap(aIndex);
	}

	/**
	 * Returns the number of laps.
	 * @return number of laps
	 */
	public int getLapSize() {
		// Integer division ignores trailing bytes that do not form a full 7-byte lap; a
		// header-only array gives 0.
		return (mData.length - OFFSET_FIRST_LAP) / ONE_LAP_DATA_LENGTH;
	}

	/**
	 * Returns the total lap distance
	 * @return Total lap distance (1m / 10)
	 */
	public int getLength() {
		return mLength;
	}

	/**
	 * Returns the total lap distance unit
	 * @return Total lap distance unit
	 */
	public String getLengthUnit() {
		return mLengthUnit;
	}

	/**
	 * Returns the minute.
	 *
	 * @return the minute from 00 to 59. No data -> 255
	 */
	public int getMinute() {
		return BleUtil.toIntFromBCD(mData[OFFSET_MINUTE]);
	}

	/**
	 * Returns the month.
	 *
	 * @return the month from 01 to 12. No data -> 255
	 */
	public int getMonth() {
		return BleUtil.toIntFromBCD(mData[OFFSET_MONTH]);
	}

	/**
	 * Returns the associated photo ID.
	 * @return the associated photo id
	 */
	public long getPhotoId() {
		return mPhotoId;
	}

	/**
	 * Returns the second.
	 *
	 * @return the second from 00 to 59. No data -> 255
	 */
	public int getSecond() {
		return BleUtil.toIntFromBCD(mData[OFFSET_SECOND]);
	}

	/**
	 * String data containing total laptime data
	 * <pre>
	 * The format is as follows:
	 * Title, aTitle
	 * Date, aDate, aTime
	 * Total time, XX:XX:XX.XXX
	 * Distance, XX.XXX(km)
	 * Lap No., Lap time, Split time, Average speed(km/h)
	 *  1, XX:XX:XX.XXX, XX:XX:XX.XXX, XX.XXX
	 * </pre>
	 *
	 * @return attachment string data
	 */
	public String getSharedText() {
		String distance_unit = getLengthUnit();
		if (null == distance_unit) {
			distance_unit = DEFAULT_UNIT;
		}

		StringBuilder sb = new StringBuilder();
		sb.append("Title,");
		sb.append(getTitle());
		sb.append(LF);

		sb.append("Date,");
		// Date fields use Locale.US so the digits stay ASCII.
		sb.append(String.format(Locale.US, "%1$d/%2$02d/%3$02d,", Integer.valueOf(getYear()), Integer.valueOf(getMonth()), Integer.valueOf(getDay())));
		sb.append(String.format(Locale.US, "%1$02d:%2$02d:%3$02d", Integer.valueOf(getHour()), Integer.valueOf(getMinute()), Integer.valueOf(getSecond())));
		sb.append(LF);

		sb.append("Total time,");
		sb.append(getTimeString(getTotalTime()).toString());
		sb.append(LF);

		sb.append("Distance,");
		sb.append(CasioLibUtil.toFloatString(LaptimeInfo.toDisplayDistance(getLength())));
		sb.append(distance_unit);
		sb.append(LF);

		final int lapSize = getLapSize();

		if (lapSize > 0) {
			sb.append("Lap No.,Lap time,Split time,Average speed(");
			sb.append(distance_unit + "/h)");
			sb.append(LF);

			for (int i = 0; i < lapSize; i++) {
				final Lap lap = getLap(i);
				sb.append(lap.getNumberFromIndex());

				sb.append(",");
				sb.append(getTimeString(lap.getLapTime()).toString());

				sb.append(",");
				sb.append(getTimeString(lap.getSplitTime()).toString());

				sb.append(",");
				final int lengthPerHour = lap.getLengthPerHour();
				// A negative speed (no positive lap time, or no length set) is shown as "---".
				if (lengthPerHour < 0) {
					sb.append("---");
				} else {
					sb.append(CasioLibUtil.toFloatString(LaptimeInfo.toDisplayDistance(lengthPerHour)));
				}

				sb.append(LF);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the time string
	 *
	 * @return time string
	 */
	public String getTime() {
		return String.format(Locale.US, "%1$d/%2$02d/%3$02d %4$02d:%5$02d:%6$02d", Integer.valueOf(getYear()), Integer.valueOf(getMonth()), Integer.valueOf(getDay()), Integer.valueOf(getHour()), Integer.valueOf(getMinute()), Integer
			.valueOf(getSecond()));
	}

	/**
	 * Returns the title
	 *
	 * @return the title String
	 */
	public String getTitle() {
		if (mTitle == null) {
			// Without a title, the header timestamp is used.
			return String.format(Locale.US, "%1$d-%2$02d-%3$02d %4$02d:%5$02d:%6$02d", Integer.valueOf(getYear()), Integer.valueOf(getMonth()), Integer.valueOf(getDay()), Integer.valueOf(getHour()), Integer.valueOf(getMinute()),
				Integer.valueOf(getSecond()));
		} else {
			return mTitle;
		}
	}

	/**
	 * Returns the total time, which is the split time of the last lap.
	 *
	 * @return total time in millis, 0 if there is no lap
	 */
	public long getTotalTime() {
		final int lapSize = getLapSize();
		if (lapSize > 0) {
			return getLap(lapSize - 1).getSplitTime();
		}
		return 0;
	}

	/**
	 * Returns the year.
	 *
	 * @return the year from 2000 to 2099. No data -> 2000
	 */
	public int getYear() {
		// The year byte is BCD counted from 2000, so valid bytes cover 2000..2099.
		return START_YEAR + BleUtil.toIntFromBCD(mData[OFFSET_YEAR]);
	}

	/**
	 * Returns whether the data is invalid.
	 *
	 * @return true if the data is invalid, false otherwise
	 */
	public boolean isInvalid() {
		// Matches an all-zero header, such as the padding the constructor adds to short input.
		return getYear() == START_YEAR && getMonth() == 0 && getDay() == 0 && getHour() == 0 && getMinute() == 0 && getSecond() == 0;
	}

	/**
	 * Set the total lap distance
	 * @param aLength Total lap distance (1m / 10)
	 */
	public void setLength(final int aLength) {
		this.mLength = aLength;
	}

	/**
	 * Set the total lap distance unit
	 * @param aLengthUnit Total lap distance unit
	 */
	public void setLengthUnit(final String aLengthUnit) {
		this.mLengthUnit = aLengthUnit;
	}

	/**
	 * Set the associated photo ID.
	 * @param aPhotoID the associated photo id
	 */
	public void setPhotoId(final long aPhotoID) {
		this.mPhotoId = aPhotoID;
	}

	/**
	 * Set the title
	 *
	 * @param aTitle the title String
	 */
	public void setTitle(final String aTitle) {
		this.mTitle = aTitle;
	}

	/**
	 * Returns the distance divided by 1000 as a string with three decimal places
	 * @param aDistance LapInfo#getLength()
	 * @return the formatted distance
	 */
	public static String toDisplayDistance(int aDistance) {
		if (checkCurrentLocaleEnableFloat()) {
			// 12345 gives "12.345", or "12,345" where the locale uses a comma separator.
			return String.format("%.3f", (aDistance / 1000f));
		} else {
			return String.format(Locale.US, "%.3f", (aDistance / 1000f));
		}
	}

	/**
	 * Format the character string and the display the laptime.
	 *
	 * @param aTotalTime laptime
	 * @return formatted laptime
	 */
	public static Spanned getTimeString(final long aTotalTime) {
		// Hours are not wrapped at 24: 3,723,004 ms formats as 01:02:03.004, and 90,000,000 ms as
		// 25:00:00.000.
		final int hour = (int) TimeUnit.MILLISECONDS.toHours(aTotalTime);
		final int minute = (int) TimeUnit.MILLISECONDS.toMinutes(aTotalTime) % 60;
		final int second = (int) TimeUnit.MILLISECONDS.toSeconds(aTotalTime) % 60;
		final int milli = (int) (aTotalTime % 1000);

		String time = String.format(Locale.US, TIME_FORMAT, Integer.valueOf(hour), Integer.valueOf(minute), Integer.valueOf(second), Integer.valueOf(milli));

		// The value where hour (minute) is less than ten
		if (hour < 10) {
			// begin counts the leading characters shown in grey: "00:0" (4) for hour 0 and minute
			// below 10, "00:" (3) for hour 0, and "0" (1) for hours 1..9. These prefixes are
			// identical in time and TIME_ZERO, so only the markup changes.
			int begin;

			// When hour is 0 and less than ten
			if (hour == 0) {
				// When hour is 0 && minute is less than ten
				if (minute < 10) {
					begin = 4;
				} else {
					begin = 3;
				}
			}
			// When hour is larger or equal to 1 and less than 10.
			else {
				begin = 1;
			}

			final StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(TIME_ZERO_HTML_PREFIX);
			stringBuilder.append(TIME_ZERO.substring(0, begin));
			stringBuilder.append(TIME_ZERO_HTML_SUFFIX);
			stringBuilder.append(time.substring(begin, time.length()));
			time = stringBuilder.toString();
		}

		// The flags overload of Html.fromHtml exists from API 24; flag 0 selects legacy mode.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return Html.fromHtml(time, 0);
		}
		else {
			return Html.fromHtml(time);
		}
	}

	@Override
	public void writeToParcel(final Parcel aDest, final int aFlags) {
		// Write order must match the Parcel constructor, which sizes its array from the explicit
		// length written before the bytes.
		aDest.writeSerializable(mDeviceType);
		aDest.writeString(mTitle);
		aDest.writeInt(mData.length);
		aDest.writeByteArray(mData);
		aDest.writeInt(mLength);
		aDest.writeString(mLengthUnit);
		aDest.writeLong(mPhotoId);
	}
}
