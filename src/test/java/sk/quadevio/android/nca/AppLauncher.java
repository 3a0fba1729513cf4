package sk.quadevio.android.nca;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import sk.quadevio.android.nca.service.db.DatabaseHelper;

/**
 * Starts the app as a user would (README: mvn -B -q test -Dtest=AppLauncher): Robolectric is the host.
 * The stand-in dispatch server runs on 127.0.0.1, the app's settings point at it, the manifest's launcher
 * activity starts, and once the lists have arrived the screen's texts are printed and a screenshot is
 * written to target/launcher.png. The cars and drivers are those of stubs/dispatch-data.txt; an admin
 * allows them on this device (Preferences, Cars and Drivers), which the launcher does in the database.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		AppHost.start();
		try {
			Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
			AppHost.pumpUntil(() -> MyApp.mDbHelper.getCursorCars(null).getCount() > 0
					&& MyApp.mDbHelper.getCursorDrivers(null).getCount() > 0, 20000);
			ContentValues allowed = new ContentValues();
			allowed.put("permission", 1);
			MyApp.mDbHelper.getWritableDatabase().update(DatabaseHelper.TABLE_CARS, allowed, null, null);
			MyApp.mDbHelper.getWritableDatabase().update(DatabaseHelper.TABLE_DRIVERS, allowed, null, null);
			// the lists again, as the login menu's Refresh asks for them
			shadowOf(activity).clickMenuItem(R.id.refresh);
			AppHost.pumpUntil(() -> ((Spinner) activity.findViewById(R.id.spinnerCar)).getCount() > 0
					&& ((Spinner) activity.findViewById(R.id.spinnerDriver)).getCount() > 0, 20000);

			View root = activity.getWindow().getDecorView();
			System.out.println("== " + activity.getClass().getSimpleName());
			printTexts(root);
			// what the app copied from its assets once the TTS engine was ready
			for (String dir : new String[] {MyApp.DIRECTORY_DATA, MyApp.DIRECTORY_SOUNDS})
				System.out.println("== " + dir + ": " + String.join(" ", new File(MyApp.PATH_APP_DIR + dir).list()));
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("== screenshot: target/launcher.png");
		} finally {
			AppHost.stop();
		}
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof Spinner && ((Spinner) view).getSelectedView() != null)
			printTexts(((Spinner) view).getSelectedView());
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
