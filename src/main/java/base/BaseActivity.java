/*
 * Base of the secondary screens (device list, open panel, save panel).
 */
package base;

import androidx.activity.o_2;

public class BaseActivity extends o_2 {
}
