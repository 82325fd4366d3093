/*
 * Shows short timed message dialogs and builds two simple dialogs. The message overloads resolve
 * string resources and default durations of 1 or 2 seconds, then pass to one of two workers. Each
 * worker inflates a layout, shows an AlertDialog in onPreExecute, waits on a background thread
 * until the time has passed, and dismisses the dialog in onPostExecute. Only the intercom worker
 * stores its dialog in the static field, so dismissDialog and the next intercom message can close
 * it early.
 */
package com.telvozo.talk.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.lantavia.alife.R;

public class DialogUtils
{
    public static final String TAG = "DialogUtils";
    
    /**
     * Holds only the latest intercom dialog; dialogs from showMsgCenter are never stored here.
     */
    private static AlertDialog  dialog;
    
    public static void showMsgCenter(Context context, String msg)
    {
        showMsgCenter(context, msg, 1);
    }
    
    public static void showMsgCenter(Context context, int strId)
    {
        showMsgCenter(context, strId, 1);
    }
    
    public static void showMsgCenterTwoSec(Context context, int strId)
    {
        showMsgCenter(context, strId, 2);
    }
    
    public static void showMsgCenterTwoSec(Context context, String msg)
    {
        showMsgCenter(context, msg, 2);
    }
    
    public static void showMsgCenter(Context context, int strId, int showSeconds)
    {
        showMsgCenter(context, context.getResources().getString(strId), showSeconds);
    }
    
    public static void showIntercomMsgCenter(Context context, int strId)
    {
        showIntercomMsgCenter(context, strId, 2);
    }
    
    public static void showIntercomMsgCenter(Context context, int strId, int showSeconds)
    {
        showIntercomMsgCenter(context, context.getResources().getString(strId), showSeconds);
    }
    
    /**
     * AsyncTask.execute must run on the main thread, so these methods must be called from it.
     */
    public static void showMsgCenter(Context context, final String msg, final int showSeconds)
    {
        final View view = View.inflate(context, R.layout.ui_dialog_1, null);
        TextView tvTip = (TextView) view.findViewById(R.id.dialogTips);
        tvTip.setText(msg);
        
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        
        new AsyncTask<Void, Void, Void>()
        {
            long startShowTime = -1;
            @Override
            protected void onPreExecute() {
                dialog.show();
                // The content view is set after show() because the dialog installs its own layout
                // when first shown, which would replace a view set earlier.
                dialog.setContentView(view);
                startShowTime = System.currentTimeMillis();
            }
            // Example: showSeconds 2 keeps this loop running until 2000 ms have passed since the
            // dialog appeared. Because startShowTime is taken at show time, a task that starts
            // late waits only for the remainder.
            @Override
            protected Void doInBackground(Void... params) {
                // 等待显示时长结束
                while ((System.currentTimeMillis() - startShowTime) < showSeconds * 1000) {
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void result) {
                // The dialog may already be gone, for example through the back key, so it is
                // dismissed only while still showing.
                if (null != dialog && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }.execute();
    }
    
    /**
     * Closes only the dialog from the latest showIntercomMsgCenter call.
     */
    public static void dismissDialog(){
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
    
    public static void showIntercomMsgCenter(Context context, final String msg, final int showSeconds)
    {
        final View view = View.inflate(context, R.layout.ui_intercom_dialog, null);
        TextView tvTip = (TextView) view.findViewById(R.id.dialogTips);
        tvTip.setText(msg);
        // Closes the previous intercom dialog so at most one is on screen.
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }
        // This local variable shadows the static field, so each task dismisses its own dialog even
        // after a newer one has replaced the field.
        final AlertDialog dialog = new AlertDialog.Builder(context,R.style.DialogStyle).create();
        DialogUtils.dialog = dialog;
        new AsyncTask<Void, Void, Void>()
        {
            long startShowTime = -1;
            @Override
            protected void onPreExecute() {
                dialog.show();
                dialog.setContentView(view);
                startShowTime = System.currentTimeMillis();
            }
            @Override
            protected Void doInBackground(Void... params) {
                // 等待显示时长结束
                while ((System.currentTimeMillis() - startShowTime) < showSeconds * 1000) {
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void result) {
                if (null != dialog && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }.execute();
    }
    
    /**
     * @Description 获取加载的进度框
     */
    public static ProgressDialog getLoadingProgressDialog(Context context){
        // The caller shows and dismisses it. Touches outside do not cancel it, but the back key
        // still does.
        ProgressDialog dialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
        dialog.setMessage("加载中...");
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
    
    
    /**
     * The title is a string resource id. Both buttons only close the dialog, since AlertDialog
     * dismisses itself on a button press.
     */
    public static void createDialog(Context context , int title){
        AlertDialog.Builder dialog_name = new AlertDialog.Builder(context);
        dialog_name.setTitle(title);
        dialog_name.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {    
            @Override    
            public void onClick(DialogInterface dialog, int arg1) {
            
            }
        
        });    
        dialog_name.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
        
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
            
            }
        
        });
        
        dialog_name.create().show();
        dialog_name.setCancelable(true);
    }


    
}
