/*
 * Holds one global, mutable on/off switch that starts enabled.
 */
package app.source;

public abstract class Flags {
	public static boolean enabled = true;
}
