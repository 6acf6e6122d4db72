/*
 * Base of the secondary screens (device list, open panel, save panel).
 */
package base;

import androidx.activity.ComponentActivity;

public class BaseActivity extends ComponentActivity {
}
