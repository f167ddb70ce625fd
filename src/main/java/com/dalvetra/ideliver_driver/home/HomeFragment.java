/*
 * Shows the latest new booking on the home screen. While resumed it marks itself open in
 * SessionManager and hands its notifier to both MyFcmListenerService classes. onPause clears the
 * flag and both notifiers, so pushes reach the view only between onResume and onPause. A booking
 * stored in the session while the screen was away is shown on resume.
 */
package com.dalvetra.ideliver_driver.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvetra.ideliver_driver.R;
import com.dalvetra.ideliver_driver.fcm.MyFcmListenerService;
import com.dalvetra.ideliver_driver.pojo.NewBookingData;
import com.dalvetra.ideliver_driver.utility.SessionManager;

/**
 * The home screen's body: while shown it receives new bookings from the push service and shows
 * the latest one.
 */
public class HomeFragment extends Fragment {

    public interface NewOrderNotifier {
        void onNewOrderReceived(NewBookingData newBookingData);
    }

    private TextView tvNewBooking;
    private SessionManager sessionMgr;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        sessionMgr = new SessionManager(getActivity());
        tvNewBooking = new TextView(getActivity());
        tvNewBooking.setPadding(32, 32, 32, 32);
        tvNewBooking.setText(R.string.noNewBooking);
        return tvNewBooking;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Other components can read this flag to tell whether the home screen is showing.
        sessionMgr.setIsHomeFragIsOpend(true);
        MyFcmListenerService.setNewOrderNotifier(newOrderNotifier);
        com.bralalia.driver.fcm.MyFcmListenerService.setNewOrderNotifier(newOrderNotifier);
        // Picks up a booking saved to the session while this screen was paused.
        if (sessionMgr.getIsNewBooking()) {
            showBooking(sessionMgr.getNewBookingsData());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        sessionMgr.setIsHomeFragIsOpend(false);
        MyFcmListenerService.setNewOrderNotifier(null);
        com.bralalia.driver.fcm.MyFcmListenerService.setNewOrderNotifier(null);
    }

    /**
     * Called on the push service's thread.
     */
    private final NewOrderNotifier newOrderNotifier = new NewOrderNotifier() {
        @Override
        public void onNewOrderReceived(final NewBookingData newBookingData) {
            // Posting to the view moves the update onto the main thread, where views must be
            // touched.
            tvNewBooking.post(new Runnable() {
                @Override
                public void run() {
                    showBooking(newBookingData);
                }
            });
        }
    };

    private void showBooking(NewBookingData newBookingData) {
        // Null data, as when nothing was stored, leaves the current text unchanged.
        if (newBookingData != null) {
            tvNewBooking.setText(getString(R.string.newBookingMsg) + " " + newBookingData.getOrderid());
        }
    }
}
