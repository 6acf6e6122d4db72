/*
 * Gives a client the signed-in account, locally or through a binder
 * ("com.google.android.gms.common.internal.IAccountAccessor").
 */
package common;

import android.os.IInterface;

public interface AccountAccessor extends IInterface {
}
