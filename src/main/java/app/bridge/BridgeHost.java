/*
 * Marks the object that bridge modules are built with: the activity hosting the page. Modules cast
 * it to the activity type they need (ActivityContext, WebActivity).
 */
package app.bridge;

public interface BridgeHost {
}
