// Stand-in for the maker's shared library (applib), which no registry serves. Sharing and store
// links work; billing is a stand-in that always answers unpaid.
package com.rennenia.applib.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.rennenia.applib.logic.Settings;

/**
 * Main menu base: wires the share, like, other-apps and shop buttons whose ids the subclass hands
 * in, once the subclass has set its layout.
 */
public class EasyMainActivity extends ParentActivity {

    private static final long BACK_AGAIN_TIME = 2000;
    private long back_pressed_time = 0;

    /**
     * The three numbers set up the maker's online services, which the stand-in has none of.
     */
    protected void onCreate(Bundle savedInstanceState, int app_id, int ads_id, int analytics_id) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setClick(getShareButtonID(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, getStoreLink());
                startActivity(Intent.createChooser(share, ""));
            }
        });
        View.OnClickListener open_store = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStore();
            }
        };
        setClick(getFacebookLikeButtonID(), open_store);
        setClick(getOtherAppsButtonID(), open_store);
        setClick(getShopButtonID(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Settings.isPremiumVersion(EasyMainActivity.this)) {
                    adBlockBought();
                } else {
                    Toast.makeText(getApplicationContext(), "Not bought: no store here", Toast.LENGTH_SHORT).show();
                }
            }
        });
        if (Settings.isPremiumVersion(this)) {
            adBlockBought();
        }
    }

    private void setClick(int id, View.OnClickListener listener) {
        View view = id == 0 ? null : findViewById(id);
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    private String getStoreLink() {
        return "market://details?id=" + getPackageName();
    }

    private void openStore() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getStoreLink())));
    }

    protected int getShopButtonID() {
        return 0;
    }

    protected int getShareButtonID() {
        return 0;
    }

    protected int getFacebookLikeButtonID() {
        return 0;
    }

    protected int getOtherAppsButtonID() {
        return 0;
    }

    /**
     * What the paid ad-free state does; the stand-in has no ads to hide.
     */
    protected void adBlockBought() {
    }

    protected boolean isRateUsAlertEnabled() {
        return true;
    }

    protected void rateUs() {
        new AlertDialog.Builder(this)
                .setMessage("Do you like the app? Please rate it.")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openStore();
                    }
                })
                .setNegativeButton("Later", null)
                .show();
    }

    protected boolean showBackPressAgainMessage() {
        return false;
    }

    @Override
    public void onBackPressed() {
        long now = System.currentTimeMillis();
        if (showBackPressAgainMessage() && now - back_pressed_time > BACK_AGAIN_TIME) {
            back_pressed_time = now;
            Toast.makeText(getApplicationContext(), "Press back again to exit", Toast.LENGTH_SHORT).show();
            return;
        }
        super.onBackPressed();
    }
}
