/**
 * Offscreen x and y coordinates, -3000 and -4000, kept as static fields.
 */
final class Limits {
	public static int offscreenX = -3000;
	public static int offscreenY = -4000;
}
