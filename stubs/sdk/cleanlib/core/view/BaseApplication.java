package cleanlib.core.view;

import android.app.Application;

/**
 * Stand-in for the maker's ad and cleanup SDK (not served by any registry): the application base
 * class that the SDK asks apps to extend. It adds nothing to Application.
 */
public class BaseApplication extends Application {
}
