/*
 * Shows the app's About screen. onCreateView inflates frag_about and loads the Oswald-Light font,
 * and initializeViews applies it to each text view, wires the clickable ones to this fragment and
 * fills in the version line. Every onClick branch first checks for a network connection and shows
 * the shared no-network alert when there is none. Otherwise it opens the website in a browser, the
 * store listing, the social page, or the legal terms inside WebviewActivity, each with the same
 * open/close transition pair.
 */
package com.dalvetra.ideliver_driver.home;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvetra.ideliver_driver.R;
import com.dalvetra.ideliver_driver.WebviewActivity;
import com.dalvetra.ideliver_driver.utility.MyAlertDialogs;
import com.dalvetra.ideliver_driver.utility.Utility;

/* About fragment to get the information of app like about us etc.*/
public class AboutFragment extends Fragment implements View.OnClickListener{
    /**
     * These views are looked up in initializeViews, so they are set only after onCreateView has
     * run.
     */
    private TextView tvAppTagLine, tvAppWebsiteUrl, tvRateOnGooglePlay, tvLikeOnFb, tvLegal, tvVersionCode;
    /**
     * aDialogTitle and aDialogMsg hold the no-network alert text. They are read once in
     * onCreateView so onClick does not look them up on every tap.
     */
    private String appVersion = "", aDialogTitle = "", aDialogMsg = "";
    private MyAlertDialogs myAlertDialogs;
    private Typeface oswaldLight;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent passed, the container's layout parameters are not applied to the root.
        // The fragment manager attaches the returned view itself.
        View v = inflater.inflate(R.layout.frag_about, null);
        // The typeface must exist before initializeViews, which applies it to every text view.
        oswaldLight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Oswald-Light.ttf");
        initializeViews(v);
        aDialogTitle = getActivity().getResources().getString(R.string.oops);
        aDialogMsg = getActivity().getResources().getString(R.string.noNetwork);
        myAlertDialogs = MyAlertDialogs.getInstance();

        return v;
    }

    /**
     * Also sets the website text from code, so whatever the layout holds for that view is
     * replaced.
     */
    private void initializeViews(View v){
        tvAppTagLine = (TextView) v.findViewById(R.id.tvAppTagLine);
        tvAppTagLine.setTypeface(oswaldLight);
        tvAppWebsiteUrl = (TextView) v.findViewById(R.id.tvAppWebsiteUrl);
        tvAppWebsiteUrl.setText("http://www.delivery-service.example/");
        tvAppWebsiteUrl.setTypeface(oswaldLight);
        tvAppWebsiteUrl.setOnClickListener(this);
        tvRateOnGooglePlay = (TextView) v.findViewById(R.id.tvRateOnGooglePlay);
        tvRateOnGooglePlay.setTypeface(oswaldLight);
        tvRateOnGooglePlay.setOnClickListener(this);
        tvLikeOnFb = (TextView) v.findViewById(R.id.tvLikeOnFb);
        tvLikeOnFb.setTypeface(oswaldLight);
        tvLikeOnFb.setOnClickListener(this);
        tvLegal = (TextView) v.findViewById(R.id.tvLegal);
        tvLegal.setTypeface(oswaldLight);
        tvLegal.setOnClickListener(this);
        tvVersionCode = (TextView) v.findViewById(R.id.tvVersionCode);
        tvVersionCode.setTypeface(oswaldLight);

        setVersionCode();
    }

    /**
     * appVersion starts as "not available", but the text view is only set inside the try. If the
     * package lookup fails, the version view keeps its layout text and appVersion keeps the
     * placeholder.
     */
    private void setVersionCode(){
        PackageManager packageManager = getActivity().getPackageManager();
        String packageName = getActivity().getPackageName();
        appVersion = "not available";
        try {
            appVersion = packageManager.getPackageInfo(packageName, 0).versionName;
            Log.i("AboutFrag","appVersion: "+appVersion);
            tvVersionCode.setText(getResources().getString(R.string.version)+" "+appVersion);
        } catch (PackageManager.NameNotFoundException e) {e.printStackTrace();}
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Listeners are set only on tvAppWebsiteUrl, tvRateOnGooglePlay, tvLikeOnFb and tvLegal,
        // so these four cases are the only ones that occur.
        switch(v.getId()){
            case R.id.tvAppWebsiteUrl:
                if(Utility.isNetworkAvailable(getActivity())) {
                    Intent appWebsiteIntent = new Intent(Intent.ACTION_VIEW);
                    appWebsiteIntent.setData(Uri.parse("http://www.delivery-service.example/"));
                    startActivity(appWebsiteIntent);
                    getActivity().overridePendingTransition(R.anim.activity_open_translate,R.anim.activity_close_scale);
                } else {
                    myAlertDialogs.adNotificationAlert(getActivity(), aDialogTitle, aDialogMsg, false);
                }
                break;
            case R.id.tvRateOnGooglePlay:
                if(Utility.isNetworkAvailable(getActivity())) {
                    // The market scheme targets the store app. If no activity handles it,
                    // startActivity throws ActivityNotFoundException and the web listing for the
                    // same package id opens instead.
                    Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(goToMarket);
                        getActivity().overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
                        getActivity().overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                    }
                } else {
                    myAlertDialogs.adNotificationAlert(getActivity(), aDialogTitle, aDialogMsg, false);
                }
                break;
            case R.id.tvLikeOnFb:
                if(Utility.isNetworkAvailable(getActivity())) {
                    try {
                        // getPackageInfo throws when the social app is not installed. That, or any
                        // launch failure in this try, lands in the catch, which opens the page in
                        // a browser. The version threshold only chooses between the two deep-link
                        // forms.
                        if (getActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0).versionCode >= 3002850) { //newer versions of fb app
                            Uri uri = Uri.parse("fb://facewebmodal/f?href=https://www.facebook.com/DeliveryServicePage");
                            startActivity(new Intent(Intent.ACTION_VIEW, uri));
                            getActivity().overridePendingTransition(R.anim.activity_open_translate,R.anim.activity_close_scale);
                        } else { //older versions of fb app
                            Uri uri = Uri.parse("fb://page/DeliveryServicePage");
                            startActivity(new Intent(Intent.ACTION_VIEW, uri));
                            getActivity().overridePendingTransition(R.anim.activity_open_translate,R.anim.activity_close_scale);
                        }
                    } catch (Exception e) {
                        Uri uri = Uri.parse("https://www.facebook.com/DeliveryServicePage");
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        getActivity().overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                    }
                } else {
                    myAlertDialogs.adNotificationAlert(getActivity(), aDialogTitle, aDialogMsg, false);
                }
                break;
            case R.id.tvLegal:
                if(Utility.isNetworkAvailable(getActivity())) {
                    startWebActivity("https://www.delivery-service.example/app/terms.php");
                    getActivity().overridePendingTransition(R.anim.activity_open_translate,R.anim.activity_close_scale);
                } else {
                    myAlertDialogs.adNotificationAlert(getActivity(), aDialogTitle, aDialogMsg, false);
                }
                break;
        }
    }

    /**
     * Opens the in-app web view rather than an external browser. The address travels in the
     * "web_url" extra, so the receiving activity must read that same key.
     */
    private void startWebActivity(String webUrl){
        Intent intent = new Intent(getActivity(), WebviewActivity.class);
        intent.putExtra("web_url", webUrl);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.activity_open_translate,R.anim.activity_close_scale);
    }
}
