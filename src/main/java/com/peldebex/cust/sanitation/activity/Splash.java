/*
 * Shows a splash image and starts location. On a background thread it then chooses the login or
 * main screen from the saved account and roles. An account that parses and is valid, with roles
 * whose parse callback reports success by then, leads to requestCommInfo, and that call's success
 * keeps the main-screen route. Every other path goes to login. jump keeps the splash up for at
 * least two seconds, and jumpTo switches screens on the UI thread at most once.
 */
package com.peldebex.cust.sanitation.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.google.gson.JsonSyntaxException;
import com.peldebex.cust.sanitation.constant.Global;
import com.peldebex.cust.sanitation.entity.LoginInfo;
import com.peldebex.cust.sanitation.utils.HttpEngine;
import com.peldebex.cust.sanitation.utils.PreferenceUtils;
import com.peldebex.custom.sanitation.R;
import com.squareup.picasso.Picasso;

import java.util.concurrent.atomic.AtomicBoolean;

public class Splash extends BaseActivity {

    private static final String TAG = Splash.class.getSimpleName();

    boolean jumped = false;

    /**
     * Taken when the activity object is built; jump measures the minimum display time from it.
     */
    long start = System.currentTimeMillis();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_splash);
        fullScreen ();
        Global.startLocate();
        Picasso.with (getApplicationContext()).load(R.drawable.splash).into( (ImageView) findViewById(R.id.iv_splash));
        new Thread (()-> {
            // Atomic so the callbacks can change it from inside lambdas. It starts true, so
            // missing or bad data means login.
            AtomicBoolean toLogin = new AtomicBoolean (true);
            String account = PreferenceUtils.getString("account", null);
            String roles = PreferenceUtils.getString("roles", null);

            if(!TextUtils.isEmpty(account) && !TextUtils.isEmpty (roles)){
                try {
                    Global.loginInfo = HttpEngine.fromJson (account,LoginInfo.class);
                    if(Global.loginInfo == null){
                        toLogin.set (true);
                    }
                    else if(!Global.loginInfo.valid()) {
                        toLogin.set (true);
                    } else{
                        // toLogin is read right after this block, so only a callback that has
                        // already run by then can change the decision.
                        HttpEngine.getEngine ().parseRoles(roles,success-> toLogin.set(!success));
                        HttpEngine.getEngine ().requestRoles(success->{},false);
                    }
                    if(DEBUG && Global.loginInfo != null) Log.i(TAG, String.valueOf(Global.loginInfo.getUserInfo()));
                } catch(JsonSyntaxException e){
                    e.printStackTrace ();
                    toLogin.set(true);
                }
            }

            if(!toLogin.get ()){
                HttpEngine.getEngine ().requestCommInfo(true, success->{ if(!success) toLogin.set(true);jump(toLogin.get());});
            }else{
                jump(true);
            }
        }).start();
    }

    private void jump(boolean toLogin){
        long millis;
        // For example, after 500 ms a new thread sleeps the remaining 1500 ms before switching;
        // after 2000 ms or more it switches at once.
        if((millis = System.currentTimeMillis()) - start < 2000){
            new Thread(){
                @Override
                public void run() {
                    SystemClock.sleep (2000-(millis - start));
                    jumpTo(toLogin);
                }
            }.start();
        }else{
            jumpTo(toLogin);
        }
    }

    private void jumpTo(boolean toLogin){
        runOnUiThread(()->{
            // jumped is only read and set on the UI thread, so a second call to jumpTo does
            // nothing. A destroyed activity starts no screen and is not finished again.
            if(!jumped){
                jumped = true;
                if(isDestroy ()) return;
                if(toLogin){
                    startActivity (new Intent(this, Login.class));
                } else{
                    Intent intent = new Intent (this, Main.class);
                    startActivity (intent);
                }
                finish();
            }
        });
    }

}
