/*
 * Stand-in for the native loader's activity, which is not served by any registry. The real one
 * hosts the native program; here it is a plain Activity so that the classes built on it run.
 */
package com.ideaworks3d.marmalade;

import android.app.Activity;

public class LoaderActivity extends Activity {
}
