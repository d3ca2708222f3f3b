/*
 * Keeps app settings in one private SharedPreferences file behind static methods, opened lazily
 * from the service's context or the application context. Most settings are a save/get pair over a
 * short key, with a default that applies until something is saved, and every write uses apply. The
 * email and password are AES-encrypted and Base64-encoded before storing, with a key generated on
 * first use and kept in the same file under "s". The reader type under "o" backs the mode checks,
 * and updateCarFlags and hasValidCar compare it with the car list from CarSyncManager.
 */
package com.milerel.logbook.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.crashlytics.android.Crashlytics;
import com.milerel.logbook.AppConfig;
import com.milerel.logbook.LooperApplication;
import com.milerel.logbook.service.car.CarData;
import com.milerel.logbook.service.car.CarSyncManager;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.Logger;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class SettingsStore {
    /**
     * Opened on first use and then reused by every method in this class.
     */
    private static SharedPreferences preferences;

    /**
     * The context is used only on the first call; after that the cached instance is returned,
     * whatever context is passed.
     */
    static SharedPreferences getPreferences(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences("com.milerel.logbook.appsettings", 0);
        }
        return preferences;
    }

    static void saveUserEmail(String value) {
        // getBytes here and new String in decrypt both use the platform default charset, so the
        // text comes back unchanged as long as that charset stays the same.
        byte[] bytes = value.getBytes();
        byte[] encrypt = encrypt(bytes);
        if (encrypt != null) {
            SharedPreferences.Editor edit = getSharedPreferences().edit();
            edit.putString("a", Base64.encodeToString(encrypt, 0));
            edit.apply();
        }
    }

    /**
     * A missing or undecryptable email also resets the password, so the password is not left set
     * without it. The reset stores an encrypted value under "b" rather than removing the key.
     */
    public static String loadUserEmail() {
        String string = getSharedPreferences().getString("a", "");
        if (AppUtils.isNullOrEmpty(string)) {
            savePassword("");
            return "";
        }
        String decrypt = decrypt(string);
        if (!AppUtils.isNullOrEmpty(decrypt)) {
            return decrypt;
        }
        savePassword("");
        return "";
    }

    static void savePassword(String value) {
        byte[] bytes = value.getBytes();
        byte[] encrypt = encrypt(bytes);
        if (encrypt != null) {
            SharedPreferences.Editor edit = getSharedPreferences().edit();
            edit.putString("b", Base64.encodeToString(encrypt, 0));
            edit.apply();
        }
    }

    static String loadPassword() {
        String string = getSharedPreferences().getString("b", "");
        // A missing value gives an empty string without decrypting, and a value that fails to
        // decrypt also gives an empty string.
        return AppUtils.isNullOrEmpty(string) ? "" : decrypt(string);
    }

    static void savePendingCarName(String value) {
        SharedPreferences.Editor edit = getSharedPreferences().edit();
        edit.putString("e", value);
        edit.apply();
    }

    static String loadPendingCarName() {
        return getSharedPreferences().getString("e", "");
    }

    static void savePendingDongleMac(String value) {
        SharedPreferences.Editor edit = getSharedPreferences().edit();
        edit.putString("f", value);
        edit.apply();
    }

    static String loadPendingDongleMac() {
        return getSharedPreferences().getString("f", "");
    }

    static void saveSendingInterval(int i) {
        SharedPreferences.Editor edit = getSharedPreferences().edit();
        edit.putInt("h", i);
        edit.apply();
    }

    public static int getSendingInterval() {
        // Defaults are 30 for the sending interval, 1 for night mode and 15 for the coffee break
        // time, each used until a value is saved.
        return getSharedPreferences().getInt("h", 30);
    }

    static void saveNightMode(int i) {
        SharedPreferences.Editor edit = getSharedPreferences().edit();
        edit.putInt("z", i);
        edit.apply();
    }

    public static int getNightMode() {
        return getSharedPreferences().getInt("z", 1);
    }

    public static void saveLanguage(String value) {
        SharedPreferences.Editor edit = getSharedPreferences().edit();
        edit.putString("2001_L", value);
        edit.apply();
    }

    public static String getLanguage() {
        return getSharedPreferences().getString("2001_L", "");
    }

    public static void saveCarId(int i) {
        SharedPreferences.Editor edit = getSharedPreferences().edit();
        edit.putInt("2001_C", i);
        edit.apply();
    }

    public static int getCarId() {
        return getSharedPreferences().getInt("2001_C", 0);
    }

    public static void saveTripName(String value) {
        SharedPreferences.Editor edit = getSharedPreferences().edit();
        edit.putString("2001_T", value);
        edit.apply();
    }

    public static String getTripName() {
        return getSharedPreferences().getString("2001_T", "");
    }

    static void saveCoffeeBreakTime(int i) {
        SharedPreferences.Editor edit = getSharedPreferences().edit();
        edit.putInt("i", i);
        edit.apply();
    }

    public static int getCoffeeBreakTime() {
        return getSharedPreferences().getInt("i", 15);
    }

    static void saveTimestamp(long time) {
        SharedPreferences.Editor edit = getSharedPreferences().edit();
        edit.putLong("p", time);
        edit.apply();
    }

    static long getTimestamp() {
        return getSharedPreferences().getLong("p", 0);
    }

    /**
     * The flag is written even when the reason is rejected; saveDisableReason keeps only 0 to 3,
     * so saving with reason 5 logs a warning and leaves the old reason under "w".
     */
    static void saveServiceEnabled(boolean enabled, int reason) {
        SharedPreferences.Editor edit = getSharedPreferences().edit();
        edit.putBoolean("j", enabled);
        edit.apply();
        saveDisableReason(reason);
    }

    public static boolean isServiceEnabled() {
        return getSharedPreferences().getBoolean("j", false);
    }

    private static void saveDisableReason(int i) {
        if (i < 0 || i > 3) {
            Logger.logWarning(new StringBuilder().append("Bad disable reason: ").append(i).toString());
            return;
        }
        SharedPreferences.Editor edit = getSharedPreferences().edit();
        edit.putInt("w", i);
        edit.apply();
    }

    public static int getDisableReason() {
        return getSharedPreferences().getInt("w", 0);
    }

    static void saveSimulationMode(boolean value) {
        SharedPreferences.Editor edit = getSharedPreferences().edit();
        edit.putBoolean("l", value);
        edit.apply();
    }

    public static boolean getSimulationMode() {
        return getSharedPreferences().getBoolean("l", false);
    }

    public static void saveFileLogging(boolean value) {
        SharedPreferences.Editor edit = getSharedPreferences().edit();
        edit.putBoolean("m", value);
        edit.apply();
    }

    public static boolean getFileLogging() {
        return getSharedPreferences().getBoolean("m", false);
    }

    static void saveAlphaFlag(boolean value) {
        SharedPreferences.Editor edit = getSharedPreferences().edit();
        edit.putBoolean("xyz_alpha", value);
        edit.apply();
    }

    static boolean isAlphaFlagSet() {
        // Outside dev builds this reads false whatever is stored; isBetaFlagSet works the same
        // way.
        return AppConfig.isDevBuild() ? getSharedPreferences().getBoolean("xyz_alpha", false) : false;
    }

    static void saveBetaFlag(boolean value) {
        SharedPreferences.Editor edit = getSharedPreferences().edit();
        edit.putBoolean("xyz_beta", value);
        edit.apply();
    }

    static boolean isBetaFlagSet() {
        return AppConfig.isDevBuild() ? getSharedPreferences().getBoolean("xyz_beta", false) : false;
    }

    static void saveReaderType(int i) {
        SharedPreferences.Editor edit = getSharedPreferences().edit();
        edit.putInt("o", i);
        edit.apply();
    }

    private static int getReaderType() {
        return getSharedPreferences().getInt("o", 0);
    }

    /**
     * Only cars with a non-empty param3 count. A car is plain when param2 is "OBD2" and param4 is
     * "NoAES", and keyed when param4 is longer than 5 characters; "NoAES" has exactly 5, so no car
     * is both.
     */
    static void updateCarFlags() {
        boolean hasKeyedCar = false;
        boolean hasPlainObdCar = false;
        for (CarData currentCar : new CarSyncManager().getCars()) {
            boolean hasParam3 = !AppUtils.isNullOrEmpty(currentCar.getParam3());
            boolean isObd = AppUtils.isSameNonEmpty(currentCar.getParam2(), "OBD2");
            boolean isNoAes = AppUtils.isSameNonEmpty(currentCar.getParam4(), "NoAES");
            if (hasParam3) {
                if (isObd && isNoAes) {
                    hasPlainObdCar = true;
                }
                String param4 = currentCar.getParam4();
                if (param4 != null && param4.length() > 5) {
                    hasKeyedCar = true;
                }
            }
        }
        // Switch to mode 3 when only keyed cars are configured, and to mode 0 when only plain OBD2 cars are
        if (hasKeyedCar && !hasPlainObdCar) {
            saveReaderType(3);
            LogbookService.sendTextAction(101, null);
        } else if (hasPlainObdCar && !hasKeyedCar) {
            saveReaderType(0);
            LogbookService.sendTextAction(101, null);
        }
    }

    static boolean hasValidCar() {
        // The mode is read once; cars are then checked in list order, and the first match returns
        // true.
        boolean isModeThreeOrFour = isModeThreeOrFour();
        for (CarData next : new CarSyncManager().getCars()) {
            boolean hasParam3 = !AppUtils.isNullOrEmpty(next.getParam3());
            boolean isObd = AppUtils.isSameNonEmpty(next.getParam2(), "OBD2");
            boolean isNoAes = AppUtils.isSameNonEmpty(next.getParam4(), "NoAES");
            if (hasParam3) {
                // Modes 3 and 4 need a car that is not plain OBD2, other modes need one that is
                if (isModeThreeOrFour) {
                    // Here a car must have neither "OBD2" nor "NoAES". A car with "OBD2" and a
                    // longer param4 fits neither branch, so it never counts in any mode.
                    if (!isObd && !isNoAes) {
                        return true;
                    }
                } else if (isObd && isNoAes) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reading the email can reset the password, so this check may write to preferences. The
     * password needs at least 8 characters and the driver id must be above 0.
     */
    static boolean isConfigured() {
        return AppUtils.isValidEmail(loadUserEmail()) && loadPassword().length() >= 8 && TripState.getTripRecord().getDriverId() > 0;
    }

    static void saveDebugMode(boolean value) {
        SharedPreferences.Editor edit = getSharedPreferences().edit();
        edit.putBoolean("x", value);
        edit.apply();
    }

    static boolean getDebugMode() {
        return getSharedPreferences().getBoolean("x", false);
    }

    public static void saveLastDeviceAddress(String value) {
        SharedPreferences.Editor edit = getSharedPreferences().edit();
        edit.putString("y", value);
        edit.apply();
    }

    public static String getLastDeviceAddress() {
        return getSharedPreferences().getString("y", "");
    }

    /**
     * The mode is the int under "o" and defaults to 0, so isModeZero and isModeZeroOrOne hold
     * until setReaderType stores another value.
     */
    static boolean isModeZeroOrOne() {
        int readerType = getReaderType();
        return readerType == 0 || readerType == 1;
    }

    static boolean isModeZero() {
        return getReaderType() == 0;
    }

    static boolean isModeOne() {
        return getReaderType() == 1;
    }

    public static boolean isModeTwo() {
        return getReaderType() == 2;
    }

    public static boolean isModeThreeOrFour() {
        int readerType = getReaderType();
        return readerType == 3 || readerType == 4;
    }

    static boolean isModeThree() {
        return getReaderType() == 3;
    }

    public static boolean isModeFour() {
        return getReaderType() == 4;
    }

    static boolean isModeFive() {
        return getReaderType() == 5;
    }

    private static SecretKey getSecretKey() {
        // The AES key is kept Base64-encoded under "s"; when it is missing, a new 256-bit key is
        // generated and stored first.
        String string = getSharedPreferences().getString("s", "");
        if (AppUtils.isNullOrEmpty(string) || "".equals(string)) {
            // Generate and store a new key on first use
            SharedPreferences.Editor edit = getSharedPreferences().edit();
            try {
                edit.putString("s", generateKeyString());
                edit.apply();
                // apply updates the in-memory preferences at once, so this read already returns
                // the new key.
                string = getSharedPreferences().getString("s", "");
            } catch (Exception e) {
                Logger.logWarning("Exception: " + e.getMessage());
            }
        }
        byte[] decode = Base64.decode(string, 0);
        SecretKey secretKey = null;
        try {
            // Any failure to build the key spec is logged and gives null, which encrypt and
            // decrypt then pass to Cipher.init inside their own catch blocks.
            return new SecretKeySpec(decode, 0, decode.length, "AES");
        } catch (Exception e2) {
            Crashlytics.log(5, "LogBook", "Failed to get key, exception: " + e2.getMessage());
            Logger.logWarning("Exception: " + e2.getMessage());
            return secretKey;
        }
    }

    private static String generateKeyString() throws NoSuchAlgorithmException {
        SecureRandom secureRandom = new SecureRandom();
        KeyGenerator instance = KeyGenerator.getInstance("AES");
        instance.init(256, secureRandom);
        return Base64.encodeToString(instance.generateKey().getEncoded(), 0);
    }

    private static byte[] encrypt(byte[] input) {
        byte[] result = null;
        try {
            Cipher instance = Cipher.getInstance("AES");
            // Mode 1 is Cipher.ENCRYPT_MODE; a new Cipher is created and the key is fetched on
            // every call, and the key is generated if it does not exist yet.
            instance.init(1, getSecretKey());
            return instance.doFinal(input);
        } catch (Exception e) {
            // Any failure gives null, and saveUserEmail and savePassword then skip the write.
            Logger.logWarning(e.getMessage());
            return result;
        }
    }

    private static String decrypt(String value) {
        byte[] result = null;
        try {
            Cipher instance = Cipher.getInstance("AES");
            // Mode 2 is Cipher.DECRYPT_MODE; the input is the Base64 text written by the save
            // methods.
            instance.init(2, getSecretKey());
            result = instance.doFinal(Base64.decode(value, 0));
        } catch (Exception e) {
            Logger.logWarning(e.getMessage());
        }
        // Failure gives an empty string, which loadUserEmail treats like a missing email.
        return result != null ? new String(result) : "";
    }

    private static SharedPreferences getSharedPreferences() {
        // Prefers the running service's context and falls back to the application context; once
        // opened, the cached instance is returned.
        if (preferences == null) {
            LogbookService instance = LogbookService.getInstance();
            if (instance != null) {
                getPreferences(instance.getContext());
            } else {
                getPreferences(LooperApplication.getContext());
            }
        }
        return preferences;
    }
}
