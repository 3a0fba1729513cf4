package sk.quadevio.android.nca.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.view.View;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sk.quadevio.android.nca.AppHost;
import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.R;
import sk.quadevio.android.nca.service.db.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Before
	public void setUp() throws Exception {
		AppHost.start();
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	@Test
	public void startsWithListsFromServerAndHidesLoginWithoutLicenceKey() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
		assertNotNull(MyApp.mDbHelper);
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertTrue(AppHost.pumpUntil(() -> MyApp.mDbHelper.getCursorCars(null).getCount() == 2
				&& MyApp.mDbHelper.getCursorDrivers(null).getCount() == 2, 20000));
		ContentValues allowed = new ContentValues();
		allowed.put("permission", 1);
		MyApp.mDbHelper.getWritableDatabase().update(DatabaseHelper.TABLE_CARS, allowed, "_id = ?", new String[] {"5"});
		MyApp.mDbHelper.getWritableDatabase().update(DatabaseHelper.TABLE_DRIVERS, allowed, null, null);

		activity.getAllLists();
		Spinner cars = activity.findViewById(R.id.spinnerCar);
		Spinner drivers = activity.findViewById(R.id.spinnerDriver);
		assertTrue(AppHost.pumpUntil(() -> cars.getCount() == 1 && drivers.getCount() == 2, 20000));
		assertTrue(AppHost.server.getReceived().stream().filter(r -> r.startsWith("getlst;")).count() == 2);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnLogin).getVisibility());
	}
}
