/*
 * Contract for an activity that exposes its display metrics and accepts brightness changes.
 */
package sk.quadevio.android.nca;

import android.util.DisplayMetrics;

public interface IBindServiceActivity extends IBrightness {

	DisplayMetrics getDisplayMetrics();
}
