/*
 * Base class for one screen of the app. It inflates the page layout and holds the hosting
 * Activity, a data Bundle and a bound service wrapper, and it forwards open and close requests to
 * the Activity, which must implement IMainActivity. A subclass implements onCreatePage;
 * onUnregisterReceivers runs on destroy only if onRegisterReceivers was called first.
 * onDestroyPage dismisses the progress dialog, unregisters receivers, and strips drawables and
 * child views; onFinish does the same and also drops the Activity and inflater, after which the
 * page cannot be used again.
 */
package sk.quadevio.android.nca.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import sk.quadevio.android.nca.IMainActivity;
import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.R;
import sk.quadevio.android.nca.service.MyLog;
import sk.quadevio.android.nca.service.ServiceWrapper;

public abstract class MyPage {

  public final static int PAGE_MENU = 0;
  public final static int PAGE_PREFERENCES = 1;
  public final static int PAGE_JOBS = 2;
  public final static int PAGE_NAVIGATION = 4;
  public final static int PAGE_LOG = 7;
  public final static int PAGE_BUSY = 8;
  public final static int PAGE_DISPATCHERS = 16;
  public final static int PAGE_STANDS = 32;
  public final static int PAGE_MESSAGES = 64;
  public final static int PAGE_ORDERS = 128;
  public final static int PAGE_COMPOSE_MESSAGE = 1024;

  public final static String MYPAGE_DATA = "mypage_data";
  public final static String MYPAGE_ID = "mypage_id";

  public final static String EVENT_OPEN_PAGE = "sk.quadevio.nca.pages.OpenPageEvent";
  public final static String EVENT_CLOSE_PAGE = "sk.quadevio.nca.pages.ClosePageEvent";

  protected LayoutInflater mInflater;
  protected View mLayout;
  protected Activity mActivity;
  protected int pageId;
  protected boolean isSelected = false;
  protected String title;
  protected ProgressDialog progressDialog;
  protected Bundle data;
  protected ServiceWrapper serviceWrapper;
  private boolean hasRegisteredReceivers;

  public MyPage(String title, Activity activity) {
    this.title = title;
    this.mActivity = activity;
    this.data = new Bundle();
    mInflater = (LayoutInflater) mActivity
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @SuppressLint("InflateParams")
  protected boolean initialiseLayout() {
    return initialiseLayout(R.layout.page_mypage);
  }

  @SuppressLint("InflateParams")
  protected boolean initialiseLayout(int layoutPageId) {

    mLayout = null;
    // Returns false with mLayout left null when inflation fails. The exit button is optional in
    // the layout and, when present, closes this page. A fresh spinner progress dialog is built on
    // every call.
    try {
      mLayout = mInflater.inflate(layoutPageId, null);
    } catch (InflateException e) {
      MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
      return false;
    }

    Button btnExit = (Button) mLayout.findViewById(R.id.btnExit);
    if (btnExit!=null)
      btnExit.setOnClickListener(v -> closePage());

    progressDialog = new ProgressDialog(mActivity);
    progressDialog
        .setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progressDialog.setMessage(mActivity.getText(R.string.wait_please));
    progressDialog.setIndeterminate(true);
    return true;
  }

  /**
   * Only sets the flag that makes onDestroyPage call onUnregisterReceivers; a subclass overriding
   * it must call super.
   */
  public void onRegisterReceivers() {
    hasRegisteredReceivers=true;
  }

  public void onDestroyPage() {
    MyApp.mLog.writeln("Uvolnujem prostriedky volby id:" + pageId, MyLog.DEBUG);
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
    if (hasRegisteredReceivers)
      onUnregisterReceivers();
    unbindDrawables(mLayout);
    // Clearing the flag stops a second destroy from unregistering twice.
    hasRegisteredReceivers = false;
    mLayout = null;
  }

  /**
   * Walks the view tree, clearing each background drawable's callback and then removing children
   * once they are visited. AdapterView children are left in place because
   * AdapterView.removeAllViews throws UnsupportedOperationException.
   */
  private void unbindDrawables(View view) {
    if (view.getBackground() != null) {
      view.getBackground().setCallback(null);
    }
    if (view instanceof ViewGroup) {
      ViewGroup viewGroup = (ViewGroup) view;
      for (int i = 0; i < viewGroup.getChildCount(); i++) {
        unbindDrawables(viewGroup.getChildAt(i));
      }
      if (!(viewGroup instanceof AdapterView<?>)) {
        viewGroup.removeAllViews();
      }
    }
  }

  /**
   * Volana pri vytvarani stranky
   */
  public abstract void onCreatePage();
  protected void onUnregisterReceivers() {}

  public void onSaveInstanceState(Bundle outState) {}

  public View onIstantiatePage() {
    return mLayout;
  }

  public void onPageSelected() {
    isSelected = true;
  }

  public void onPageUnselected() {
    isSelected = false;
  }

  /**
   * After this the Activity reference is null, so openPage, closePage and setTitle can no longer
   * be called.
   */
  public void onFinish() {
    onDestroyPage();
    mLayout = null;
    mInflater = null;
    mActivity = null;
  }

  public void onServiceIsConnected() {
  };

  /**
   * The pageId parameter names the page to open, whereas closePage passes this page's own pageId
   * field.
   */
  protected synchronized void openPage(int pageId, Bundle data) {
    ((IMainActivity) mActivity).openPage(pageId, data);
  }

  protected synchronized void closePage() {
    ((IMainActivity) mActivity).closePage(pageId);
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
    ((IMainActivity) mActivity).refreshTitle();
  }

  public View getLayout() {
    return mLayout;
  }

  public int getId() {
    return pageId;
  }

  public Bundle getData() {
    return data;
  }

  public void setData(Bundle data) {
    // A null Bundle is replaced by an empty one, so getData never returns null.
    this.data = data == null ? new Bundle() : data;
  }

  public void setBoundService(ServiceWrapper serviceWrapper) {
    this.serviceWrapper = serviceWrapper;
  }

  public boolean hasOptionMenu() {
    return false;
  }

  public Dialog onCreateDialog(int id, Bundle bundle) {
    return null;
  }

  public void onRefreshPage() {}

  public boolean onOptionsItemSelected(MenuItem item) {
    return false;
  }

  public void onPrepareOptionsMenu(Menu menu) {
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {};
}
