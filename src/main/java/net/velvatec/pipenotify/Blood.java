package net.velvatec.pipenotify;

import android.app.Activity;

/**
 * Opened by the main menu's action_blood. Nothing in the app says what it holds, so it shows only
 * its title (the manifest's label) and writes nothing.
 */
public class Blood extends Activity {
}
