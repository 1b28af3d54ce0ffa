/*
 * Stores the whole list of measurements as one JSON array in the app-private file named by
 * DATA_FILE_NAME, using Android's streaming JsonReader and JsonWriter. Loading goes through
 * readJsonStream, readMeasurementDataArray and readMeasurement, which turns each JSON object back
 * into a MeasurementData, and both read and isEmpty treat a missing or unreadable file as empty.
 * write serialises the list into a temporary file in the cache directory, checks free space, then
 * copies it over the data file. writeMeasurement and readMeasurement must agree on the key
 * constants and encodings: enums as ordinals, dates as epoch milliseconds.
 */
package com.pribezo.splcam;

import android.content.Context;
import android.location.Location;
import android.os.StatFs;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;
import android.util.Log;

import com.pribezo.splcam.Camera2Fragment.Orientation;
import com.pribezo.splcam.NoiseAnalyzer.WeightingMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;

final class MeasurementDataJson {

    static final String DATA_FILE_NAME = "measurements.json";

    /**
     * Keys of each JSON object; renaming one makes files written before the change lose that field
     * on read, because readMeasurement skips unknown keys.
     */
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String DATE = "date";
    private static final String WEIGHTING = "weighting";
    private static final String AVERAGE = "average";
    private static final String MAX = "max";
    private static final String MIN = "min";
    private static final String LENGTH = "length";
    private static final String ORIENTATION = "orientation";
    private static final String VIDEO_FILE_NAME = "video_file";
    private static final String MEASUREMENTS_FILE_NAME = "measurements_file";
    private static final String THUMBNAIL_FILE_NAME = "thumbnail_file";
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String LOCATION_PROVIDER = "location_provider";
    private static final String MEDIA_STORE = "media_store";

    private MeasurementDataJson() { }

    /**
     * Returns an empty list both when the data file does not exist yet and when reading fails with
     * an IOException; only the second case is logged.
     */
    static ArrayList<MeasurementData> read(Context context) {

        try {
            InputStream inputStream = context.openFileInput(DATA_FILE_NAME);
            ArrayList<MeasurementData> measurementList = readJsonStream(inputStream);
            inputStream.close();
            return measurementList;
        } catch (FileNotFoundException e) {
            return new ArrayList<>();
        } catch (IOException ex) {
            Log.e("SPLCam", ex.getMessage());
        }
        return new ArrayList<>();
    }

    /**
     * Reads just the opening bracket and checks for a first element instead of parsing every
     * record, and a missing file or one that does not start with an array counts as empty.
     */
    static boolean isEmpty(Context context) {

        boolean empty = true;
        try (InputStream inputStream = context.openFileInput(DATA_FILE_NAME)) {
            JsonReader reader = new JsonReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            reader.beginArray();
            boolean hasEntries = false;
            if (reader.hasNext()) {
                reader.close();
                hasEntries = true;
            }
            empty = !hasEntries;
        } catch (IOException ex) {
            // leave as empty
        }
        return empty;
    }

    private static ArrayList<MeasurementData> readJsonStream(InputStream inputStream) throws IOException {

        // try-with-resources closes the JsonReader, which also closes the wrapped reader and
        // stream.
        try (JsonReader reader = new JsonReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            return readMeasurementDataArray(reader);
        }
    }

    private static ArrayList<MeasurementData> readMeasurementDataArray(JsonReader reader) throws IOException {

        // An empty JSON array yields an empty list.
        ArrayList<MeasurementData> measurementList = new ArrayList<>();

        reader.beginArray();
        while (reader.hasNext()) {
            measurementList.add(readMeasurement(reader));
        }
        reader.endArray();
        return measurementList;
    }

    /**
     * Keys may come in any order, and an absent key keeps its default below, so a record without
     * an ID comes back with -1 and one without a date gets epoch 0. Numeric fields other than the
     * ID are read with nextString, which JsonReader also accepts for number tokens by returning
     * their text, and are then parsed.
     */
    private static MeasurementData readMeasurement(JsonReader reader) throws IOException {

        long id = -1L;
        String name = null;
        long date = 0L;
        int weighting = 0;
        float average = 0;
        float max = 0;
        float min = 0;
        long length = 0L;
        int orientInt = 0;
        String videoFilename = null;
        String measurementsFilename = null;
        String thumbnailFilename = null;
        double latitude = 0d;
        double longitude = 0d;
        String locationProvider = null;
        boolean mediaStore = false;

        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            // Unlike the other numbers the ID is read with nextLong, which accepts a JSON number
            // or a numeric string.
            if (key.equals(ID)) {
                id = reader.nextLong();
            } else if (key.equals(NAME)) {
                name = reader.nextString();
            } else if (key.equals(DATE)) {
                date = Long.parseLong(reader.nextString());
            } else if (key.equals(WEIGHTING)) {
                weighting = Integer.parseInt(reader.nextString());
            } else if (key.equals(AVERAGE)) {
                average = Float.parseFloat(reader.nextString());
            } else if (key.equals(MAX)) {
                max = Float.parseFloat(reader.nextString());
            } else if (key.equals(MIN)) {
                min = Float.parseFloat(reader.nextString());
            } else if (key.equals(LENGTH)) {
                length = Long.parseLong(reader.nextString());
            } else if (key.equals(ORIENTATION)) {
                orientInt = Integer.parseInt(reader.nextString());
            } else if (key.equals(VIDEO_FILE_NAME) && reader.peek() != JsonToken.NULL) {
                videoFilename = reader.nextString();
            } else if (key.equals(MEASUREMENTS_FILE_NAME) && reader.peek() != JsonToken.NULL) {
                measurementsFilename = reader.nextString();
            } else if (key.equals(THUMBNAIL_FILE_NAME) && reader.peek() != JsonToken.NULL) {
                thumbnailFilename = reader.nextString();
            } else if (key.equals(LATITUDE) && reader.peek() != JsonToken.NULL) {
                latitude = Double.parseDouble(reader.nextString());
            } else if (key.equals(LONGITUDE) && reader.peek() != JsonToken.NULL) {
                longitude = Double.parseDouble(reader.nextString());
            } else if (key.equals(LOCATION_PROVIDER) && reader.peek() != JsonToken.NULL) {
                locationProvider = reader.nextString();
            } else if (key.equals(MEDIA_STORE)) {
                mediaStore = reader.nextBoolean();
            } else {
                // Consumes the value of any unrecognised key so the reader stays positioned at the
                // next name.
                reader.skipValue();
            }
        }
        reader.endObject();

        Location location = null;
        // A location is rebuilt only when both coordinates are non-zero; for example latitude 48.1
        // with longitude 0 leaves location null.
        if (!(latitude == 0d || longitude == 0d)) {
            if (locationProvider != null) {
                location = new Location(locationProvider);
            } else {
                // Used when the provider key was absent or null, giving the Location an empty
                // provider name.
                location = new Location("");
            }
            location.setLatitude(latitude);
            location.setLongitude(longitude);
        }

        // An out-of-range weighting or orientation ordinal throws ArrayIndexOutOfBoundsException
        // here.
        MeasurementData measurement = new MeasurementData(id, name, WeightingMode.values()[weighting], new Date(date),
               average, max, min, length, Orientation.values()[orientInt], videoFilename, measurementsFilename,
               thumbnailFilename, location);
        // The media-store flag is not a constructor parameter, so it is applied afterwards.
        if (mediaStore) {
            measurement.setMediaStore(true);
        }
        return measurement;
    }

    /**
     * Returns true only when the data file was fully rewritten. Because the JSON is built in a
     * cache temp file first, any failure while serialising leaves the existing data file unopened
     * and untouched, including a non-finite float, which JsonWriter rejects with an
     * IllegalArgumentException caught below.
     */
    static boolean write(Context context, ArrayList<MeasurementData> measurementList) {

        boolean success = true;

        File tempFile = null;
        File cacheDir = context.getCacheDir();
        try {
            tempFile = File.createTempFile("tempJson", ".json", cacheDir);
            try (OutputStream outputStream = new FileOutputStream(tempFile)) {
                writeJsonStream(outputStream, measurementList);
            }
        } catch (Exception ex) {
            success = false;
        }

        // Compares the temp file's size with the free bytes on the files directory's volume; for
        // example a 5,000-byte temp file with 4,000 bytes free deletes the temp file and returns
        // false before the data file is opened.
        if (success) {
            StatFs internalStatFs = new StatFs(context.getFilesDir().getAbsolutePath());
            if (tempFile.length() > internalStatFs.getAvailableBytes()) {
                tempFile.delete();
                return false;
            }
            FileOutputStream outputStream = null;
            FileInputStream inputStream = null;

            try {
                // MODE_PRIVATE replaces the existing contents, and an IOException during the copy
                // turns the result into false.
                outputStream = context.openFileOutput(DATA_FILE_NAME, Context.MODE_PRIVATE);
                inputStream = new FileInputStream(tempFile);

                int c;
                byte[] buffer = new byte[1024];
                // Copies in 1024-byte chunks, writing only the c bytes each read returned.
                while ((c = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, c);
                }
            } catch (IOException ex) {
                success = false;
                Log.e("SPLCam", "json file copy failed", ex);
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException ex) {
                        Log.e("SPLCam", "json file output stream close failed", ex);
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ex) {
                        Log.e("SPLCam", "json file input stream close failed", ex);
                    }
                }
            }
        }
        // Deletes the temp file on every path that created it except the early space-check return,
        // which deletes it itself.
        if (tempFile != null) {
            tempFile.delete();
        }
        return success;
    }

    private static void writeJsonStream(OutputStream outputStream, ArrayList<MeasurementData> measurementList)
          throws IOException {

        // UTF-8 matches the charset readJsonStream and isEmpty use when reading the file back.
        JsonWriter writer = new JsonWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
        writer.setIndent("  ");
        writeNoiseDataArray(writer, measurementList);

        // Closing the writer flushes the buffered JSON into the temp file and closes the stream.
        writer.close();
    }

    private static void writeNoiseDataArray(JsonWriter writer, ArrayList<MeasurementData> measurementList)
          throws IOException {

        writer.beginArray();
        for (MeasurementData measurement : measurementList) {
            writeMeasurement(writer, measurement);
        }
        writer.endArray();
    }

    /**
     * Numbers are written as JSON numbers, with floats widened to double and re-parsed by
     * readMeasurement with Float.parseFloat. The three file names are written only when non-null,
     * so their keys are simply missing for absent files and read back as null.
     */
    private static void writeMeasurement(JsonWriter writer, MeasurementData measurement) throws IOException {

        writer.beginObject();
        writer.name(ID).value(measurement.getID());
        writer.name(NAME).value(measurement.getTitle());
        writer.name(DATE).value(measurement.getDate().getTime());
        writer.name(WEIGHTING).value(measurement.getWeightingMode().ordinal());
        writer.name(AVERAGE).value(measurement.getAverage());
        writer.name(MAX).value(measurement.getMax());
        writer.name(MIN).value(measurement.getMin());
        writer.name(LENGTH).value(measurement.getLength());
        // getOrientation must not return null here, since the record is written with the ordinal
        // of that value.
        writer.name(ORIENTATION).value(measurement.getOrientation().ordinal());

        String filename = measurement.getVideoFilename();
        if (filename != null) {
            writer.name(VIDEO_FILE_NAME).value(filename);
        }

        filename = measurement.getMeasurementsFilename();
        if (filename != null) {
            writer.name(MEASUREMENTS_FILE_NAME).value(filename);
        }

        filename = measurement.getThumbnailFilename();
        if (filename != null) {
            writer.name(THUMBNAIL_FILE_NAME).value(filename);
        }

        Location location = measurement.getLocation();
        if (location != null) {
            writer.name(LATITUDE).value(location.getLatitude());
            writer.name(LONGITUDE).value(location.getLongitude());
            // A null provider is written as JSON null, which readMeasurement skips, giving an
            // empty provider on read.
            writer.name(LOCATION_PROVIDER).value(location.getProvider());
        }

        // Always written, so the false default in readMeasurement applies only to objects without
        // this key.
        writer.name(MEDIA_STORE).value(measurement.getMediaStore());

        writer.endObject();
    }
}
