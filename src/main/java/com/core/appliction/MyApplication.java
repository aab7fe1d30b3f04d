/*
 * Sets up process-wide state when the app process starts. It records the display's pixel size and
 * the application context in static fields, starts MediaService, and replaces the default
 * sans-serif typeface with a font loaded from assets. A static initializer registers global
 * SmartRefreshLayout defaults before any instance exists. The constructor touches the
 * EvleMexManager singleton before onCreate runs.
 */
package com.core.appliction;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.core.framework.remote.MediaService;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.DefaultRefreshHeaderCreator;
import com.scwang.smartrefresh.layout.api.DefaultRefreshInitializer;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;

import java.lang.reflect.Field;

import app.evlemex.EvleMexManager;

public class MyApplication extends Application {
    public static Context appContext = null;
    /**
     * The defaults of 1080 by 2300 pixels hold only until onCreate overwrites them with the real
     * display metrics, so code that reads them earlier sees these numbers.
     */
    public static float screenWidth = 1080;
    public static float screenHeight = 2300;

    @Override
    public void onCreate() {
        super.onCreate();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // The values come from the default display's metrics at startup, so they reflect the
        // orientation at that moment and nothing here refreshes them later.
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        // This is set before MediaService is started, because MediaService.connect reads
        // appContext to look up the Wi-Fi address.
        appContext = this.getApplicationContext();
        Intent intent = new Intent(this, MediaService.class);
        // From Android O on, a service started this way must call startForeground soon after
        // starting. MediaService.onCreate does that on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        Log.d("EvleMex2", "Application onCreate:" + Build.VERSION.SDK_INT);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "open_sans.ttf"); // 加载assets中的字体
        Field field;
        try {
            // If the field cannot be found or written, the exception is only printed and the
            // platform's own sans-serif font stays in use.
            field = Typeface.class.getDeclaredField("SANS_SERIF");
            field.setAccessible(true);
            field.set(null,typeface );   // 通过反射,改变 Typeface.SANS_SERIF 即系统默认字体
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    static {
        // The initializer adds nothing. The header creator gives each SmartRefreshLayout that has
        // no header of its own a ClassicsHeader.
        SmartRefreshLayout.setDefaultRefreshInitializer(new DefaultRefreshInitializer() {
            @Override
            public void initialize(Context context, RefreshLayout layout) {

            }
        });
        //设置全局的Header构建器
        SmartRefreshLayout.setDefaultRefreshHeaderCreator(new DefaultRefreshHeaderCreator() {
            @Override
            public RefreshHeader createRefreshHeader(Context context, RefreshLayout layout) {
                return new ClassicsHeader(context);
            }
        });

    }

    /**
     * Runs before onCreate, so EvleMexManager.getInstance cannot rely on appContext being set yet.
     */
    public MyApplication() {
        EvleMexManager.getInstance();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

}
