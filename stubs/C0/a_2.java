/*
 * Stand-in for the obfuscated Play-services API options (no options).
 */
package C0;

public final class a_2 {
}
