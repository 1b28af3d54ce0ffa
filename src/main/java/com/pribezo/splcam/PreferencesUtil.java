/*
 * Stores and reads the app's settings in a caller-supplied SharedPreferences, taking every key and
 * most stored string values from string resources, so callers work with enums, booleans, ints and
 * floats instead of raw keys. checkAndSetDefaultPreferences seeds missing keys first. The enum
 * getters then turn stored strings back into constants, and the matching setters turn constants
 * into the same strings. Reward unlock flags, interstitial countdowns, start count, first-run and
 * EULA state, and a version code are kept under further keys. The class holds no state of its own,
 * so each static method needs the Context for resource lookups and the prefs to act on.
 */
package com.pribezo.splcam;

import android.content.Context;
import android.content.SharedPreferences;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

public final class PreferencesUtil {
    private PreferencesUtil() {} // not instantiable

    /**
     * Writes a value only for keys that are absent, so anything already stored, whether chosen by
     * the user or seeded earlier, is kept, and calling this again changes nothing. Each key gets
     * its own edit() and apply(); apply updates the in-memory map at once and writes to disk in
     * the background, so getters called right after see the seeded values. Keys not handled here,
     * such as archive sort mode, first run, ask rating and the ad countdowns, rely on the defaults
     * passed in their getters instead.
     */
    public static void checkAndSetDefaultPreferences(Context context, SharedPreferences prefs) {
        if (!prefs.contains(context.getString(R.string.prefs_video_resolution))) {
            // Stores the resource text itself, so getVideoResolutionPreference later matches it
            // with String.equals against the same resource.
            prefs.edit().putString(context.getString(R.string.prefs_video_resolution), context.getString(R.string.prefs_video_resolution_high)).apply();
        }

        if (!prefs.contains(context.getString(R.string.prefs_video_quality))) {
            prefs.edit().putString(context.getString(R.string.prefs_video_quality), context.getString(R.string.prefs_video_quality_medium)).apply();
        }

        if (!prefs.contains(context.getString(R.string.prefs_keep_screen_on))) {
            prefs.edit().putBoolean(context.getString(R.string.prefs_keep_screen_on), false).apply();
        }

        if (!prefs.contains(context.getString(R.string.prefs_weighting_mode))) {
            prefs.edit().putString(context.getString(R.string.prefs_weighting_mode), context.getString(R.string.prefs_weighting_a)).apply();
        }

        if (!prefs.contains(context.getString(R.string.prefs_measurement_time))) {
            // Seeded to -5, the same fallback getMeasurementTimePreference uses, so an unset and a
            // seeded key read alike; by the getter's documented sign rule a negative value means
            // off.
            prefs.edit().putInt(context.getString(R.string.prefs_measurement_time), -5).apply();
        }

        if (!prefs.contains(context.getString(R.string.prefs_start_count))) {
            // Starts the count at 0, matching the getStartCount fallback.
            prefs.edit().putInt(context.getString(R.string.prefs_start_count), 0).apply();
        }

        if (!prefs.contains(context.getString(R.string.prefs_calibration))) {
            // A zero offset, matching the getCalibrationPreference fallback, so seeded and absent
            // keys behave the same.
            prefs.edit().putFloat(context.getString(R.string.prefs_calibration), 0f).apply();
        }

        if (!prefs.contains(context.getString(R.string.prefs_db_update_mode))) {
            prefs.edit().putString(context.getString(R.string.prefs_db_update_mode), context.getString(R.string.prefs_db_update_mode_fast)).apply();
        }

        if (!prefs.contains(context.getString(R.string.prefs_camera_indicator_mode))) {
            prefs.edit().putString(context.getString(R.string.prefs_camera_indicator_mode), context.getString(R.string.prefs_camera_indicator_both)).apply();
        }

        if (!prefs.contains(context.getString(R.string.prefs_time_location_mode))) {
            prefs.edit().putString(context.getString(R.string.prefs_time_location_mode), context.getString(R.string.prefs_time_location_both)).apply();
        }

        if (!prefs.contains(context.getString(R.string.prefs_smoothing_level))) {
            prefs.edit().putString(context.getString(R.string.prefs_smoothing_level), context.getString(R.string.prefs_smoothing_level_med)).apply();
        }

        if (!prefs.contains(context.getString(R.string.prefs_decibel_indicator_scale))) {
            // Seeded to 0.66f, while getDecibelIndicatorScalePreference falls back to 1f; the
            // getter returns 1f only for prefs where this seeding has not run.
            prefs.edit().putFloat(context.getString(R.string.prefs_decibel_indicator_scale), 0.66f).apply();
        }

        if (!prefs.contains(context.getString(R.string.prefs_decibel_indicator_alpha))) {
            // Seeded to 0.2f, while getDecibelIndicatorAlphaPreference falls back to 1f, so the
            // two differ for prefs that were never seeded.
            prefs.edit().putFloat(context.getString(R.string.prefs_decibel_indicator_alpha), 0.2f).apply();
        }

        if (!prefs.contains(context.getString(R.string.prefs_decibel_graph_visible))) {
            prefs.edit().putBoolean(context.getString(R.string.prefs_decibel_graph_visible), true).apply();
        }

        if (!prefs.contains(context.getString(R.string.prefs_decibel_graph_length))) {
            prefs.edit().putString(context.getString(R.string.prefs_decibel_graph_length), context.getString(R.string.prefs_decibel_graph_length_fifteen)).apply();
        }

        if (!prefs.contains(context.getString(R.string.prefs_hide_release_notes))) {
            prefs.edit().putBoolean(context.getString(R.string.prefs_hide_release_notes), false).apply();
        }
    }

    /**
     * Compares the stored string with the current resource texts: the low text gives LOW, the high
     * text gives HIGH, and any other string, including one stored under an older resource text,
     * gives VERY_HIGH. An absent key reads as the high text and so returns HIGH.
     */
    public static Camera2Renderer.VideoResolution getVideoResolutionPreference(Context context, SharedPreferences prefs) {
        String resolution = prefs.getString(context.getString(R.string.prefs_video_resolution),
                context.getString(R.string.prefs_video_resolution_high));

        if (resolution != null) {
            if (resolution.equals(context.getString(R.string.prefs_video_resolution_low))) {
                return Camera2Renderer.VideoResolution.LOW;
            } else if (resolution.equals(context.getString(R.string.prefs_video_resolution_high))) {
                return Camera2Renderer.VideoResolution.HIGH;
            } else {
                return Camera2Renderer.VideoResolution.VERY_HIGH;
            }
        } else {
            // A null read also falls back to HIGH, the same as the seeded default.
            return Camera2Renderer.VideoResolution.HIGH;
        }
    }

    /**
     * The low text gives LOW, the medium text gives MED, and any other stored string falls through
     * to HIGH; an absent key reads as the medium text, so MED, matching the seed.
     */
    public static Camera2Renderer.VideoQuality getVideoQualityPreference(Context context, SharedPreferences prefs) {
        String videoQuality = prefs.getString(context.getString(R.string.prefs_video_quality),
                context.getString(R.string.prefs_video_quality_medium));

        if (videoQuality != null) {
            if (videoQuality.equals(context.getString(R.string.prefs_video_quality_low))) {
                return Camera2Renderer.VideoQuality.LOW;
            } else if (videoQuality.equals(context.getString(R.string.prefs_video_quality_medium))) {
                return Camera2Renderer.VideoQuality.MED;
            } else {
                return Camera2Renderer.VideoQuality.HIGH;
            }
        } else {
            return Camera2Renderer.VideoQuality.MED;
        }
    }

    /**
     * Falls back to false, the value checkAndSetDefaultPreferences seeds, so seeded and unseeded
     * prefs agree.
     */
    public static boolean getKeepScreenOnPreference(Context context, SharedPreferences prefs) {
        return prefs.getBoolean(context.getString(R.string.prefs_keep_screen_on), false);
    }

    /**
     * Stores one resource text per sort mode under a single key, the same texts
     * getArchiveSortPreference compares against. A null sortMode makes the enum switch throw
     * NullPointerException, and a constant without a case writes nothing, leaving the previous
     * choice in place.
     */
    public static void setArchiveSortPreference(Context context, SharedPreferences prefs, ArchiveAdapter.SortMode sortMode) {
        switch (sortMode) {
            case DATE:
                prefs.edit().putString(context.getString(R.string.prefs_archive_sort_mode),
                        context.getString(R.string.prefs_archive_sort_mode_date)).apply();
                break;
            case ALPHABETIC:
                prefs.edit().putString(context.getString(R.string.prefs_archive_sort_mode),
                        context.getString(R.string.prefs_archive_sort_mode_alphabetic)).apply();
                break;
            case AVERAGE_LEVEL:
                prefs.edit().putString(context.getString(R.string.prefs_archive_sort_mode),
                        context.getString(R.string.prefs_archive_sort_mode_average)).apply();
                break;
            case LENGTH:
                prefs.edit().putString(context.getString(R.string.prefs_archive_sort_mode),
                        context.getString(R.string.prefs_archive_sort_mode_length)).apply();
                break;
        }
    }

    /**
     * Unlike the other enum getters, an unrecognised string falls back to DATE, the first option,
     * rather than to the last branch. An absent key also yields DATE because the date text is the
     * getString fallback.
     */
    public static ArchiveAdapter.SortMode getArchiveSortPreference(Context context, SharedPreferences prefs) {
        String sortMode = prefs.getString(context.getString(R.string.prefs_archive_sort_mode),
                context.getString(R.string.prefs_archive_sort_mode_date));

        if (sortMode != null) {
            if (sortMode.equals(context.getString(R.string.prefs_archive_sort_mode_date))) {
                return ArchiveAdapter.SortMode.DATE;
            } else if (sortMode.equals(context.getString(R.string.prefs_archive_sort_mode_alphabetic))) {
                return ArchiveAdapter.SortMode.ALPHABETIC;
            } else if (sortMode.equals(context.getString(R.string.prefs_archive_sort_mode_average))) {
                return ArchiveAdapter.SortMode.AVERAGE_LEVEL;
            } else if (sortMode.equals(context.getString(R.string.prefs_archive_sort_mode_length))) {
                return ArchiveAdapter.SortMode.LENGTH;
            } else {
                return ArchiveAdapter.SortMode.DATE;
            }
        } else {
            return ArchiveAdapter.SortMode.DATE;
        }
    }

    public static void setArchiveSortReversedPreference(Context context, SharedPreferences prefs, boolean reversed) {
        prefs.edit().putBoolean(context.getString(R.string.prefs_archive_sort_reversed), reversed).apply();
    }

    public static boolean getArchiveSortReversedPreference(Context context, SharedPreferences prefs) {
        // Falls back to false, so prefs that have never stored a direction read as not reversed.
        return prefs.getBoolean(context.getString(R.string.prefs_archive_sort_reversed), false);
    }

    /**
     * Falls back to true, and this key is not seeded, so prefs without it read as a first run
     * until setFirstRunPreference stores false.
     */
    public static boolean getFirstRunPreference(Context context, SharedPreferences prefs) {
        return prefs.getBoolean(context.getString(R.string.prefs_first_run), true);
    }

    public static void setFirstRunPreference(Context context, SharedPreferences prefs, boolean firstRun) {
        prefs.edit().putBoolean(context.getString(R.string.prefs_first_run), firstRun).apply();
    }

    public static int getEulaVersionPreference(Context context, SharedPreferences prefs) {
        // Returns 0 when no version has been stored yet.
        return prefs.getInt(context.getString(R.string.prefs_eula_version), 0);
    }

    public static void setEulaVersionPreference(Context context, SharedPreferences prefs, int version) {
        prefs.edit().putInt(context.getString(R.string.prefs_eula_version), version).apply();
    }

    /**
     * Package-private, unlike its setter. Each rewards flag falls back to false, and each matching
     * setter can only write true, so nothing in this class clears an unlock once stored.
     */
    static boolean getRecordingUnlocked(Context context, SharedPreferences prefs) {
        return prefs.getBoolean(context.getString(R.string.rewards_video_recording), false);
    }

    public static void setRecordingUnlocked(Context context, SharedPreferences prefs) {
        // Always writes true; there is no parameter to lock the feature again.
        prefs.edit().putBoolean(context.getString(R.string.rewards_video_recording), true).apply();
    }

    public static boolean getZoomingUnlocked(Context context, SharedPreferences prefs) {
        return prefs.getBoolean(context.getString(R.string.rewards_zoom), false);
    }

    public static void setZoomingUnlocked(Context context, SharedPreferences prefs) {
        prefs.edit().putBoolean(context.getString(R.string.rewards_zoom), true).apply();
    }

    public static boolean getKeepScreenOnUnlocked(Context context, SharedPreferences prefs) {
        return prefs.getBoolean(context.getString(R.string.rewards_keep_screen_on), false);
    }

    public static void setKeepScreenOnUnlocked(Context context, SharedPreferences prefs) {
        prefs.edit().putBoolean(context.getString(R.string.rewards_keep_screen_on), true).apply();
    }

    /**
     * The recording length in signed seconds: positive when recordings stop at it, negative when off.
     */
    public static int getMeasurementTimePreference(Context context, SharedPreferences prefs) {
        return prefs.getInt(context.getString(R.string.prefs_measurement_time), -5);
    }

    /**
     * Falls back to false like the other reward flags; setTorchUnlocked only ever stores true.
     */
    public static boolean getTorchUnlocked(Context context, SharedPreferences prefs) {
        return prefs.getBoolean(context.getString(R.string.rewards_torch), false);
    }

    public static void setTorchUnlocked(Context context, SharedPreferences prefs) {
        prefs.edit().putBoolean(context.getString(R.string.rewards_torch), true).apply();
    }

    /**
     * Returns the stored countdown, or the archive_ad_count integer resource when none has been
     * stored yet, so the first read on empty prefs gives the full count.
     */
    public static int getArchiveInterstitialAdCountdown(Context context, SharedPreferences prefs) {
        return prefs.getInt(context.getString(R.string.interstitial_archive_ad_countdown),
                context.getResources().getInteger(R.integer.archive_ad_count));
    }

    /**
     * Reads through the getter, subtracts one and wraps: when the result drops below zero it
     * restarts at archive_ad_count. With archive_ad_count 3 and no stored value, successive calls
     * store 2, 1, 0, then 3 again, because 0 - 1 = -1 is below zero. A non-negative resource count
     * therefore keeps the stored value between 0 and that count.
     */
    public static void decreaseArchiveInterstitialAdCountdown(Context context, SharedPreferences prefs) {
        int val = getArchiveInterstitialAdCountdown(context, prefs) - 1;
        if (val < 0) {
            val = context.getResources().getInteger(R.integer.archive_ad_count);
        }

        prefs.edit().putInt(context.getString(R.string.interstitial_archive_ad_countdown), val).apply();
    }

    /**
     * Same scheme as the archive countdown but with its own key and the save_ad_count resource, so
     * the two count down independently.
     */
    public static int getSaveInterstitialAdCountdown(Context context, SharedPreferences prefs) {
        return prefs.getInt(context.getString(R.string.interstitial_save_ad_countdown),
                context.getResources().getInteger(R.integer.save_ad_count));
    }

    /**
     * With save_ad_count 2 and no stored value, successive calls store 1, 0, then 2 again, since 0
     * - 1 falls below zero and resets to the resource count.
     */
    public static void decreaseSaveInterstitialAdCountdown(Context context, SharedPreferences prefs) {
        int val = getSaveInterstitialAdCountdown(context, prefs) - 1;
        if (val < 0) {
            val = context.getResources().getInteger(R.integer.save_ad_count);
        }

        prefs.edit().putInt(context.getString(R.string.interstitial_save_ad_countdown), val).apply();
    }

    public static void setStartCount(Context context, SharedPreferences prefs, int count) {
        // Stores whatever count it is given; this class never increments it itself.
        prefs.edit().putInt(context.getString(R.string.prefs_start_count), count).apply();
    }

    public static int getStartCount(Context context, SharedPreferences prefs) {
        return prefs.getInt(context.getString(R.string.prefs_start_count), 0);
    }

    /**
     * Package-private pair for the rating prompt flag; the getter falls back to true and the key
     * is not seeded.
     */
    static void setAskRatingPreference(Context context, SharedPreferences prefs, boolean askRating) {
        prefs.edit().putBoolean(context.getString(R.string.prefs_ask_rating), askRating).apply();
    }

    static boolean getAskRatingPreference(Context context, SharedPreferences prefs) {
        return prefs.getBoolean(context.getString(R.string.prefs_ask_rating), true);
    }

    public static float getCalibrationPreference(Context context, SharedPreferences prefs) {
        // Returns 0f when absent, the same value checkAndSetDefaultPreferences seeds.
        return prefs.getFloat(context.getString(R.string.prefs_calibration), 0f);
    }

    public static void setCalibrationPreference(Context context, SharedPreferences prefs, float offset) {
        // Stores the offset as passed, with no range check.
        prefs.edit().putFloat(context.getString(R.string.prefs_calibration), offset).apply();
    }

    /**
     * The fast text gives FAST, the slow text gives SLOW, and any other string, including the peak
     * text, gives PEAK. An absent key reads as the fast text, so FAST, matching the seed.
     */
    public static NoiseAnalyzer.UpdateMode getDecibelUpdateModePreference(Context context, SharedPreferences prefs) {
        String val = prefs.getString(context.getString(R.string.prefs_db_update_mode),
                context.getString(R.string.prefs_db_update_mode_fast));

        if (val != null) {
            if (val.equals(context.getString(R.string.prefs_db_update_mode_fast))) {
                return NoiseAnalyzer.UpdateMode.FAST;
            } else if (val.equals(context.getString(R.string.prefs_db_update_mode_slow))) {
                return NoiseAnalyzer.UpdateMode.SLOW;
            } else {
                return NoiseAnalyzer.UpdateMode.PEAK;
            }
        } else {
            return NoiseAnalyzer.UpdateMode.FAST;
        }
    }

    /**
     * FAST and SLOW get their own texts; every other value, null included, stores the peak text,
     * which the getter reads back as PEAK through its final branch.
     */
    public static void setDecibelUpdateModePreference(Context context, SharedPreferences prefs, NoiseAnalyzer.UpdateMode updateMode) {
        int stringId;

        if (updateMode == NoiseAnalyzer.UpdateMode.FAST) {
            stringId = R.string.prefs_db_update_mode_fast;
        } else if (updateMode == NoiseAnalyzer.UpdateMode.SLOW) {
            stringId = R.string.prefs_db_update_mode_slow;
        } else {
            stringId = R.string.prefs_db_update_mode_peak;
        }

        prefs.edit().putString(context.getString(R.string.prefs_db_update_mode), context.getString(stringId)).apply();
    }

    /**
     * The both, time and location texts map to their constants, and any other string, including
     * the off text, gives OFF; an absent key reads as the both text, so BOTH, matching the seed.
     */
    public static Camera2Fragment.TimeLocationMode getTimeLocationModePreference(Context context, SharedPreferences prefs) {
        String val = prefs.getString(context.getString(R.string.prefs_time_location_mode),
                context.getString(R.string.prefs_time_location_both));

        if (val != null) {
            if (val.equals(context.getString(R.string.prefs_time_location_both))) {
                return Camera2Fragment.TimeLocationMode.BOTH;
            } else if (val.equals(context.getString(R.string.prefs_time_location_time))) {
                return Camera2Fragment.TimeLocationMode.TIME;
            } else if (val.equals(context.getString(R.string.prefs_time_location_location))) {
                return Camera2Fragment.TimeLocationMode.LOCATION;
            } else {
                return Camera2Fragment.TimeLocationMode.OFF;
            }
        } else {
            return Camera2Fragment.TimeLocationMode.BOTH;
        }
    }

    /**
     * Anything that is not BOTH, TIME or LOCATION, null included, stores the off text, which the
     * getter maps back to OFF.
     */
    public static void setTimeLocationModePreference(Context context, SharedPreferences prefs, Camera2Fragment.TimeLocationMode timeLocationMode) {
        int stringId;

        if (timeLocationMode == Camera2Fragment.TimeLocationMode.BOTH) {
            stringId = R.string.prefs_time_location_both;
        } else if (timeLocationMode == Camera2Fragment.TimeLocationMode.TIME) {
            stringId = R.string.prefs_time_location_time;
        } else if (timeLocationMode == Camera2Fragment.TimeLocationMode.LOCATION) {
            stringId = R.string.prefs_time_location_location;
        } else {
            stringId = R.string.prefs_time_location_off;
        }

        prefs.edit().putString(context.getString(R.string.prefs_time_location_mode), context.getString(stringId)).apply();
    }

    public static void setDecibelIndicatorScalePreference(Context context, SharedPreferences prefs, float scale) {
        // Stores the scale as given; read back through getDecibelIndicatorScalePreference with a
        // 1f fallback.
        prefs.edit().putFloat(context.getString(R.string.prefs_decibel_indicator_scale), scale).apply();
    }

    public static float getDecibelIndicatorScalePreference(Context context, SharedPreferences prefs) {
        // Falls back to 1f, but checkAndSetDefaultPreferences seeds 0.66f, so 1f only appears for
        // prefs that were never seeded.
        return prefs.getFloat(context.getString(R.string.prefs_decibel_indicator_scale), 1f);
    }

    public static void setDecibelIndicatorAlphaPreference(Context context, SharedPreferences prefs, float alpha) {
        // Stores the alpha as given, with no clamping.
        prefs.edit().putFloat(context.getString(R.string.prefs_decibel_indicator_alpha), alpha).apply();
    }

    public static float getDecibelIndicatorAlphaPreference(Context context, SharedPreferences prefs) {
        // Falls back to 1f; seeded prefs hold 0.2f instead.
        return prefs.getFloat(context.getString(R.string.prefs_decibel_indicator_alpha), 1f);
    }

    /**
     * LOW and MED get their own texts; any other value, null included, stores the high text.
     */
    public static void setSmoothingPreference(Context context, SharedPreferences prefs, GLDecibelIndicator.SmoothingLevel level) {
        int stringId;

        if (level == GLDecibelIndicator.SmoothingLevel.LOW) {
            stringId = R.string.prefs_smoothing_level_low;
        } else if (level == GLDecibelIndicator.SmoothingLevel.MED) {
            stringId = R.string.prefs_smoothing_level_med;
        } else {
            stringId = R.string.prefs_smoothing_level_high;
        }

        prefs.edit().putString(context.getString(R.string.prefs_smoothing_level), context.getString(stringId)).apply();
    }

    /**
     * The low text gives LOW, the medium text gives MED, and any other string gives HIGH; an
     * absent key reads as the medium text, matching the seed.
     */
    public static GLDecibelIndicator.SmoothingLevel getSmoothingPreference(Context context, SharedPreferences prefs) {
        String level = prefs.getString(context.getString(R.string.prefs_smoothing_level),
                context.getString(R.string.prefs_smoothing_level_med));

        if (level != null) {
            if (level.equals(context.getString(R.string.prefs_smoothing_level_low))) {
                return GLDecibelIndicator.SmoothingLevel.LOW;
            } else if (level.equals(context.getString(R.string.prefs_smoothing_level_med))) {
                return GLDecibelIndicator.SmoothingLevel.MED;
            } else {
                return GLDecibelIndicator.SmoothingLevel.HIGH;
            }
        } else {
            return GLDecibelIndicator.SmoothingLevel.MED;
        }
    }

    public static void setDecibelGraphVisibilityPreference(Context context, SharedPreferences prefs, boolean visible) {
        // Stores visibility directly as a boolean.
        prefs.edit().putBoolean(context.getString(R.string.prefs_decibel_graph_visible), visible).apply();
    }

    public static boolean getDecibelGraphVisibilityPreference(Context context, SharedPreferences prefs) {
        // Falls back to true, the same value the seeding writes.
        return prefs.getBoolean(context.getString(R.string.prefs_decibel_graph_visible), true);
    }

    /**
     * Package-private. A null timeRange makes the enum switch throw NullPointerException; a
     * constant not named in a case stores the fifteen-second text, the seeded default.
     */
    static void setDecibelGraphTimeRange(Context context, SharedPreferences prefs, GLHistoryIndicator.TimeRange timeRange) {
        int stringId;

        switch (timeRange) {
            case FIVE_SECONDS:
                stringId = R.string.prefs_decibel_graph_length_five;
                break;
            case FIFTEEN_SECONDS:
                stringId = R.string.prefs_decibel_graph_length_fifteen;
                break;
            case THIRTY_SECONDS:
                stringId = R.string.prefs_decibel_graph_length_thirty;
                break;
            case SIXTY_SECONDS:
                stringId = R.string.prefs_decibel_graph_length_sixty;
                break;
            default:
                stringId = R.string.prefs_decibel_graph_length_fifteen;
                break;
        }

        prefs.edit().putString(context.getString(R.string.prefs_decibel_graph_length), context.getString(stringId)).apply();
    }

    /**
     * The fifteen-second text is tested first and is also the fallback for an absent key. The
     * five-second text has no test of its own: it and any unrecognised string fall to the last
     * branch and give FIVE_SECONDS.
     */
    public static GLHistoryIndicator.TimeRange getDecibelGraphTimeRange(Context context, SharedPreferences prefs) {
        String timeRange = prefs.getString(context.getString(R.string.prefs_decibel_graph_length),
                context.getString(R.string.prefs_decibel_graph_length_fifteen));

        if (timeRange.equals(context.getString(R.string.prefs_decibel_graph_length_fifteen))) {
            return GLHistoryIndicator.TimeRange.FIFTEEN_SECONDS;
        } else if (timeRange.equals(context.getString(R.string.prefs_decibel_graph_length_thirty))) {
            return GLHistoryIndicator.TimeRange.THIRTY_SECONDS;
        } else if (timeRange.equals(context.getString(R.string.prefs_decibel_graph_length_sixty))) {
            return GLHistoryIndicator.TimeRange.SIXTY_SECONDS;
        } else {
            return GLHistoryIndicator.TimeRange.FIVE_SECONDS;
        }
    }

    public static void setHideReleaseNotesPreference(Context context, SharedPreferences prefs, boolean hide) {
        // Stores the flag as given; the seed and the getter both use false when it is unset.
        prefs.edit().putBoolean(context.getString(R.string.prefs_hide_release_notes), hide).apply();
    }

    public static boolean getHideReleaseNotesPreference(Context context, SharedPreferences prefs) {
        return prefs.getBoolean(context.getString(R.string.prefs_hide_release_notes), false);
    }

    public static int getVersionCode(Context context, SharedPreferences prefs) {
        // Returns 0 when no version code has been stored.
        return prefs.getInt(context.getString(R.string.prefs_version_code), 0);
    }

    public static void updateVersionCode(Context context, SharedPreferences prefs) {
        // Stores the fixed value 20 rather than anything read from the Context, so after this call
        // getVersionCode returns 20 until the key is written again.
        prefs.edit().putInt(context.getString(R.string.prefs_version_code), 20).apply();
    }
}
