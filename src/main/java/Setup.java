final class Setup {

    /**
     * The default settings, before Prefs applies the saved ones.
     */
    public static void init() {
        // Both on, for a first run with no saved record.
        SoundManager.setSoundOn(true);
        SoundManager.setVibrationOn(true);
    }
}
