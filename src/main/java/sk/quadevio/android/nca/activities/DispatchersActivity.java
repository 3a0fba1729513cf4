/*
 * Hosts one dispatchers page in an activity and returns the dispatchers picked on it to the
 * caller. onCreate builds the page and seeds its data bundle from the saved state, the intent's
 * checkable flag and any preselected ids. It then creates and selects the page before showing its
 * layout. Service connection, receiver registration, state saving, dialogs and teardown are each
 * forwarded to the same page.
 */
package sk.quadevio.android.nca.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import sk.quadevio.android.nca.R;
import sk.quadevio.android.nca.pages.MyPage;
import sk.quadevio.android.nca.pages.PageDispatchers;

public class DispatchersActivity extends BindServiceActivity {

	private MyPage pageDispatchers;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		pageDispatchers = new PageDispatchers(
				getText(R.string.dispatchers).toString(), this) {
			@Override
			public void onSelect(long[] selectedDispatchersIds) {
				Intent i = new Intent();
				i.putExtra("selected_dispatchers_ids", selectedDispatchersIds);
				DispatchersActivity.this.setResult(RESULT_OK, i);
				DispatchersActivity.this.finish();
			}
		};

		pageDispatchers.setData(savedInstanceState);
		pageDispatchers.getData().putBoolean("checkable",
				getIntent().getBooleanExtra("checkable", false));
		long[] selectedDispatchersIds = getIntent().getLongArrayExtra(
				"selected_dispatchers_ids");
		// The ids are copied only when the intent carries them; otherwise this key is not set from
		// the intent.
		if (selectedDispatchersIds != null) {
			pageDispatchers.getData().putLongArray("selected_dispatchers_ids",
					selectedDispatchersIds);
		}
		pageDispatchers.onCreatePage();
		pageDispatchers.onPageSelected();
		super.setContentView(pageDispatchers.getLayout());

	}

	@Override
	protected void onDestroy() {
		Log.i("DispatchersActivity", "onDestroy");
		pageDispatchers.onFinish();
		super.onDestroy();
	}

	/* Bind local service */

	@Override
	protected void onServiceIsConnected() {
		super.onServiceIsConnected();
		pageDispatchers.setBoundService(serviceWrapper);
		pageDispatchers.onServiceIsConnected();
	}

	@Override
	protected void onRegisterReceivers() {
		super.onRegisterReceivers();
		pageDispatchers.onRegisterReceivers();
	}

	/* override activity methods */

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		pageDispatchers.onSaveInstanceState(outState);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		return pageDispatchers.onCreateDialog(id, args);
	}

}
