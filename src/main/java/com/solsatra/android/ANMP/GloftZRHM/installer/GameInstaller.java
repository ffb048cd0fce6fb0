package com.solsatra.android.ANMP.GloftZRHM.installer;

/**
 * Holds the name of the installer's preference file, where the game's data folder is kept.
 */
public class GameInstaller {
    public static String mPreferencesName = "GameInstallerPrefs";
}
