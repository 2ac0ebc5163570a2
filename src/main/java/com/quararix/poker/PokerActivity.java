/*
 * Keeps the Qt activity window edge to edge and fullscreen. Content is laid out behind the system
 * bars and into display cutouts, the bars are made transparent and then hidden, and a swipe brings
 * them back only for a moment. onCreate, onResume and a regained focus each run the whole sequence
 * again through applyFullscreenMode. reapplyFullscreenMode only hides the bars. setAppState
 * forwards a state value to Qt by reflection and logs any failure instead of throwing.
 */
package com.quararix.poker;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.qtproject.qt.android.bindings.QtActivity;

public class PokerActivity extends QtActivity
{

    private String TAG = "PokerActivity";

    /**
     * Bar colors used only when updateSystemBarsAppearance is asked for a drawer on releases below
     * API 35; otherwise both bars get color 0, fully transparent.
     */
    private static final int LEGACY_VISIBLE_STATUS_BAR_SCRIM = 0x70000000;
    private static final int LEGACY_VISIBLE_NAVIGATION_BAR_SCRIM = 0xCC000000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyFullscreenMode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs the full sequence on every resume, not only once in onCreate, so the bars are
        // hidden again whenever the activity comes back to the foreground.
        applyFullscreenMode();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Acts only on gaining focus; losing focus leaves the window untouched.
        if (hasFocus) {
            applyFullscreenMode();
        }

    }

    protected void applyFullscreenMode() {
        applyEdgeToEdgeFullscreenMode();
    }

    /**
     * Only hides the bars again, without touching window flags, bar colors or the cutout mode.
     */
    protected void reapplyFullscreenMode() {
        hideSystemBars();
    }

    private void applyEdgeToEdgeFullscreenMode() {

        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        // From API 35 the fullscreen flag is cleared and hiding is left to the insets controller;
        // older releases still set it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // The translucent flags must be cleared because setStatusBarColor and
        // setNavigationBarColor have no effect while they are set, and updateSystemBarsAppearance
        // depends on those colors.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        updateSystemBarsAppearance(false);
        extendWindowIntoDisplayCutout();
        hideSystemBars();
    }

    private void extendWindowIntoDisplayCutout() {
        // The cutout mode exists from API P.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attr = getWindow().getAttributes();
            // The attributes are written back only when the mode differs, so repeated calls from
            // onResume and focus changes push no unchanged layout.
            if (attr.layoutInDisplayCutoutMode != WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES) {
                attr.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setAttributes(attr);
            }
        }
    }

    protected void hideSystemBars() {
        View decorView = getWindow().getDecorView();
        // Configure the behavior of the hidden system bars.
        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), decorView);

        if (insetsController != null) {
            // Define behaviour of showing system bars.
            insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);

            // Hide system bars.
            insetsController.hide(WindowInsetsCompat.Type.systemBars());
        }
    }

    protected void updateSystemBarsAppearance(boolean menuInDrawer) {

        int statusBarColor = 0;
        int navigationBarColor = 0;
        // Example: menuInDrawer true on API 34 selects the scrim constants; the same call on API
        // 35, or any call with menuInDrawer false, keeps both colors at 0.
        boolean showInactiveNavbarDrawer = menuInDrawer && (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM);

        if (showInactiveNavbarDrawer) {
            statusBarColor = LEGACY_VISIBLE_STATUS_BAR_SCRIM;
            navigationBarColor = LEGACY_VISIBLE_NAVIGATION_BAR_SCRIM;
        }

        getWindow().setStatusBarColor(statusBarColor);
        getWindow().setNavigationBarColor(navigationBarColor);

        View decorView = getWindow().getDecorView();
        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), decorView);

        if (insetsController != null) {
            // The value is fixed at false, which asks for light bar icons; it is not derived from
            // the content.
            boolean cardColorDetectedDark = false;
            insetsController.setAppearanceLightStatusBars(cardColorDetectedDark);
            insetsController.setAppearanceLightNavigationBars(cardColorDetectedDark);
        }

        // With contrast enforcement off, the system draws no scrim of its own behind the
        // transparent bars; these calls exist from API Q.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setStatusBarContrastEnforced(false);
            getWindow().setNavigationBarContrastEnforced(false);
        }
    }

    /**
     * Invokes the static QtNative.setApplicationState(int) by reflection. Each checked exception
     * and SecurityException is logged through JavaToCppCalls.logErro under TAG and swallowed, so
     * callers never see one.
     */
    protected void setAppState(int state) {
        try {
            Class<?> clsQtNative = Class.forName("org.qtproject.qt.android.QtNative");
            Method methodStateApp = clsQtNative.getDeclaredMethod("setApplicationState", Integer.TYPE);
            boolean initAccessible = methodStateApp.isAccessible();
            methodStateApp.setAccessible(true);
            methodStateApp.invoke(null, state);
            methodStateApp.setAccessible(initAccessible);
        } catch (ClassNotFoundException e) {
            JavaToCppCalls.logErro(TAG, "setApplicationState error (ClassNotFoundException): " + e.toString());
        } catch (NoSuchMethodException e) {
            JavaToCppCalls.logErro(TAG, "setApplicationState error (NoSuchMethodException): " + e.toString());
        } catch (InvocationTargetException e) {
            JavaToCppCalls.logErro(TAG, "setApplicationState error (InvocationTargetException): " + e.toString());
        } catch (IllegalAccessException e) {
            JavaToCppCalls.logErro(TAG, "setApplicationState error (IllegalAccessException): " + e.toString());
        } catch (SecurityException e) {
            JavaToCppCalls.logErro(TAG, "setApplicationState error (SecurityException): " + e.toString());
        }
    }
}
