/*
 * Bridges game scripts to Android services through static methods that take and return plain
 * strings, often packed as comma-separated values that each method splits and parses before
 * forwarding to AdManager, MoneyAdsManager, SharedPreferencesUtil or the analytics wrapper.
 * Results that arrive later are pushed back with UnityPlayer.UnitySendMessage: the caller passes
 * the name of the receiving object as "type", and each result kind uses a fixed method name such
 * as VideoCallback or onTaskCallBack. init must run first, because many methods dereference the
 * shared mActivity. The video methods share videoType and hasCompleted, and the exit logic keeps
 * exitTime between calls. Work that touches views or ads is usually posted to the UI thread
 * through ThreadPool.runOnUi.
 */
package com.ralbevik.balls.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.grade.Grade;
import com.jili.ILoginCallBack;
import com.jili.IMoneyChangedListener;
import com.jili.IPlayerListCallBack;
import com.jili.ISignCallBack;
import com.jili.ITaskCompleteListener;
import com.jili.IWxtxCallBack;
import com.jili.MoneyAdsManager;
import com.jili.TxRecord;
import com.jili.TxTask;
import com.jili.UserItem;
import com.logevent.ga.GameAnalyticsWrapper;
import com.pkx.CarpError;
import com.pkx.VideoListener;
import com.ralbevik.balls.manager.AdManager;
import com.ralbevik.balls.manager.SharedPreferencesUtil;
import com.ralbevik.balls.thread.ThreadPool;
import com.ralbevik.balls.utils.BackgroundMusic;
import com.ralbevik.balls.utils.LOG;
import com.ralbevik.balls.utils.SysUtils;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnityRequest {
    private static final String TAG = UnityRequest.class.getSimpleName();
    /**
     * Time in milliseconds of the last back press that showed the exit toast. Starting at 0 makes
     * the first press always show the toast, since the current time is far more than 2000 ms past
     * 0.
     */
    private static long exitTime = 0;
    /**
     * Set only by init. Any method that dereferences it before init runs throws a
     * NullPointerException.
     */
    private static Activity mActivity;

    // Unity object that receives the callbacks of the video set up in initVideo
    private static String videoType;

    /**
     * Shared by both video listeners. onCompleted sets it, and showVideo, initWithShowVideo and
     * onPlayable clear it. onClose reads it to choose between "suss" and "false".
     */
    private static boolean hasCompleted = false;



    /**
     * Must be called before any method that uses mActivity, such as Vibrate, onBackPressed, getSP
     * or the video and broadcast methods.
     */
    public static void init(Activity activity) {
        mActivity = activity;
    }

    /**
     * time is a whole number of milliseconds as a decimal string, for example "50" for 50 ms. It
     * is parsed twice, and a non-numeric value throws NumberFormatException before any vibration
     * starts.
     */
    public static void Vibrate(String time) {
        Log.d(TAG, "Vibrate:" + Integer.valueOf(time));
        Vibrator vib = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
        vib.vibrate(Integer.valueOf(time));
    }
    /**
     * Answers with the strings "suss" or "false" rather than a boolean, matching the success
     * marker the callback methods below send.
     */
    public static String isCarpPlayable() {

        Log.d(TAG,"isCarpPlayable");
       if(AdManager.getInstance().isCarpPlayable()){

           return "suss";
       }else {
           return "false";
       }
    }


    /**
     * Forwards the argument unchanged to onBackPressed on the GameMainPanel object.
     */
    public static void UnityBackPressed(String args) {
        Log.d(TAG, "onBackPressed:" + args);
        UnityPlayer.UnitySendMessage("GameMainPanel", "onBackPressed", args);
    }

    /**
     * Two presses within 2000 ms close the activity. Example: a press at t=10000 with exitTime 0
     * shows the toast and stores 10000; a press at 11500 differs by 1500 and finishes. A press at
     * 12500 instead differs by 2500, so it shows the toast again and restarts the window.
     */
    public static void onBackPressed() {
        Log.d(TAG, "Unity onBackPressed");
        if (System.currentTimeMillis() - exitTime > 2000){
            exitTime = System.currentTimeMillis();
            Toast.makeText(mActivity,"再按一下退出游戏",Toast.LENGTH_SHORT).show();
        }else {
            mActivity.finish();
        }
    }
    public static void openGame() {
        Log.d(TAG, "openGame");

        // Sends a broadcast with action "openGame" from the UI thread. Whatever receiver is
        // registered for that action handles it.
        ThreadPool.runOnUi(() -> {
            Intent intent = new Intent();
            intent.setAction("openGame");
            mActivity.sendBroadcast(intent);
        });
    }

    /**
     * key has the form "first,second". The first two parts go to getParam, and the result is cast
     * to String. Example: "coins,0" calls getParam(activity, "coins", "0"). Input with fewer than
     * two parts returns the literal text "null", and parts after the second are ignored.
     */
    public static String getSP(String key) {
        Log.d(TAG, "getSP----------" + key);
        String sp = "null";
        String[] data = key.split(",");
        if (data.length >= 2) {
            sp = (String) SharedPreferencesUtil.getParam(mActivity
                    , data[0], data[1]);
        }
        return sp;
    }

    /**
     * Uses the same split as getSP, so a value containing a comma is cut off: "name,a,b" stores
     * "a". Input with fewer than two parts stores nothing.
     */
    public static void setSP(String key) {
        Log.d(TAG, "setSP----------" + key);
        String[] data = key.split(",");
        if (data.length >= 2) {
            SharedPreferencesUtil.setParam(mActivity
                    , data[0], data[1]);
        }
    }

    public static void onSplashViewGone() {
        Log.d(TAG, "onSplashViewGone----------");
        // Tells the GameManager object that the start ad has closed, always with the message
        // "true".
        UnityPlayer.UnitySendMessage("GameManager", "OnStartADCloseEvent", "true");

    }

    public static String getUid() {
        String uid = MoneyAdsManager.getInstance().getUid();
        Log.d(TAG, "getUid----------" + uid);
        return uid;
    }

    /**
     * Converts the double with String.valueOf, so 12.5 becomes "12.5" and a whole amount such as 3
     * becomes "3.0".
     */
    public static String getMoney() {
        double money = MoneyAdsManager.getInstance().getTotalMoney();
        Log.d(TAG, "getMoney----------" + money);
        return String.valueOf(money);
    }

    public static void setTaskCompleteListener(String type) {
        Log.d(TAG,"setTaskCompleteListener----------type:"+type);
        // Both listener events go to TaskCallBack, which sends the event's name as the message to
        // the object named type.
        MoneyAdsManager.getInstance().setTaskCompleteListener(new ITaskCompleteListener() {
            @Override
            public void onTaskCompleted() {
                TaskCallBack(type,"onTaskCompleted");
            }

            @Override
            public void onLevelUpClosed() {
                TaskCallBack(type,"onLevelUpClosed");

            }
        });
    }
    public static void TaskCallBack(String type,String status){
        Log.d(TAG,"TaskCallBack----------type:"+type+",name:"+status);
        UnityPlayer.UnitySendMessage(type, "TaskCallBack", status);
    }

    /**
     * The level is parsed inside the runnable on the UI thread, so a non-numeric string throws
     * there and not in the caller.
     */
    public static void levelUp(String level) {
        Log.d(TAG, "levelUp----------level:" + level);
        ThreadPool.runOnUi(new Runnable() {
            @Override
            public void run() {
                MoneyAdsManager.getInstance().levelUp(Integer.valueOf(level));

            }
        });
    }

    /**
     * Both events are delayed 500 ms on a worker thread. A close with no money goes to HBCallback
     * with "close", not to MoneyCallback.
     */
    public static void setMoneyChangedListener(String type) {
        Log.d(TAG, "setMoneyChangedListener----------type:" + type);
        MoneyAdsManager.getInstance().setMoneyChangedListener(new IMoneyChangedListener() {
            @Override
            public void onMoneyChanged(double amount, double total, boolean doubled) {
                String msg=amount+","+total+","+doubled;
                // Unity gets "amount,total,doubled" after 500 ms on a worker thread. For example,
                // amount 0.3, total 12.5 and doubled true give "0.3,12.5,true".
                ThreadPool.postOnWorkerDelayed(() -> MoneyCallback(type,msg),500);
             }
            @Override
            public void onNoMoneyClose() {
                ThreadPool.postOnWorkerDelayed(() -> HBCallback(type,"close"),500);

            }
        });
    }
    public static  void HBCallback(String type,String msg){
        Log.d(TAG,"HBCallback----------type:"+type);
        UnityPlayer.UnitySendMessage(type, "HBCallback",msg);
    }

    public static  void MoneyCallback(String type,String msg){
        Log.d(TAG,"MoneyCallback----------type:"+type+",cur2total:"+msg);
        UnityPlayer.UnitySendMessage(type, "MoneyCallback",msg);
    }

    /**
     * Starts the sound "hb.wav" and then calls hb, both on the UI thread in that order.
     */
    public static void startHB() {
        Log.d(TAG, "startHB");
        ThreadPool.runOnUi(new Runnable() {
            @Override
            public void run() {
                BackgroundMusic.getInstance(mActivity).playBackgroundMusic("hb.wav", false);
                MoneyAdsManager.getInstance().hb(mActivity);
            }
        });
    }

    /**
     * Boolean.valueOf returns true only for "true" in any letter case, and false for any other
     * text, including null.
     */
    public static void startHBVideo(String b) {
        Log.d(TAG, "startHBVideo       b:" + b);
        ThreadPool.runOnUi(() -> MoneyAdsManager.getInstance().playVideoAd(Boolean.valueOf(b)));
    }
    public static void completeVideo() {
        Log.d(TAG, "completeVideo");
        ThreadPool.runOnUi(() -> MoneyAdsManager.getInstance().completeVideo());
    }

    public static void startTX() {
        Log.d(TAG, "startTX");
        ThreadPool.runOnUi(() -> MoneyAdsManager.getInstance().tx(mActivity));
    }

    /**
     * args is not used.
     */
    public static void showRating(String args) {
        Log.d(TAG, "showRating");
        ThreadPool.runOnUi(new Runnable() {
            @Override
            public void run() {
                Grade.setFirstShowTime(0);
                Grade.showRatingDialogUntilPermit(mActivity);
            }
        });
    }

    /**
     * The level must be an integer string. Otherwise Integer.valueOf throws before anything is
     * recorded.
     */
    public static void levelStart(String level) {
        Log.d(TAG, "levelStart----------" + level);
        GameAnalyticsWrapper.levelStart(Integer.valueOf(level));
    }

    /**
     * Accepts "level,time" or just "level". "3,45" records levelComplete(3, 45), and "3" records
     * levelComplete(3, 0.0F). Both parts must be integers, so "3,4.5" throws.
     */
    public static void levelComplete(String levelAndTime) {
        Log.d(TAG, "levelComplete----------" + levelAndTime);
        String[] data = levelAndTime.split(",");
        if (data.length >= 2) {
            GameAnalyticsWrapper.levelComplete(Integer.valueOf(data[0]), Integer.valueOf(data[1]));
        } else {
            GameAnalyticsWrapper.levelComplete(Integer.valueOf(data[0]), 0.0F);
        }
    }

    /**
     * Accepts "name" or "name,value" with an integer value. "start,2" sends the event with 2, and
     * "start" sends it without a value. Parts after the second are ignored.
     */
    public static void customerEvent(String eventAndValue) {
        Log.d(TAG, "customerEvent----------" + eventAndValue);
        String[] data = eventAndValue.split(",");
        if (data.length < 2) {
            GameAnalyticsWrapper.customerEvent(data[0]);
        } else {
            GameAnalyticsWrapper.customerEvent(data[0], Integer.valueOf(data[1]));
            Log.d(TAG, "customerEvent----------" + data[0] + "----" + Integer.valueOf(data[1]));
        }
    }

    /**
     * Only registers the listener. Nothing is sent to the game until the video closes or fails.
     */
    public static void initVideo(String type) {
        Log.d(TAG, "Video initVideo");
        // The listener below reads videoType when each event fires, not when it is created. A later
        // showVideo with another object name therefore redirects these callbacks to that object.
        videoType=type;
            AdManager.getInstance().initPkxVideo(mActivity, new VideoListener() {
                @Override
                public void onStart() {

                    Log.d(TAG, "Video onStart");
                }

                @Override
                public void onClick() {
                    Log.d(TAG, "Video onClick");

                }

                @Override
                public void onCompleted() {
                    Log.d(TAG, "Video onCompleted");
                    // Sets only the flag. The result is reported later by onClose.
                    hasCompleted=true;
                }

                @Override
                public void onClose() {
                    Log.d(TAG, "Video onClose");
                // A close without a completion since the last reset reports "false", so closing
                // early gives no reward signal.
                if(hasCompleted){
                    VideoCallback(videoType,"suss");
                }else{
                    VideoCallback(videoType,"false");
                }
                }

                @Override
                public void onError(CarpError carpError) {
                    Log.d(TAG, "Video onError:"+carpError.getErrorMessage());
                    Log.e(TAG, "Video onError:"+carpError.getErrorMessage());
                    // The error text itself is sent as the message. The receiver must therefore
                    // treat any message other than "suss", "false" or "loading" as an error.
                    VideoCallback(videoType,carpError.getErrorMessage());

                }

                @Override
                public void onEnd() {

                }

                @Override
                public void onPlayable() {
                }
            });
    }
    /**
     * The result arrives through the listener that initVideo registered. If no such listener was
     * registered, only the "loading" answer below can reach the game.
     */
    public static void showVideo(String type) {
        Log.d(TAG, "showVideo   type:"+type);
        // The flag is cleared before showing, so onClose only counts a completion from this
        // showing. videoType is set here too, so the listener from initVideo answers to type.
        hasCompleted=false;
        videoType=type;
            ThreadPool.runOnUi(new Runnable() {
                @Override
                public void run() {
                    // showPkxVideo returning false means nothing was shown, so "loading" is sent
                    // at once and no onClose follows for this request.
                    if (!AdManager.getInstance().showPkxVideo(mActivity)) {
                         VideoCallback(type,"loading");
                    }
                }
            });

    }

    /**
     * Posted to the UI thread like the other calls that go to MoneyAdsManager.
     */
    public static void closeEvent() {
        Log.d(TAG, "closeEvent");
        ThreadPool.runOnUi(() -> MoneyAdsManager.getInstance().closeEvent());
    }
    /**
     * This listener captures type instead of reading videoType, and this method never sets it. The
     * video starts itself from onPlayable, so no separate showVideo call is needed.
     */
    public static void initWithShowVideo(String type) {
        Log.d(TAG, "initWithShowVideo   type:"+type);
        // Cleared here as well as in onPlayable, so neither a completion from an earlier video nor
        // one before this video becomes playable counts.
        hasCompleted=false;
            AdManager.getInstance().initPkxVideo(mActivity, new VideoListener() {
                @Override
                public void onStart() {

                    Log.d(TAG, "Video onStart");
                }

                @Override
                public void onClick() {
                    Log.d(TAG, "Video onClick");

                }

                @Override
                public void onCompleted() {
                    Log.d(TAG, "Video onCompleted");
                    hasCompleted=true;
                }

                @Override
                public void onClose() {
                    Log.d(TAG, "Video onClose");
                    if(hasCompleted){
                        VideoCallback(type,"suss");
                    }else{
                        VideoCallback(type,"false");
                    }
                }

                @Override
                public void onError(CarpError carpError) {
                    Log.d(TAG, "Video onError:"+carpError.getErrorMessage());
                    VideoCallback(type,carpError.getErrorMessage());

                }

                @Override
                public void onEnd() {

                }

                @Override
                public void onPlayable() {
                    // The return value of showPkxVideo is ignored on this path, so a failed show
                    // sends no "loading" message.
                    hasCompleted=false;
                    ThreadPool.runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            AdManager.getInstance().showPkxVideo(mActivity);

                        }
                    });
                }
            });

    }
    /**
     * All three video paths send their results to the VideoCallback method of the named object
     * through this method.
     */
    private static void VideoCallback(String type, String msg) {
        Log.d(TAG, "VideoCallback:type-"+type+",status:" + msg);
        UnityPlayer.UnitySendMessage(type, "VideoCallback", msg);
    }

    /**
     * Runs on the caller's thread, unlike showCardAd, which is posted to the UI thread.
     */
    public static void loadCardAd() {
        LOG.D(TAG, "initCardAd");
        MoneyAdsManager.getInstance().loadCardAd();

    }
    public static void showCardAd() {
        LOG.D(TAG, "showCardAd");
        ThreadPool.runOnUi(() -> MoneyAdsManager.getInstance().showCardAd());

    }
    public static void getHB() {
        Log.d(TAG, "getHB");
        ThreadPool.runOnUi(new Runnable() {
            @Override
            public void run() {
                // Always passes false to getHb.
                MoneyAdsManager.getInstance().getHb(false);
            }
        });

    }

    /**
     * data is not used. The ad id is always MoneyAdsManager.HB_TID.
     */
    public static void showHbNativeAd(String data) {


        Log.d(TAG, "showHbNativeAd");
       ThreadPool.runOnUi(() ->  MoneyAdsManager.getInstance().showHbNativeAd(MoneyAdsManager.HB_TID));


    }

    public static void closeHbNativeAd() {


        Log.d(TAG, "closeHbNativeAd");
        ThreadPool.runOnUi(new Runnable() {
            @Override
            public void run() {
                MoneyAdsManager.getInstance().closeHbNativeAd();
            }
        });


    }

    /**
     * The result is returned as its String.valueOf form, so a boolean arrives as "true" or
     * "false".
     */
    public static String isHbAvailable() {
        Log.d(TAG, "isHbAvailable");
        return String.valueOf(MoneyAdsManager.getInstance().isHbAvailable());


    }

    public static String getHbState() {
        Log.d(TAG, "getHbState");
        return String.valueOf(MoneyAdsManager.getInstance().getHbState());


    }

    /**
     * Sends JSON such as
     * {"todayAlready":2,"TxTask":[{"CurMoney":..,"NeedCount":..,"Status":..,"TaskType":..,"TotalCount":..}]}.
     * The TxTask key is left out when the list is null or empty, which gives {"todayAlready":2}.
     */
    public static void getTaskState(String type){
        LOG.D(TAG,"getTaskState------type:"+type);
        MoneyAdsManager.getInstance().getTaskState((index, arrayList) -> {
            JSONObject jsonObject=new  JSONObject();
            JSONArray jsonArray=new JSONArray();


            try {
                jsonObject.put("todayAlready",index);
                if(arrayList != null){
                    LOG.D(TAG,"getTaskState   arrayList.size:"+arrayList.size());
                    if(arrayList.size()> 0){
                        for(int i=0;i<arrayList.size();i++){
                            JSONObject jsonObject2=new  JSONObject();
                            TxTask txTask= arrayList.get(i);
                            jsonObject2.put("CurMoney",txTask.getCurTaskMoney());
                            jsonObject2.put("NeedCount",txTask.getNeedCount());
                            jsonObject2.put("Status",txTask.getTaskStatus());
                            jsonObject2.put("TaskType",txTask.getTaskType());
                            jsonObject2.put("TotalCount",txTask.getTotalCount());
                            jsonArray.put(jsonObject2);
                        }
                        jsonObject.put("TxTask",jsonArray);
                    }
                }
                // Sent only if every put succeeded. On a JSONException the trace is printed and
                // the game receives no callback.
                onTaskCallBack(type,jsonObject.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }

        });
    }

    public static void onTaskCallBack(String type,String msg){
        LOG.D(TAG,"onTaskCallBack-----type:"+type+",  task:"+msg);
        UnityPlayer.UnitySendMessage(type, "onTaskCallBack", msg);
    }

    /**
     * The sign-in result reaches onCompleteCallBack as "suss" or "false" on whatever thread the
     * manager uses for its callback.
     */
    public static void completeSignIn(String type){
        LOG.D(TAG,"completeSignIn-----type:"+type);
        ThreadPool.runOnUi(() ->
         MoneyAdsManager.getInstance().completeSignIn(new ISignCallBack() {
            @Override
            public void onSuccess() {
                onCompleteCallBack(type,"suss");
            }

            @Override
            public void onFail() {
                onCompleteCallBack(type,"false");
            }
        }));
    }

    public static void onCompleteCallBack(String type,String msg){
        LOG.D(TAG,"onCompleteCallBack----type:"+type+",   status:"+msg);
        UnityPlayer.UnitySendMessage(type, "onCompleteCallBack", msg);
    }


    /**
     * Expects exactly two parts: the receiving object name and an integer for wxtx. For example,
     * "Panel,3" calls wxtx(3, ...) and answers Panel. Any other part count only logs and returns,
     * so no callback is sent.
     */
    public static void wxtx(String type){
        LOG.D(TAG,"wxtx-------type:"+type);
        String [] data = type.split(",");
        if (data.length != 2){
            LOG.D(TAG,"wxtx-------参数错误");
            return;
        }
        MoneyAdsManager.getInstance().wxtx(Integer.parseInt(data[1]), new IWxtxCallBack() {
            @Override
            public void onSuccess() {
                // Results are posted to the UI thread after 500 ms, unlike the money callbacks,
                // which use a worker thread.
                ThreadPool.postOnUiDelayed(() -> onTXCallBack(data[0],"suss"),500);

            }

            @Override
            public void onFail() {
                ThreadPool.postOnUiDelayed(() -> onTXCallBack(data[0],"false"),500);

            }
        });
    }

    public static void onTXCallBack(String type,String msg){
        LOG.D(TAG,"onTXCallBack----type:"+type+",   status:"+msg);
        UnityPlayer.UnitySendMessage(type, "onTXCallBack", msg);
    }


    public static void setLevelUpCloseListener(String type){
        LOG.D(TAG,"setLevelUpCloseListener---------type:"+type);
        // Every close notification sends "suss". No failure message exists on this path.
        MoneyAdsManager.getInstance().setLevelUpCloseListener(() -> onLevelClose(type,"suss"));
    }
    public static void onLevelClose(String type,String msg){
        LOG.D(TAG,"onLevelClose----type:"+type+",   status:"+msg);
        UnityPlayer.UnitySendMessage(type, "onLevelClose", msg);
    }

    /**
     * Returns null when the manager has no icon bytes. Otherwise it returns Base64 in DEFAULT
     * mode, which inserts line breaks, so the receiver must tolerate newlines when decoding.
     */
    public static String getAppIconBytes() {
        LOG.D(TAG,"getAppIconBytes");
        if(MoneyAdsManager.getInstance().getAppIconBytes() == null){

            return null;
        }else {
            LOG.D(TAG,"getAppIconBytes"+Base64.encodeToString(MoneyAdsManager.getInstance().getAppIconBytes(), Base64.DEFAULT).length());
            return Base64.encodeToString(MoneyAdsManager.getInstance().getAppIconBytes(), Base64.DEFAULT);
          }
    }


    public static void onIconClicked() {
        LOG.D(TAG,"onIconClicked");
        MoneyAdsManager.getInstance().onIconClicked();
    }
    public static void setOnRewardedListener(String type){

        LOG.D(TAG,"setOnRewardedListener---------type:"+type);
        // Each reward notification calls IconCallBack, which always sends "suss".
        MoneyAdsManager.getInstance().setOnRewardedListener(() -> IconCallBack(type));
    }

    public static void IconCallBack(String type){
        LOG.D(TAG,"IconCallBack");
        UnityPlayer.UnitySendMessage(type, "IconCallBack", "suss");
    }
    public static void getTaskRewardB(){

        LOG.D(TAG,"getTaskRewardB");
        MoneyAdsManager.getInstance().getTaskRewardB();
    }

    public static void onResume(){
        LOG.D(TAG,"onResume");

        // The receiver is fixed to GamePanel, independent of any type a caller passed earlier.
        UnityPlayer.UnitySendMessage("GamePanel", "onResume", "suss");
    }

    /**
     * Appends each signed byte's decimal value with no separator. For example, {1, -2, 30} gives
     * "1-230".
     */
    public static String ByteToString(byte[] bytes) {
        StringBuilder sBuilder = new StringBuilder();
        for (Byte s : bytes)
            sBuilder.append(s);
        return sBuilder.toString();
    }



    /**
     * Passes the callback straight to login and adds only a log line with the version name.
     */
    public static void wxLogin(ILoginCallBack callback) {
        LOG.D(TAG,"version :"+ SysUtils.getVersionName(mActivity) +",wxLogin");
        MoneyAdsManager.getInstance().login(callback);
    }
    public static void wxCallBack(String data){

        LOG.D(TAG,"wxCallBack");
        // The receiver is fixed to the Canvas object, and data is forwarded unchanged.
        UnityPlayer.UnitySendMessage("Canvas", "wxCallBack", data);
    }

    /**
     * Expects exactly three parts: two integers and a boolean, such as "1,2,true".
     * Boolean.parseBoolean treats anything but "true" in any letter case as false. Any other part
     * count logs and returns.
     */
    public static void getTaskReward(String type){
        LOG.D(TAG,"getTaskReward---------"+type);
        String [] data = type.split(",");
        if (data.length != 3){
            LOG.D(TAG,"getTaskReward---------参数不对");
            return ;
        }
        MoneyAdsManager.getInstance().getTaskReward(Integer.parseInt(data[0]),Integer.parseInt(data[1]),Boolean.parseBoolean(data[2]));
    }


    /**
     * Sends {"TxRecord":[{"Id","Method","Money","TaskState","Time"}]}, with each record's state
     * under TaskState. A null or empty list gives "{}". A JSONException prints a trace and sends
     * nothing.
     */
    public static void getTxRecord(String type) {
        LOG.D(TAG,"getTxRecord-------------type:"+type);
        MoneyAdsManager.getInstance().getTxRecord(arrayList -> {
            JSONObject jsonObject2=new  JSONObject();
            JSONArray jsonArray=new JSONArray();
            try {

                if(arrayList != null){
                    LOG.D(TAG,"getTxRecord   arrayList.size:"+arrayList.size());
                    if(arrayList.size()> 0){
                        for(int i=0;i<arrayList.size();i++){
                            JSONObject jsonObject=new  JSONObject();
                            TxRecord txRecord= arrayList.get(i);
                            jsonObject.put("Id",txRecord.getId());
                            jsonObject.put("Method",txRecord.getMethod());
                            jsonObject.put("Money",txRecord.getMoney());
                            jsonObject.put("TaskState",txRecord.getState());
                            jsonObject.put("Time",txRecord.getTime());
                            jsonArray.put(jsonObject);
                        }
                        jsonObject2.put("TxRecord",jsonArray);
                    }
                }
                onRecordCallBack(type,jsonObject2.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }

        });
    }

    public static void onRecordCallBack(String type,String msg){
        LOG.D(TAG,"onRecordCallBack-----type:"+type+",  task:"+msg);
        UnityPlayer.UnitySendMessage(type, "onRecordCallBack", msg);
    }

    /**
     * The message is "number,amount,totalNumber,totalAmount": the change, then the new totals.
     */
    public static void setCoinsChangeListener(String type) {
        LOG.D(TAG,"setCoinsChangeListener-------type；"+type);
        // Sent directly from the manager's callback, without the delay the money listener uses.
        MoneyAdsManager.getInstance().setCoinsChangeListener((number, amount, totalNumber, totalAmount) ->
                onCoinCallBack(type,number+","+amount+","+totalNumber+","+totalAmount));
    }

    public static void onCoinCallBack(String type,String msg){
        LOG.D(TAG,"onCoinCallBack-----type:"+type+",  msg:"+msg);
        UnityPlayer.UnitySendMessage(type, "onCoinCallBack", msg);
    }

    /**
     * Asks the manager twice, once for the log and once for the result. The two reads can differ
     * if coins change in between.
     */
    public static String getCoins() {
        LOG.D(TAG,"getCoins-------------coins:"+MoneyAdsManager.getInstance().getCoins());
        return String.valueOf(MoneyAdsManager.getInstance().getCoins());
    }

    public static String getNumber() {
        LOG.D(TAG,"getNumber-------------number:"+MoneyAdsManager.getInstance().getNumber());
        return String.valueOf(MoneyAdsManager.getInstance().getNumber());
    }

    /**
     * Here type is an integer string passed to newTaskCompleted, not an object name. A non-numeric
     * value throws NumberFormatException.
     */
    public static String newTaskCompleted(String type) {
        String status = String.valueOf(MoneyAdsManager.getInstance().newTaskCompleted(Integer.parseInt(type)));
        LOG.D(TAG,"newTaskCompleted-------------type:"+status+"---"+type);
        return status;
    }

    /**
     * Always sends "close" to the SignInPanel object.
     */
    public static void onSplashClose() {
        LOG.D(TAG,"onSplashClose");
        UnityPlayer.UnitySendMessage("SignInPanel", "onSplashClose", "close");
    }

    /**
     * Clears the "wxlogin" key before broadcasting the "wxLogin" action, so whatever handles the
     * broadcast no longer sees that key.
     */
    public static void logoutWX() {
        LOG.D(TAG,"logoutWX");
        SharedPreferencesUtil.clearKey("wxlogin", mActivity);
        ThreadPool.runOnUi(() ->{
                Intent intent = new Intent();
                intent.setAction("wxLogin");
                mActivity.sendBroadcast(intent);
        });
    }

    /**
     * On success it sends {"users":[{"name":..,"icon":..}]}, with the icon taken from getUrl, or
     * "{}" for a null or empty list. On failure it sends "false".
     */
    public static void getPlayersList(String type) {
        LOG.D(TAG,"getPlayersList----------"+type);
        MoneyAdsManager.getInstance().getPlayersList(new IPlayerListCallBack() {
            @Override
            public void onSuccess(ArrayList<UserItem> arrayList) {

                JSONObject jsonObject2=new  JSONObject();
                JSONArray jsonArray=new JSONArray();
                try {

                    if(arrayList != null){
                        LOG.D(TAG,"getPlayersList   arrayList.size:"+arrayList.size());
                        if(arrayList.size()> 0){
                            for(int i=0;i<arrayList.size();i++){
                                JSONObject jsonObject=new  JSONObject();
                                UserItem userItem= arrayList.get(i);
                                jsonObject.put("name",userItem.getName());
                                jsonObject.put("icon",userItem.getUrl());
                                jsonArray.put(jsonObject);
                            }
                            jsonObject2.put("users",jsonArray);
                        }
                    }
                    onPlayersCallBack(type,jsonObject2.toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail() {
                onPlayersCallBack(type,"false");

            }
        });
    }
    public static void onPlayersCallBack(String type,String msg){
        LOG.D(TAG,"onPlayersCallBack-----type:"+type+",  msg:"+msg);
        UnityPlayer.UnitySendMessage(type, "onPlayersCallBack", msg);
    }


}
