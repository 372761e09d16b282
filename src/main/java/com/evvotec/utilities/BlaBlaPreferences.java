package com.evvotec.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velsaria.R;

/**
 * Wrapper over the default SharedPreferences. Every setter uses apply(), so the disk write happens
 * later but getters see the value at once. Key strings must not change, or stored settings are
 * lost.
 */
public class BlaBlaPreferences {

    /**
     * Used in single and group chat to hold the status of the muting feature
     * it can hold the following values : <br/>
     * <li> All : to mute all chat messages</li> <li>None : to let all chat
     * messages sending/receiving mute free</li>
     */
    public enum muteType {
        /**
         * These numbers are what gets stored, so changing one changes the meaning of existing
         * saved values.
         */
        None(0), All(1);
        private int mValue;

        private muteType(int value) {
            mValue = value;
        }

        public int getNumericType() {
            return mValue;
        }

    }

    /**
     * Stored by setFontSize; getFontSize falls back to Normal (2).
     */
    public enum FontSize {

        Small(1),
        Normal(2),
        Large(3);
        private int mValue;


        private FontSize(int value) {
            mValue = value;
        }

        public int getNumericType() {
            return mValue;
        }
    }

    /**
     * Getters fall back to shortType (2). defaultType is not listed by setVibration but is still a
     * valid stored number.
     */
    public enum vibrationType {
        longType(1),
        shortType(2),
        DoubleTap(3),
        none(4),
        defaultType(5);


        private int mValue;

        private vibrationType(int value) {
            mValue = value;
        }

        public int getNumericType() {
            return mValue;
        }

    }

    /**
     * Used in single and group chat to set the light color of the muting
     * feature it can hold the following values : <br/>
     * <li>None: to disable the light.</li> <li>others choice represent the
     * color</li>
     */
    public enum LedColour {
        /**
         * Numbering starts at 1: None is 1, not 0. Getters fall back to Blue (6).
         */
        None(1),
        white(2),
        Red(3),
        Yellow(4),
        Green(5),
        Blue(6);

        private int mValue;

        private LedColour(int value) {
            mValue = value;
        }

        public int getNumericType() {
            return mValue;
        }
    }

    Context context;
    SharedPreferences prefs;

    /**
     * context is kept for the resource lookup in getKeyboardHight.
     */
    public BlaBlaPreferences(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }


    public void setKeyboardHight(int hight) {
        SharedPreferences.Editor edit = prefs.edit();
        // The key is spelled "keyboardHight"; getKeyboardHight reads the same spelling.
        edit.putInt("keyboardHight", hight);
        edit.apply();
    }

    public int getKeyboardHight() {
        // Until a height is saved, the dimension resource is used in pixels and truncated by the
        // cast, for example 250.7 becomes 250.
        return prefs.getInt("keyboardHight",
                (int) context.getResources().getDimension(
                        R.dimen.keyboard_height));
    }

    /**
     * private chat controls
     */

    public void setSingleChatTonePath(String SingleChatTonePath) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("SingleChatTonePath", SingleChatTonePath);
        edit.apply();
    }

    public String getSingleChatTonePath() {
        // null until a tone path has been saved.
        return prefs.getString("SingleChatTonePath", null);
    }

    /**
     * set group chat tone path
     *
     * @see #setSingleChatTonePath(String)
     */
    public void setGroupChatTonePath(String GroupChatTonePath) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("GroupChatTonePath", GroupChatTonePath);
        edit.apply();
    }

    public String getGroupChatTonePath() {
        return prefs.getString("GroupChatTonePath", null);
    }

    /**
     * Stores a muteType number as given; nothing checks the range.
     */
    public void setSingleChatAlertStatus(int singleAlertStatus) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("SingleChatAlertStatus", singleAlertStatus);
        edit.apply();
    }

    /**
     * @return Single chat mute alert status <li>All: for mute all type</li>
     * <li>None : for no mute </li>
     */
    public int getSingleChatAlertStatus() {
        // Defaults to None (0), meaning not muted.
        return prefs.getInt("SingleChatAlertStatus",
                muteType.None.getNumericType());
    }

    /**
     * take {@link BlaBlaPreferences.muteType#None} or
     * {@link BlaBlaPreferences.muteType#All}
     *
     * @see #setSingleChatAlertStatus(int)
     */
    public void setGroupChatAlertStatus(int GroupchatAlertStatus) {

        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("GroupChatAlertStatus", GroupchatAlertStatus);
        edit.apply();
    }

    /**
     * @see #setGroupChatAlertStatus(int)
     */
    public int getGroupeChatAlertStatus() {
        // Uses its own key, so group muting is independent of single chat muting.
        return prefs.getInt("GroupChatAlertStatus",
                muteType.None.getNumericType());
    }

    /**
     * take {@link BlaBlaPreferences.vibrationType#longType} ||
     * {@link BlaBlaPreferences.vibrationType#shortType} ||
     * {@link BlaBlaPreferences.vibrationType#DoubleTap} ||
     * {@link BlaBlaPreferences.vibrationType#none}
     */
    public void setVibration(int Vibration) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("Vibration", Vibration);
        edit.apply();
    }

    public int getVibration() {
        return prefs.getInt("Vibration",
                vibrationType.shortType.getNumericType());
    }

    public void setIncomingMessageSoundStatus(
            boolean IncomingMessageSoundStatus) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("IncomingMessageSoundStatus", IncomingMessageSoundStatus);
        edit.apply();
    }

    /**
     * @return incoming message sound status, true by default
     */
    public boolean getIncomingMessageSoundStatus() {
        // Defaults to true when never set.
        return prefs.getBoolean(
                "IncomingMessageSoundStatus", true);
    }

    public void setInternalNotificationStatus(
            boolean InternalNotificationStatus) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("InternalNotificationStatus", InternalNotificationStatus);
        edit.apply();
    }

    /**
     * @return internal notification status, true by default
     */
    public boolean getInternalNotificationStatus() {
        return prefs.getBoolean(
                "InternalNotificationStatus", true);
    }

    public void setLedColor(int LedColor) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("LedColor", LedColor);
        edit.apply();
    }

    /**
     * @return light color, {@link LedColour#Blue} by default
     */
    public int getLedColor() {
        // Stores and returns a LedColour number, not a color value.
        return prefs.getInt("LedColor",
                LedColour.Blue.getNumericType());
    }

    /**
     * @param fontSize font size for entire app {@link FontSize}
     */
    public void setFontSize(int fontSize) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("fontSize", fontSize);
        edit.apply();
    }

    /**
     * @return font size for entire app
     * @see #setFontSize(int)
     */
    public int getFontSize() {
        return prefs.getInt("fontSize", FontSize.Normal.getNumericType());
    }

    /**
     * group chat controls
     */

    /**
     * set light color for group chat muting {@link LedColour}
     */
    public void setLedColorForGroup(int LedColorForGroup) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("LedColorForGroup", LedColorForGroup);
        edit.apply();
    }

    public int getLedColorForGroup() {
        // Uses its own key, so the group color defaults to Blue (6) even if the single chat color
        // was changed.
        return prefs.getInt("LedColorForGroup",
                LedColour.Blue.getNumericType());
    }

    /**
     * set Vibration type for group chat muting {@link vibrationType}
     */
    public void setVibrationForGroup(int VibrationForGroup) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("VibrationForGroup", VibrationForGroup);
        edit.apply();
    }

    public int getVibrationForGroup() {
        return prefs.getInt("VibrationForGroup",
                vibrationType.shortType.getNumericType());
    }

    /**
     * set Voice messages automatic download
     *
     * @param VoiceMessageAutomaticDownloadStatus true for on false for off
     */
    public void setVoiceMessageAutomaticDownloadStatus(
            boolean VoiceMessageAutomaticDownloadStatus) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("VoiceMessageAutomaticDownloadStatus", VoiceMessageAutomaticDownloadStatus);
        edit.apply();
    }

    public boolean getVoiceMessageAutomaticDownloadStatus() {
        // Defaults to true when never set.
        return prefs.getBoolean(
                "VoiceMessageAutomaticDownloadStatus", true);
    }

    /**
     * set global background for chat screen
     *
     * @param InChatGlobalBackground path of background
     */
    public void setInChatGlobalBackground(String InChatGlobalBackground) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("InChatGlobalBackground", InChatGlobalBackground);
        edit.apply();
    }

    public String getInChatGlobalBackground() {
        // null until a background path has been saved.
        return prefs.getString("InChatGlobalBackground", null);
    }

    /**
     * set status for chat files auto download
     */
    public void setAutoDownloadFilesWifiStatus(int AutoDownloadWifiStatus) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("AutoDownloadWifiStatus", AutoDownloadWifiStatus);
        edit.apply();
    }

    public int getAutoDownloadFilesWifiStatus() {
        // Defaults to 0 when never set.
        return prefs.getInt("AutoDownloadWifiStatus", 0);
    }

    public void setPrivateChatStatus(int PrivateChatStatus) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("PrivateChatStatus", PrivateChatStatus);
        edit.apply();
    }

    public int getPrivateChatStatus() {
        return prefs.getInt("PrivateChatStatus", 0);
    }

    /**
     * Shares the key "week" with getLastweek, which returns the last value stored here.
     */
    public void setCurrentweek(long currentweek) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("week", currentweek);
        edit.apply();
    }

    public long getLastweek() {
        return prefs.getLong("week", 0);
    }
}
