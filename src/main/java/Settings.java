/**
 * Static sound switch and volume, starting enabled at volume 1.
 */
final class Settings {
	public static boolean soundEnabled = true;
	public static int volume = 1;
}
