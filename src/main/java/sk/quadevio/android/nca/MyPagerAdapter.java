/*
 * Adapter for the ViewPager that holds an ordered list of MyPage objects and forwards lifecycle
 * events, saved data and dialog requests to each of them. Each page builds its own view when the
 * pager asks for its position, and that view is the key the pager keeps. Positions are list
 * indices, while pages are found by id through a linear scan.
 */
package sk.quadevio.android.nca;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.concurrent.CopyOnWriteArrayList;

import sk.quadevio.android.nca.pages.MyPage;
import sk.quadevio.android.nca.service.MyLog;

// Toto adapter pouzivam ako adapter pre model podstranok
// Vdaka nemu sa jednotlive stranky nacitaju podla potreby

public class MyPagerAdapter extends PagerAdapter {

    /**
     * A copy-on-write list, so loops over it are not disturbed if a page is added or removed while
     * they run.
     */
    private final CopyOnWriteArrayList<MyPage> mPages = new CopyOnWriteArrayList<>();
    public static final int PAGE_NEW = -1;

    private boolean initialized;

    public MyPagerAdapter() {
    }

    @Override
    public Object instantiateItem(View pager, int position) {

        if (pager == null) {
            MyApp.mLog.writeln("pager == null", MyLog.ERROR);
        }

        if (mPages == null) {
            MyApp.mLog.writeln("mPages == null", MyLog.ERROR);
        }

        View view = null;

        if (mPages != null) {

            // The page's view serves as both the child added to the pager and the returned key; a
            // null view is logged and returned as is.
            view = mPages.get(position).onIstantiatePage();

            if (view != null) {
                ((ViewPager) pager).addView(view);
            } else {
                MyApp.mLog.writeln("view == null", MyLog.ERROR);
                MyApp.mLog.writeln("position=" + position, MyLog.ERROR);
            }
        }

        return view;
    }

    @Override
    public void destroyItem(View pager, int position, Object view) {
        ((ViewPager) pager).removeView((View) view);
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Matches because instantiateItem returns the view itself as the key.
        return view.equals(object);
    }

    @Override
    public int getItemPosition(Object object) {
        // nastavim, aby sa na tieto funkcnom pri notifyDataSetChanged
        // volalo na kazdi item funckia instantiateItem
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mPages.get(position).getTitle();
    }

    public MyPage getPage(int position) {
        return mPages.get(position);
    }

    /**
     * Returns the first page with the id, or null if there is none.
     */
    public MyPage getPageByKey(int pageId) {

        for (MyPage page : mPages) {
            if (page.getId() == pageId) {
                return page;
            }
        }

        return null;
    }

    /**
     * Appended at the end; the pager sees it only after notifyDataSetChanged, e.g. from
     * createPages.
     */
    public void addPage(MyPage page) {
        mPages.add(page);
    }

    public void removePage(int pageId) {

        int position = getPositionOfPage(pageId);

        // An unknown id leaves the list untouched; pages after the removed one move down one
        // position.
        if (position > -1) {
            // The page is destroyed before it leaves the list.
            mPages.get(position).onDestroyPage();
            mPages.remove(position);

            // oznam view na aktualizaciu zmien
            notifyDataSetChanged();
        }
    }

    public void createPages() {

        for (MyPage page : mPages) page.onCreatePage();

        // oznam view na aktualizaciu zmien
        notifyDataSetChanged();

        // Set only after every page is created and the pager has been notified.
        initialized = true;
    }

    public void destroyPages() {

        // Cleared before the pages are destroyed.
        initialized = false;

        for (MyPage page : mPages) page.onDestroyPage();
    }

    public void unselectPages() {

        for (MyPage page : mPages) page.onPageUnselected();

    }

    public void onSaveInstanceState() {

        for (MyPage page : mPages) page.onSaveInstanceState(page.getData());
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        for (MyPage page : mPages) page.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Pages are asked in list order, and the first non-null dialog is returned.
     */
    public Dialog createDialog(int dialogId, Bundle bundle) {

        for (MyPage page : mPages) {
            Dialog dialog = page.onCreateDialog(dialogId, bundle);
            if (dialog != null) return dialog;
        }

        return null;
    }


    /**
     * Returns the index in the list, or -1 if no page has the id.
     */
    public int getPositionOfPage(int pageId) {

        int i = 0;

        for (MyPage page : mPages) {

            if (page.getId() == pageId) {
                return i;
            }

            i++;
        }

        return -1;
    }


    /**
     * Returns the live list, not a copy, so changes to it change the adapter.
     */
    public CopyOnWriteArrayList<MyPage> getPages() {
        return mPages;
    }


    public int[] getPagesId() {

        int i = 0;
        // Sized from the list before the loop; the order matches getPagesData.
        int[] pageIds = new int[mPages.size()];

        for (MyPage page : mPages) {
            pageIds[i++] = page.getId();
        }

        return pageIds;
    }


    // nastavim data stranok podla dat ktore dostanem
    public void setPagesData(Bundle[] data) {

        // Bundles are matched to pages by position; e.g. 3 pages and 2 bundles set pages 0 and 1
        // and leave page 2 as it was, and extra bundles are ignored. Null data does nothing.
        if (data == null) return;

        int i = 0;
        for (MyPage page : mPages) {

            if (i < (data.length)) {
                page.setData(data[i]);
                i++;
            }
        }
    }


    public Bundle[] getPagesData() {

        int i = 0;
        // In the same order as getPagesId, so the two arrays pair index by index and can be passed
        // back to setPagesData.
        Bundle[] data = new Bundle[mPages.size()];

        for (MyPage page : mPages) {
            data[i++] = page.getData();
        }

        return data;
    }


    public void finish() {

        for (MyPage page : mPages) page.onFinish();
    }


    public boolean isInitialized() {
        return initialized;
    }
}
