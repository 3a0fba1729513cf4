/*
 * Contract for the main activity: opening pages by id, closing them by index, reaching its pager
 * adapter, and refreshing status and title.
 */
package sk.quadevio.android.nca;

import android.os.Bundle;

import sk.quadevio.android.nca.pages.MyPage;

public interface IMainActivity {

	void closePage(int index);

	MyPage openPage(int pageId, Bundle arguments);

	MyPagerAdapter getPagerAdapter();

	void refreshStatus();

	void refreshTitle();
}
