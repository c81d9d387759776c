/*
 * Hosts a Cordova web view as the app's main screen inside a native layout with top, bottom and
 * slide menus, and runs a self-update check before any web page loads. onCreate configures the web
 * view and layout, then a background CheckVersionRunnable fetches version info and posts a message
 * choosing a forced update, a forced notice, an optional update or a direct start. Worker threads
 * mostly reach the UI through the handler's message codes, and handleMessage drives the dialogs,
 * the progress bar and the loading popup. The download path writes the package to
 * UpdateSoftUtil.APK_STORE, checks its length and signing, opens the system installer and then
 * ends the process. A static reference to the running instance lets other code reach the handler
 * and the navigation helpers.
 */
package com.newland.dsales.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.newland.dsales.R;
import com.newland.dsales.main.bankselection.BankListActivity;
import com.newland.dsales.model.NavigationModel;
import com.newland.dsales.plugin.util.ConfigManage;
import com.newland.dsales.plugin.util.DeviceJudge;
import com.newland.dsales.plugin.util.InfoCtxUtil;
import com.newland.dsales.plugin.util.JSONUtil;
import com.newland.dsales.plugin.util.ResourceUtil;
import com.newland.dsales.plugin.util.SoftVersionInfo;
import com.newland.dsales.plugin.util.StoreUtil;
import com.newland.dsales.plugin.util.StreamModel;
import com.newland.dsales.plugin.util.UpdateSoftUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Map;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.DroidGap;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * Extends Cordova's DroidGap activity and receives native bottom-menu selections through
 * onItemSelected.
 */
public class PluginActivity extends DroidGap implements OnMenuItemClickEvent {

    /**
     * Set by CheckVersionRunnable: false for a forced update, true for a forced notice or an
     * optional update. download() reads it to decide whether the non-WiFi dialog offers skipping
     * into the app or only exiting. It is false until a check assigns it.
     */
    private static boolean isCompatible;

    public static final String CLOSE_PLUGIN_MESSAGE_ID = "close_plugin_message_id";

    /**
     * NIWebView created in onCreate before init, so its user agent can be changed; every page load
     * in this class goes through it.
     */
    private CordovaWebView cordovaview;

    private static final String TAG = PluginActivity.class
            .getName();

    public static final int INSTALL_REQ_CODE = 2;

    public static final int WIFI_SET_REQ_CODE = 1;

    /**
     * The constants from here to MALL_PRE are message.what values for handler. A value with no
     * case in handleMessage falls to default and is ignored.
     */
    public static final int START_FUNCTION = 1;

    public static final int FORCE_UPDATE = 2;

    public static final int FORCE_NOTIFY = 3;

    public static final int NOTIFY_UPDATE = 4;

    public static final int DOWNLOAD = 5;

    public static final int BEGIN_DOWNLOAD = 6;

    public static final int DOWNLOAD_ING = 7;

    public static final int DOWN_ERROR = 8;

    public static final int DOWN_CANCEL = 9;

    public static final int INSTALL = 10;

    public static final int ERROR = 11;

    public static final int SHOW_DIALOG = 12;

    public static final int SHOW_NO_TEXT_DIALOG = 13;

    public static final int DISMISS_DIALOG = 14;

    public static final int UPDATE_MENU = 15;

    public static final int ALERT_MSG = 16;

    public static final int CHECK_VERSION_NOTIFY = 17;

    public static final int SHOW_SLIDE_MENU = 18;

    public static final int HIDE_SLIDE_MENU = 19;

    public static final int SHOW_TAB_BAR = 20;

    public static final int HIDE_TAB_BAR = 21;

    public static final int MY_WALLET_PRE = 22;

    public static final int HOME_PRE = 23;

    public static final int MALL_PRE = 24;

    /**
     * Request code for BankListActivity; onActivityResult sends its result to
     * onBankSelectionFinishedEvent. It must stay distinct from WELCOME_REQ.
     */
    public static final int SEARCH_RESULT = 998;

    /**
     * Multiplied by 1000 in onCreate, so the loadUrlTimeoutValue property becomes 60000
     * milliseconds.
     */
    public static final int TIME_OUT_SECONDS = 60;

    /**
     * Request code for WelcomeActivity; only a RESULT_OK result with this code loads the home page
     * after a first run or an upgrade.
     */
    public static final int WELCOME_REQ = 1001;

    /**
     * Set by showBankSelectionList and null before that; each later call replaces it, so only the
     * most recent caller gets the SEARCH_RESULT outcome.
     */
    private OnBankSelectionFinishedEvent onBankSelectionFinishedEvent;

    /**
     * A new progress dialog is created by each beginDown; downloadIng, downloadFail and install
     * then use whichever one was created last.
     */
    private ProgressDialog pBar;

    /**
     * Full-screen loading popup. At most one is tracked: showLoadingDialog dismisses any visible
     * one before creating another, and dismissDialog clears the field.
     */
    private PopupWindow popWindow;

    /**
     * Filled from the JSON of an UPDATE_MENU message and passed to mainLayout.
     */
    private Map<String, String> mytopmenus;

    public static final String LOCAL_STR = "local://";

    /**
     * Set to true by the progress dialog's cancel listener on the UI thread and polled by the
     * download thread before each read. downloadFile resets it to false at the start of every
     * download.
     */
    private boolean cancelDownload;

    /**
     * Created in onCreate after init; the handler cases and the menu helpers act on it.
     */
    private MainLayout mainLayout;

    private NavigationModel navigationModel;

    /**
     * Assigned in onCreate to the newest instance; getPluginActivity returns null until the first
     * onCreate has run.
     */
    public static PluginActivity pluginActivity;

    public static PluginActivity getPluginActivity() {
        return pluginActivity;
    }

    public MainLayout getMainLayout() {
        return mainLayout;
    }

    /**
     * Built when the activity is constructed on the main thread, so handleMessage runs there even
     * when a worker thread sends the message.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case START_FUNCTION:
                    startFunction();
                    break;
                case FORCE_UPDATE:
                    // For the three version codes, obj is the SoftVersionInfo put there by
                    // sendVersionMessage.
                    forceUpdate((SoftVersionInfo) message.obj);
                    break;
                case FORCE_NOTIFY:
                    forceNotify((SoftVersionInfo) message.obj);
                    break;
                case NOTIFY_UPDATE:
                    notifyUpdate((SoftVersionInfo) message.obj);
                    break;
                case DOWNLOAD:
                    // obj is the package URL string sent by the String overload of
                    // sendVersionMessage.
                    download((String) message.obj);
                    break;
                case DOWNLOAD_ING:
                    // arg1 is the running total of bytes written so far.
                    downloadIng(message.arg1);
                    break;
                case BEGIN_DOWNLOAD:
                    // arg1 is the total length in bytes reported by the stream.
                    beginDown(message.arg1);
                    break;
                case DOWN_ERROR:
                    // obj carries the download URL, so the retry button can send DOWNLOAD again
                    // with the same address.
                    errorDeal(DOWN_ERROR, message.obj, message.arg1);
                    break;
                case DOWN_CANCEL:
                    cancelDown();
                    break;
                case INSTALL:
                    install();
                    break;
                case ERROR:
                    errorDeal(ERROR, null, message.arg1);
                    break;
                case SHOW_DIALOG:
                    showLoadingDialog(false);
                    break;
                case SHOW_NO_TEXT_DIALOG:
                    showLoadingDialog(true);
                    break;
                case DISMISS_DIALOG:
                    dismissDialog();
                    break;
                case UPDATE_MENU:
                    // obj must be non-null. Its JSON is parsed twice, once into the menu map and
                    // once into the menu names, and both results go to mainLayout.
                    mytopmenus = JSONUtil.JsonToTopMenu(message.obj.toString());
                    mainLayout.updateTopMenu(mytopmenus);
                    String[] menuNames = JSONUtil.JsonToTopMenuName(message.obj.toString());
                    mainLayout.updateTopMenuName(menuNames);
                    root.setBackgroundColor(Color.WHITE);
                    break;
                case ALERT_MSG:
                    // arg1 is a string resource id used as the dialog title; obj becomes the
                    // message text.
                    showMsg(message.arg1, message.obj.toString());
                    break;
                case CHECK_VERSION_NOTIFY:
                    newVersionNotify((SoftVersionInfo) message.obj);
                    break;
                case MY_WALLET_PRE:
                    setBottomMenuSelected(MenuItem.MY_WALLET);
                    break;
                case HOME_PRE:
                    setBottomMenuSelected(MenuItem.HOME);
                    break;
                case MALL_PRE:
                    setBottomMenuSelected(MenuItem.MALL);
                    break;
                case SHOW_SLIDE_MENU:
                    mainLayout.showSlideMenu();
                    break;
                case HIDE_SLIDE_MENU:
                    mainLayout.hideSlideMenu();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run first because the property setters and init below depend on the
        // DroidGap state it sets up.
        super.onCreate(savedInstanceState);
        // The web view is created before init so its settings, including the user agent, can be
        // changed first.
        cordovaview = new NIWebView(this);
        // Published early so DeviceJudge.isTablet below can receive the instance.
        pluginActivity = this;
        Config.init(this);
        System.out.println(getWindowManager().getDefaultDisplay().getHeight());
        System.out.println(getWindowManager().getDefaultDisplay().getWidth());
        UpdateSoftUtil.initParam(this);
        ResourceUtil.initParam(this);
        super.setIntegerProperty("loadUrlTimeoutValue", TIME_OUT_SECONDS * 1000);
        super.setStringProperty("errorUrl", "file:///android_asset/www/error.html");
        super.setIntegerProperty("splashscreen", R.drawable.bg_default);
        super.setStringProperty("loadingDialog", super.getString(R.string.loading_dialog_info));
        super.setStringProperty("loadingPageDialog", super.getString(R.string.loading_dialog_info));
        String sysUA = cordovaview.getSettings().getUserAgentString();
        String version = ConfigManage.getVerName(getContext());
        // Tablets get " cibclient/android/<version name>" added to the system user agent. On other
        // devices a non-dismissable-by-button exit dialog is shown, but onCreate still finishes
        // its setup underneath.
        if (DeviceJudge.isTablet(pluginActivity)) {
            cordovaview.getSettings().setUserAgentString(sysUA + " cibclient/android/" + version);    //设置UA
        } else {
            forceExit();
        }
        // API level 11 and later use PluginWebViewClientFor11; older versions use
        // PluginWebViewClient. Both share the same Cordova chrome client.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {  //android 3.0 以后
            super.init(cordovaview, new PluginWebViewClientFor11(this, cordovaview), new CordovaChromeClient(this, cordovaview));
        } else {
            super.init(cordovaview, new PluginWebViewClient(this, cordovaview), new CordovaChromeClient(this, cordovaview));
        }
        // The native layout is built after init. The inherited root view, which holds the web
        // view, is then placed into the main_web container.
        mainLayout = new MainLayout(this, this);
        super.setContentView(mainLayout.getMainLayout());
        RelativeLayout mainWeb = (RelativeLayout) mainLayout.getMainLayout().findViewById(R.id.main_web);
        mainWeb.addView(root);
        // The web view itself is transparent, so the white root shows through until a page paints.
        appView.setBackgroundColor(Color.TRANSPARENT);
        root.setBackgroundColor(Color.WHITE);
        // No page is loaded here. The first load waits for START_FUNCTION from the update check,
        // or for the welcome screen's result.
        startUpdateSoft();
        checkDeleteInstallFile();
    }

    /**
     * Compares the installed version name with the stored LOCAL_VERSION. On a first run or after
     * an upgrade it stores the new name and opens WelcomeActivity, and the home page is loaded
     * later in onActivityResult. For example, stored "1.0" and installed "1.1" shows the welcome
     * screen once and saves "1.1". If the two names are equal, it loads the home page and shows
     * the bottom menu directly.
     */
    private void showWelComeActivity() {
        if (!ConfigManage.getVerName(this).equals(StoreUtil.get(this, SoftVersionInfo.LOCAL_VERSION))) {
            StoreUtil.save(this, SoftVersionInfo.LOCAL_VERSION, ConfigManage.getVerName(this));
            startActivityForResult(new Intent(this, WelcomeActivity.class), WELCOME_REQ);
            overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
            return;
        }
        cordovaview.loadUrl(InfoCtxUtil.getCtx(getContext()));
        mainLayout.showBottomMenu();
        mainLayout.hideBg();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Each result is routed by its request code. Codes other than SEARCH_RESULT and
        // WELCOME_REQ are ignored.
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case SEARCH_RESULT:
                // Only RESULT_OK with extras passes key and value to the callback. A missing
                // intent, missing extras or any other result code calls cancel instead. The
                // callback must already have been set by showBankSelectionList.
                if (resultCode == Activity.RESULT_OK) {
                    if (intent != null && intent.getExtras() != null) {
                        Bundle tempBundle = intent.getExtras();
                        String key = tempBundle.getString("key");
                        String value = tempBundle.getString("value");
                        onBankSelectionFinishedEvent.onBankSelected(key, value);
                    } else {
                        onBankSelectionFinishedEvent.cancel();
                    }
                } else {
                    onBankSelectionFinishedEvent.cancel();
                }
                break;
            case WELCOME_REQ:
                // Any result other than RESULT_OK leaves the web view without a page and the
                // bottom menu hidden.
                if (resultCode == Activity.RESULT_OK) {
                    cordovaview.loadUrl(InfoCtxUtil.getCtx(getContext()));
                    Log.d(TAG, "onActivityResult");
                    mainLayout.showBottomMenu();
                    mainLayout.hideBg();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each call starts a new version-check thread. It is called from onCreate, from the retry
     * button in errorDeal, and after a cancelled download.
     */
    private void startUpdateSoft() {
        new Thread(new CheckVersionRunnable()).start();
    }

    /**
     * 删除下载的安装包更新文件
     */
    private void checkDeleteInstallFile() {
        // A leftover package is deleted only when both its version name and its version code match
        // the installed app, meaning that update is already installed. A file with any other
        // version is kept. If the file cannot be parsed, the resulting exception is logged and the
        // file stays.
        if (UpdateSoftUtil.APK_STORE.exists()) {
            try {
                PackageManager pm = super.getPackageManager();
                PackageInfo info = pm.getPackageArchiveInfo(UpdateSoftUtil.APK_STORE.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                if (info.versionName.equals(ConfigManage.getVerName(this)) && info.versionCode == ConfigManage.getVerCode(this)) {
                    UpdateSoftUtil.APK_STORE.delete();
                }
            } catch (Exception e) {
                Log.e(TAG, "解析文件失败", e);
            }
        }
    }

    /**
     * 发送SoftVersion对象
     *
     * @param what
     * @param softVersionInfo 软件版本信息数据对象
     */
    public void sendVersionMessage(int what, SoftVersionInfo softVersionInfo) {
        // Can be called from any thread; the handler delivers the SoftVersionInfo on its own
        // thread.
        Message message = new Message();
        message.what = what;
        message.obj = softVersionInfo;
        handler.sendMessage(message);
    }

    /**
     * 发送字符串对象
     *
     * @param what
     * @param url
     */
    private void sendVersionMessage(int what, String url) {
        // Used for DOWNLOAD, where obj is the package URL.
        Message message = new Message();
        message.what = what;
        message.obj = url;
        handler.sendMessage(message);
    }

    /**
     * 下载过程发送下载文件的信息
     */
    private void sendDownloadMessage(int what, int downloadStep) {
        // arg1 is an int, so byte counts are carried as ints.
        Message message = new Message();
        message.what = what;
        message.arg1 = downloadStep;
        handler.sendMessage(message);
    }

    private void sendErrorMessage(int what, int errorId) {
        sendErrorMessage(what, null, errorId);
    }

    /**
     * obj is set only for a non-null param, so an ERROR message sent through the two-argument
     * overload has a null obj.
     */
    private void sendErrorMessage(int what, Object param, int errorId) {
        Message message = new Message();
        message.what = what;
        message.arg1 = errorId;
        if (param != null) {
            message.obj = param;
        }
        handler.sendMessage(message);
    }

    /**
     * 处理错误信息
     *
     * @param errorType
     * @param msgId   错误id
     */
    private void errorDeal(final int errorType, final Object param, int msgId) {
        // Shows an error dialog whose message is the given string id. Exit ends the process. Try
        // again depends on errorType: ERROR reruns the version check, and DOWN_ERROR posts
        // DOWNLOAD again with the URL in param.
        new AlertDialog.Builder(this).setTitle(R.string.main_overtime_title)//
                .setMessage(msgId).setPositiveButton(R.string.main_overtime_exit, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                exitSystem();
            }
        }).setNegativeButton(R.string.main_overtime_try_again, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any other errorType makes the try-again button do nothing.
                if (errorType == ERROR) {
                    startUpdateSoft();
                } else if (errorType == DOWN_ERROR) {
                    sendVersionMessage(DOWNLOAD, (String) param);
                }
            }
        }).show();
    }

    /**
     * Shows a one-button alert; title is a string resource id and msg is literal text.
     */
    private void showMsg(int title, String msg) {
        new AlertDialog.Builder(this).setTitle(title)//
                .setMessage(msg).setPositiveButton(R.string.msg_sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * 下载文件中的处理
     *
     * @param downloadStep
     */
    private void downloadIng(int downloadStep) {
        // Progress is shown in whole KiB to match setMax in beginDown. For example, 5,120 bytes
        // received shows 5, and 1,000 bytes shows 0.
        pBar.setProgress(downloadStep / 1024);
    }

    /**
     * 取消下载
     */
    private void cancelDown() {
        // Removes the partial file and restarts the version check, so the same update dialog is
        // offered again.
        deleteInstallFile();
        startUpdateSoft();
    }

    /**
     * 开始下载
     *
     * @param max
     */
    private void beginDown(int max) {
        // max is the length in bytes, and the bar works in KiB. For example, 3,145,728 bytes gives
        // a max of 3072. A file under 1024 bytes gives a max of 0. Cancelling the dialog only sets
        // cancelDownload; the download thread notices the flag on its next loop.
        pBar = new ProgressDialog(this);
        pBar.setTitle(R.string.main_download_dialog_title);
        pBar.setMessage(super.getString(R.string.main_download_dialog_message));
        pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                cancelDownload = true;
            }
        });
        pBar.setMax(max / 1024);
        pBar.setProgress(0);
        pBar.show();
    }

    /**
     * 下载软件安装包
     *
     * @param apkUrl
     */
    private void download(final String apkUrl) {
        // The download starts at once when WiFi is connected. Otherwise a dialog that cannot be
        // dismissed by back asks whether to continue over another connection.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo.State wifiState = networkInfo.getState();
        if (wifiState == NetworkInfo.State.CONNECTED) {
            downloadFile(apkUrl);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.main_download_wifi_title)//
                    .setMessage(super.getString(R.string.main_download_wifi_notice));
            builder.setCancelable(false);
            // isCompatible picks the second choice: start the app without updating, or exit, as it
            // does after a forced update.
            if (isCompatible) {
                builder.setPositiveButton(R.string.main_download_wifi_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.sendEmptyMessage(START_FUNCTION);
                    }
                });
            } else {
                builder.setPositiveButton(R.string.main_update_soft_exit, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exitSystem();
                    }
                });
            }
            // Continue starts the download on the current connection.
            builder.setNegativeButton(R.string.main_download_wifi_continue, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    downloadFile(apkUrl);
                }
            }).show();
        }
    }

    /**
     * 下载文件方法
     *
     * @param apkUrl
     */
    private void downloadFile(final String apkUrl) {
        // The download runs on its own thread and reports to the UI only through handler messages
        // or the helpers it calls.
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream inputStream = null;
                FileOutputStream fileOutputStream = null;
                try {
                    cancelDownload = false;
                    /**
                     * 之前 spinner 已经关闭 先把 spinner提示打开
                     */
                    handler.sendEmptyMessage(SHOW_NO_TEXT_DIALOG);
                    StreamModel streamModel = UpdateSoftUtil.getInputStream(apkUrl);
                    handler.sendEmptyMessage(DISMISS_DIALOG);
                    inputStream = streamModel.in;
                    if (inputStream != null) {
                        // The progress dialog appears only after the stream is open, so its max
                        // comes from the reported length.
                        sendDownloadMessage(BEGIN_DOWNLOAD, streamModel.length);
                        fileOutputStream = new FileOutputStream(UpdateSoftUtil.APK_STORE);
                        // The file is read in 1 KiB chunks. Each chunk writes to APK_STORE and
                        // posts the cumulative count as a progress message.
                        byte[] buffer = new byte[1024];
                        int count = 0;
                        int tempLen;
                        // The loop ends when the stream is exhausted or when the user cancels the
                        // progress dialog.
                        while (!cancelDownload) {
                            if ((tempLen = inputStream.read(buffer)) != -1) {
                                fileOutputStream.write(buffer, 0, tempLen);
                                count += tempLen;
                                sendDownloadMessage(DOWNLOAD_ING, count);
                            } else {
                                break;
                            }
                        }
                        fileOutputStream.flush();
                        if (!cancelDownload) {
                            // Success needs both the exact byte count and a matching package
                            // identity. For example, a reported length of 1000 with 900 bytes
                            // received counts as a failure and the file is deleted. Only a match
                            // posts INSTALL.
                            if (count != streamModel.length || !isInstallFileFromThisApp()) {
                                downloadFail(apkUrl);
                            } else {
                                handler.sendEmptyMessage(INSTALL);
                            }
                        } else {
                            // DOWN_CANCEL deletes the partial file and reruns the version check.
                            handler.sendEmptyMessage(DOWN_CANCEL);
                        }
                    } else {
                        downloadFail(apkUrl);
                    }
                } catch (Exception e) {
                    // The popup is dismissed here as well, because the exception may come from
                    // getInputStream before the dismiss above ran.
                    Log.e(TAG, "下载安装文件失败", e);
                    handler.sendEmptyMessage(DISMISS_DIALOG);
                    downloadFail(apkUrl);
                } finally {
                    // Both streams are closed whether the download succeeded, failed or was
                    // cancelled; a close error is only logged.
                    try {
                        if (fileOutputStream != null) {
                            fileOutputStream.close();
                        }
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "读写SD卡异常", e);
                    }
                }
            }
        }).start();
    }

    /**
     * 校验安装包与当前应用的包名及签名一致
     */
    private boolean isInstallFileFromThisApp() {
        // The downloaded package must have this app's package name. When the archive reports
        // signatures, the arrays must equal the installed app's signatures element by element. An
        // archive that reports no signatures passes on the name check alone. An unparsable archive
        // (null info) or any exception returns false.
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(UpdateSoftUtil.APK_STORE.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            if (archive.signatures != null && archive.signatures.length > 0) {
                PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
                return Arrays.equals(archive.signatures, installed.signatures);
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "解析文件失败", e);
            return false;
        }
    }

    /**
     * 下载文件失败
     */
    private void downloadFail(String downloadUrl) {
        // Runs on the download thread. It dismisses any progress bar, deletes the file and posts
        // DOWN_ERROR with the URL so errorDeal can offer a retry.
        if (pBar != null && pBar.isShowing()) {
            pBar.dismiss();
        }
        deleteInstallFile();
        sendErrorMessage(DOWN_ERROR, downloadUrl, R.string.main_downerror_message);
    }

    /**
     * 安装文件
     */
    private void install() {
        // The work is posted to the handler's thread because it touches pBar and starts an
        // activity.
        handler.post(new Runnable() {
            public void run() {
                pBar.cancel();
                update();
            }
        });
    }

    private void update() {
        // Opens the system installer on APK_STORE with the Android package MIME type, then ends
        // this process through exitSystem.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(UpdateSoftUtil.APK_STORE), "application/vnd.android.package-archive");
        super.startActivity(intent);
        exitSystem();
    }

    /**
     * A missing file is skipped, so this can be called after any outcome.
     */
    private void deleteInstallFile() {
        if (UpdateSoftUtil.APK_STORE.exists()) {
            UpdateSoftUtil.APK_STORE.delete();
        }
    }

    /**
     * 启动功能
     */
    private void startFunction() {
        // Every path that lets the user into the app ends here through START_FUNCTION.
        showWelComeActivity();
    }


    private boolean isUrlWhite(String url) {
        return (!url.startsWith("http://") && !url.startsWith("https://")) || Config.isUrlWhiteListed(url);
    }

    /**
     * A rejected URL is logged and the web view's current load is stopped instead.
     */
    private void loadInWebview(String url) {
        if (isUrlWhite(url)) {
            cordovaview.loadUrl(url);
        } else {
            Log.e("blacklist", url);
            cordovaview.stopLoading();
        }
    }

    /**
     * 创建软件版本信息的dialog
     *
     * @param softVersionInfo 软件版本信息
     * @return AlertDialog.Builder
     */
    private AlertDialog.Builder createSoftVersionDialog(SoftVersionInfo softVersionInfo) {
        // Hides the loading popup and builds a dialog that cannot be cancelled, so the user must
        // press one of the buttons each caller adds.
        handler.sendEmptyMessage(DISMISS_DIALOG);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(softVersionInfo.content);
        builder.setTitle(R.string.main_update_soft_dialog_title);
        builder.setCancelable(false);
        return builder;
    }

    /**
     * 强制提醒
     *
     * @param softVersionInfo
     */
    private void forceNotify(final SoftVersionInfo softVersionInfo) {
        // A forced notice: the user may download the update or carry on into the app, but cannot
        // ignore this version.
        createSoftVersionDialog(softVersionInfo).setNeutralButton(R.string.main_update_soft_sure, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                sendVersionMessage(DOWNLOAD, softVersionInfo.url);
            }
        }).setPositiveButton(R.string.main_update_soft_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                handler.sendEmptyMessage(START_FUNCTION);
            }
        }).show();
    }

    /**
     * 可选升级
     *
     * @param softVersionInfo
     */
    private void notifyUpdate(final SoftVersionInfo softVersionInfo) {
        // An optional update has three choices: download, ignore, or cancel. Ignore stores the
        // version under IGNORE_VERSION before entering the app; cancel only enters the app.
        createSoftVersionDialog(softVersionInfo).setNeutralButton(R.string.main_update_soft_sure, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                sendVersionMessage(DOWNLOAD, softVersionInfo.url);
            }
        }).setNegativeButton(R.string.main_update_soft_ignore, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // 记录已忽略的版本
                StoreUtil.save(PluginActivity.this, SoftVersionInfo.IGNORE_VERSION, softVersionInfo.getVersion());
                handler.sendEmptyMessage(START_FUNCTION);
            }
        }).setPositiveButton(R.string.main_update_soft_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                handler.sendEmptyMessage(START_FUNCTION);
            }
        }).show();
    }

    /**
     * 强制升级
     *
     * @param softVersionInfo
     */
    private void forceUpdate(final SoftVersionInfo softVersionInfo) {
        // A forced update offers only download or exit, so no button leads into the app.
        createSoftVersionDialog(softVersionInfo).setNeutralButton(super.getString(R.string.main_update_soft_sure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                sendVersionMessage(DOWNLOAD, softVersionInfo.url);
            }
        }).setPositiveButton(R.string.main_update_soft_exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                exitSystem();
            }
        }).show();
    }

    /**
     * 进入主界面之后的新版本检查
     *
     * @param softVersionInfo
     */
    private void newVersionNotify(final SoftVersionInfo softVersionInfo) {
        // Unlike the other update dialogs, cancel here only closes the dialog and does not post
        // START_FUNCTION.
        createSoftVersionDialog(softVersionInfo).setNeutralButton(R.string.main_update_soft_sure, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                sendVersionMessage(DOWNLOAD, softVersionInfo.url);
            }
        }).setPositiveButton(R.string.main_update_soft_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, android.view.MenuItem item) {
        if (item.getItemId() == R.id.menu_main_set) {
            gotoSetCenter();
        } else if (item.getItemId() == R.id.menu_main_exit) {
            confirmExit();
        }
        return super.onMenuItemSelected(featureId, item);
    }

    public void gotoSetCenter() {
        Intent intent = new Intent();
        intent.setClass(this, SystemSetActivity.class);
        startActivity(intent);
    }

    public void confirmExit() {
        // Exit here waits for confirmation; cancel only closes the dialog.
        new AlertDialog.Builder(this).setTitle(R.string.main_exit_title)//
                .setMessage(R.string.main_exit_message)//
                .setNeutralButton(super.getString(R.string.main_exit_sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        exitSystem();
                    }
                }).setPositiveButton(R.string.main_exit_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    public void forceExit() {
        // Offers only an exit button, which ends the process through exitSystem.
        new AlertDialog.Builder(this).setTitle(R.string.main_exit_title)//
                .setMessage(R.string.main_force_exit_message)//
                .setNeutralButton(super.getString(R.string.main_exit_sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        exitSystem();
                    }
                }).show();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }


    /**
     * Runs on the handler's thread and clears the field so a later show starts fresh.
     */
    private void dismissDialog() {
        if (popWindow != null && popWindow.isShowing()) {
            popWindow.dismiss();
            popWindow = null;
        }
    }

    /**
     * @param hideTitle true 隐藏文字提示，false 显示文字提示
     */
    private void showLoadingDialog(final boolean hideTitle) {
        // Posted to the UI thread so it can be called from anywhere. Any visible popup is
        // replaced, and nothing is shown while the activity is finishing. The popup is focusable
        // and fills the screen, so it takes touches until it is dismissed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (popWindow != null && popWindow.isShowing()) {
                    popWindow.dismiss();
                    popWindow = null;
                }
                if (!isFinishing()) {
                    LayoutInflater inflater = LayoutInflater.from(PluginActivity.this);
                    View loadingView = inflater.inflate(R.layout.loading_dialog, null);
                    if (hideTitle) {
                        loadingView.findViewById(R.id.loading_dialog_title).setVisibility(View.GONE);
                    }
                    popWindow = new PopupWindow(loadingView, ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT, true);
                    popWindow.showAtLocation(root, Gravity.CENTER, 0, 0);
                    popWindow.update();
                }
            }
        });
    }

    @Override
    public void spinnerStart(String title, String message) {
        // Cordova's spinner requests are mapped to the untitled popup; the title and message
        // arguments are not used.
        handler.sendEmptyMessage(SHOW_NO_TEXT_DIALOG);
    }

    @Override
    public void spinnerStop() {
        handler.sendEmptyMessage(DISMISS_DIALOG);
    }


    private boolean isHomePage() {
        // True only when the current URL string exactly equals the context URL from InfoCtxUtil.
        return InfoCtxUtil.getCtx(getContext()).equals(cordovaview.getUrl());
    }


    public void exitSystem() {
        // After a one-second pause on a separate thread, it clears the cache, finishes the
        // activity, kills the process and calls System.exit.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(1000);//使其休眠1秒
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                clearCache();
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        }).start();
    }

    public void loadUrlStr(String urlStr) {
        if (urlStr != null) {
            if (urlStr.startsWith("http://") || urlStr.startsWith("https://")) {
                loadInWebview(urlStr);
            } else if (urlStr.startsWith(LOCAL_STR)) {
                loadInWebview(urlStr.replace(LOCAL_STR, "file:///android_asset/www/"));
            } else {
                String currUrl = cordovaview.getUrl();
                try {
                    URI currURI = new URI(currUrl);
                    if (currURI.getScheme().equals("http") || currURI.getScheme().equals("https")) {
                        loadInWebview(currURI.getScheme() + "://"
                                + currURI.getHost() + (currURI.getPort() == -1 ? "" : ":" + currURI.getPort())
                                + urlStr);
                    }
                } catch (Exception e) {
                    Log.e("Exception", "error", e);
                }
            }
        }
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Every later send and post reads the field, so after this call worker messages go to the new
     * handler and the built-in cases stop running.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.e("onConfigurationChanged", "横屏");
        } else {
            Log.e("onConfigurationChanged", "竖屏");
        }
    }

    @Override
    public void onItemSelected(MenuItem which) {
        Log.e("on item selected", "which " + which);
        switch (which) {
            case INDEX:
                cordovaview.loadUrl(InfoCtxUtil.getCtx(getContext()));
                break;
            case HOME:
                cordovaview.loadUrl(InfoCtxUtil.getCtx(getContext()));
                break;
            case MY_WALLET:
                cordovaview.loadUrl(InfoCtxUtil.getCtx(getContext()) + "/financing/myaccount/myAcctInfo.do");
                break;
            case SET_CENTER:
                gotoSetCenter();
                break;
            case FINLIST:
                cordovaview.loadUrl(mainLayout.getMenulist().get(1));
                break;
            case FUNDLIST:
                cordovaview.loadUrl(mainLayout.getMenulist().get(2));
                break;
            case DEPOSLIST:
                cordovaview.loadUrl(mainLayout.getMenulist().get(3));
                break;
            case XINGYEBAO:
                cordovaview.loadUrl(mainLayout.getMenulist().get(4));
                break;
            case MENU6:
                cordovaview.loadUrl(mainLayout.getMenulist().get(5));
                break;
            case MENU7:
                cordovaview.loadUrl(mainLayout.getMenulist().get(6));
                break;
            default:
                break;
        }
    }

    /**
     * Callback for showBankSelectionList. onActivityResult calls one of the two methods for each
     * SEARCH_RESULT result.
     */
    public interface OnBankSelectionFinishedEvent {
        void onBankSelected(String key, String value);

        void cancel();
    }

    /**
     * These five helpers post messages rather than touching views, so they can be called off the
     * UI thread.
     */
    public void showSlideMenu() {
        handler.sendEmptyMessage(SHOW_SLIDE_MENU);
    }

    public void hideSlideMenu() {
        handler.sendEmptyMessage(HIDE_SLIDE_MENU);
    }

    public void setMyWalletPre() {
        handler.sendEmptyMessage(MY_WALLET_PRE);
    }

    public void setHomePre() {
        handler.sendEmptyMessage(HOME_PRE);
    }

    public void setMallPre() {
        handler.sendEmptyMessage(MALL_PRE);
    }

    /**
     * Unlike the helpers above, these act on mainLayout directly and so must run on the UI thread.
     */
    public void showBottomMenu() {
        mainLayout.showBottomMenu();
    }

    public void hideBottomMenu() {
        mainLayout.hideBottomMenu();
    }

    public void setBottomMenuSelected(MenuItem menuSelected) {
        mainLayout.setBottomMenuSelected(menuSelected);
    }

    /**
     * Stores the callback, replacing any earlier one, passes the title and bank group as extras,
     * and waits for the result under SEARCH_RESULT.
     */
    public void showBankSelectionList(String title, String[] bankgroup, OnBankSelectionFinishedEvent onBankSelectionFinishedEvent) {
        this.onBankSelectionFinishedEvent = onBankSelectionFinishedEvent;
        Intent intent = new Intent(this, BankListActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("bankgroup", bankgroup);
        startActivityForResult(intent, SEARCH_RESULT);
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
    }

    public void callPhone(String phoneNumber) {
        // ACTION_CALL places the call without a dialer confirmation and needs the CALL_PHONE
        // permission. A refusal or a missing handler is caught and printed.
        try {
            Uri uri = Uri.parse("tel:" + phoneNumber);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_CALL);
            intent.setData(uri);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void backHome() {
        System.out.println(InfoCtxUtil.getCtx(getContext()));
        // Loads the same context URL used for the home page elsewhere, without the whitelist check
        // in loadUrlStr.
        cordovaview.loadUrl(InfoCtxUtil.getCtx(getContext()));
    }


    /**
     * Runs off the main thread. It fetches the remote version, compares it with the local one and
     * posts one message that decides the startup path.
     */
    private class CheckVersionRunnable implements Runnable {

        @Override
        public void run() {
            try {
                // The popup covers the network fetch and is dismissed before the comparison.
                handler.sendEmptyMessage(SHOW_NO_TEXT_DIALOG);
                SoftVersionInfo tempSoftVersionInfo = UpdateSoftUtil.getSoftVersionInfo();
                handler.sendEmptyMessage(DISMISS_DIALOG);
                SoftVersionInfo localSoftVersionInfo = UpdateSoftUtil.getLocalSoftVersionInfo(PluginActivity.this);
                // 是否是强制升级 true 不显示跳过
                if (UpdateSoftUtil.forceUpdate(tempSoftVersionInfo, localSoftVersionInfo)) {
                    sendVersionMessage(FORCE_UPDATE, tempSoftVersionInfo);
                    isCompatible = false;
                } else if (UpdateSoftUtil.forceNotify(tempSoftVersionInfo, localSoftVersionInfo)) {
                    sendVersionMessage(FORCE_NOTIFY, tempSoftVersionInfo);
                    isCompatible = true;
                } else if (UpdateSoftUtil.needNotify(tempSoftVersionInfo, localSoftVersionInfo)) {
                    sendVersionMessage(NOTIFY_UPDATE, tempSoftVersionInfo);
                    isCompatible = true;
                } else {
                    handler.sendEmptyMessage(START_FUNCTION);
                }
            } catch (ConnectTimeoutException e) {
                handler.sendEmptyMessage(DISMISS_DIALOG);
                sendErrorMessage(ERROR, R.string.main_overtime_message);
            } catch (Exception e) {
                Log.e(TAG, "解析文件失败", e);
                handler.sendEmptyMessage(DISMISS_DIALOG);
                sendErrorMessage(ERROR, R.string.main_parse_error_message);
            }
        }

    }
}
