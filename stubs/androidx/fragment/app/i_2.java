/*
 * Stand-in for an obfuscated AndroidX fragment special-effects controller: only its role as the
 * owner of posted transition steps (DispatchRunnable's kind-14 constructor, which drops it).
 */
package androidx.fragment.app;

public class i_2 {
}
