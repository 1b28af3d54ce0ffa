/*
 * Stores the list of NoiseData records as one JSON array in the app-private file
 * measurements.json. read goes through readJsonStream, then readNoiseDataArray, then readLocation
 * once per object. write mirrors this through writeJsonStream, writeNoiseDataArray and
 * writeLocation into a temp file, then renames it over the data file. The key names the reader
 * matches are the same strings the writer emits, so the two sides must change together.
 */
package com.pribezo.app;

import android.content.Context;
import android.location.Location;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;
import android.util.Log;

import com.amap.api.location.AMapLocation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;

/**
 * NoiseDataJson.java
 *
 * Utility class for reading from and writing to measurement data file in JSON format.
 */

public final class NoiseDataJson {

	/**
	 * Both sides address the same file through this name: read opens it with openFileInput, and
	 * write renames onto getFileStreamPath of it.
	 */
	static final String DATA_FILE_NAME = "measurements.json";
	/**
	 * writeLocation spells these keys as literals, so renaming a constant here without matching it
	 * there stops older files from loading that field.
	 */
	private final static String LENGTH = "length";
	private final static String DATE = "date";
	private final static String ID = "id";
	private final static String LOCATION = "location";
	private final static String AVERAGE = "average";
	private final static String MAX = "max";
	private final static String MIN = "min";
	private static final String VIDEO_FILE_NAME = "videofile";
	private static final String AUDIO_FILE_NAME = "audiofile";
	private static final String MEASUREMENTS_FILE_NAME = "measurementsfile";
	private static final String LATITUDE = "latitude";
	private static final String LONGITUDE = "longitude";
	private static final String LOCATION_PROVIDER = "location_provider";

	private NoiseDataJson() {
		// Prevent instantiation
	}

	/**
	 * Reads list of NoiseData objects from cached JSON file.
	 *
	 * @return      List of noise measurements.
	 */

	public static ArrayList<NoiseData> read (final Context context) {

		// A missing file is the normal first-run case and gives an empty list. Any other
		// IOException, including malformed JSON reported by JsonReader, is logged and also gives
		// an empty list, so callers see no difference between a broken file and none.
		try {

			final FileInputStream in = context.openFileInput(NoiseDataJson.DATA_FILE_NAME);
			final ArrayList<NoiseData> list = readJsonStream(in);
			in.close();
			return list;

		} catch (FileNotFoundException e) {
			return new ArrayList<>();	// New data collection
		} catch (IOException e) {
			Log.e("PribeZo", e.getMessage());
			return new ArrayList<>();
		}
	}

	private static ArrayList<NoiseData> readJsonStream(final InputStream in) throws IOException {
		// Closing the reader in finally also closes the InputStreamReader and the file stream
		// beneath it.
		final JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
		try {
			return readNoiseDataArray(reader);
		} finally {
			reader.close();
		}
	}

	/**
	 * The top level must be a JSON array; each element becomes one NoiseData, in file order.
	 */
	private static ArrayList<NoiseData> readNoiseDataArray(JsonReader reader) throws IOException {

		final ArrayList<NoiseData> messages = new ArrayList<>();
		reader.beginArray();
		while (reader.hasNext()) {
			messages.add(readLocation(reader));
		}
		reader.endArray();
		return messages;
	}

	private static NoiseData readLocation(JsonReader reader) throws IOException {

		// These defaults remain for keys an object lacks: id -1, the epoch as date, zero numbers,
		// null strings, and zero coordinates, which leave the location null below.
		long timestamp = 0L;
		String title = null;
		float average = 0;
		float max = 0;
		float min = 0;
		long id = -1;
		long length = 0;
		String videoFilename = null;
		String audioFilename = null;
		String measurementsFilename = null;
		double latitude = 0;
		double longitude = 0;
		String locationProvider = null;

		reader.beginObject();
		while (reader.hasNext()) {

			// Numeric fields other than id are read with nextString, which JsonReader also accepts
			// for number tokens, and are then parsed. For example, an average written as 52.3
			// comes back as "52.3", and Float.valueOf gives 52.3f. The optional fields check peek
			// for an explicit JSON null, and such a value falls through to skipValue, as unknown
			// keys do.
			String name = reader.nextName();
			if (name.equals(NoiseDataJson.ID)) {
				id = reader.nextLong();
			} else if (name.equals(NoiseDataJson.LOCATION)) {
				title = reader.nextString();
			} else if (name.equals(NoiseDataJson.DATE)) {
				timestamp = Long.valueOf(reader.nextString());
			} else if (name.equals(NoiseDataJson.AVERAGE)) {
				average = Float.valueOf(reader.nextString());
			} else if (name.equals(NoiseDataJson.MAX)) {
				max = Float.valueOf(reader.nextString());
			} else if (name.equals(NoiseDataJson.MIN)) {
				min = Float.valueOf(reader.nextString());
			} else if (name.equals(NoiseDataJson.LENGTH)) {
				length = Long.valueOf(reader.nextString());
			} else if (name.equals(NoiseDataJson.VIDEO_FILE_NAME) && reader.peek() != JsonToken.NULL) {
				videoFilename = reader.nextString();
			} else if (name.equals(NoiseDataJson.AUDIO_FILE_NAME) && reader.peek() != JsonToken.NULL) {
				audioFilename = reader.nextString();
			} else if (name.equals(NoiseDataJson.MEASUREMENTS_FILE_NAME) && reader.peek() != JsonToken.NULL) {
				measurementsFilename = reader.nextString();
			} else if (name.equals(NoiseDataJson.LATITUDE) && reader.peek() != JsonToken.NULL) {
				latitude = Double.valueOf(reader.nextString());
			} else if (name.equals(NoiseDataJson.LONGITUDE) && reader.peek() != JsonToken.NULL) {
				longitude = Double.valueOf(reader.nextString());
			} else if (name.equals(NoiseDataJson.LOCATION_PROVIDER) && reader.peek() != JsonToken.NULL) {
				locationProvider = reader.nextString();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();

		AMapLocation location = null;

		// A location is rebuilt only when both coordinates are non-zero. The stored provider name
		// is reused, or an empty provider string if none was saved.
		if (latitude != 0 && longitude != 0) {
			if (locationProvider != null) {
				location = new AMapLocation(locationProvider);
			} else {
				location = new AMapLocation("");
			}
			location.setLatitude(latitude);
			location.setLongitude(longitude);
		}

		// The stored epoch-millisecond timestamp is turned back into a Date.
		return new NoiseData(id, title, new Date(timestamp), average, max, min, length, videoFilename, audioFilename, measurementsFilename, location);
	}

	/**
	 * Writes list of NoiseData objects to cached JSON format file.
	 *
	 * @param list     List of noise measurements.
	 * @return         false if the list could not be written; the file then keeps its old list.
	 */

	public static boolean write(final Context context, final ArrayList<NoiseData> list) {
		// The list is written to a temp file beside the data file, which then replaces the whole
		// data file with this list.
		final File temp = new File(context.getFilesDir(), NoiseDataJson.DATA_FILE_NAME + ".tmp");
		// Catching Exception rather than IOException also turns runtime failures from NoiseData
		// getters into false before any rename happens.
		try (FileOutputStream out = new FileOutputStream(temp)) {
			writeJsonStream(out, list);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// The result is renameTo's own result, so a failed rename also returns false and leaves
		// the temp file in place.
		return temp.renameTo(context.getFileStreamPath(NoiseDataJson.DATA_FILE_NAME));
	}

	private static void writeJsonStream(final OutputStream out, final ArrayList<NoiseData> list) throws IOException {
		final JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
		// The indentation only makes the file easier to read; reading does not depend on it.
		writer.setIndent("  ");
		writeNoiseDataArray(writer, list);
		// Closing the writer flushes text buffered in the OutputStreamWriter to the file before
		// the caller's rename.
		writer.close();
	}

	private static void writeNoiseDataArray(JsonWriter writer, final ArrayList<NoiseData> messages) throws IOException {

		writer.beginArray();
		for (NoiseData location : messages) {
			writeLocation(writer, location);
		}
		writer.endArray();
	}

	private static void writeLocation(JsonWriter writer, final NoiseData location) throws IOException {

		writer.beginObject();
		// id is written as a JSON number to pair with nextLong. The other numbers are also written
		// as numbers and are read back through nextString.
		writer.name("id").value(location.getID());
		writer.name("location").value(location.getTitle());
		writer.name("date").value(location.getDate().getTime());
		writer.name("average").value(location.getAverage());
		writer.name("max").value(location.getMax());
		writer.name("min").value(location.getMin());
		writer.name("length").value(location.getLength());

		// Absent file names are left out rather than written as null; readLocation leaves them
		// null when the key is missing.
		final String videoFilename = location.getVideoFilename();
		if (videoFilename != null) {
			writer.name("videofile").value(videoFilename);
		}

		final String audioFilename = location.getAudioFilename();
		if (audioFilename != null) {
			writer.name("audiofile").value(audioFilename);
		}

		final String measurementsFilename = location.getMeasurementsFilename();
		if (measurementsFilename != null) {
			writer.name("measurementsfile").value(measurementsFilename);
		}

		// Coordinates and provider are written only for a present location. A null provider is
		// written by JsonWriter as JSON null, which the reader skips.
		final Location l = location.getLocation();
		if (l != null) {
			writer.name("latitude").value(l.getLatitude());
			writer.name("longitude").value(l.getLongitude());
			writer.name("location_provider").value(l.getProvider());
		}

		writer.endObject();
	}
}
