/*
 * Shows incoming chat messages as a growing list. A broadcast receiver, alive for the screen's
 * lifetime, takes each Chat from its intent and appends its text to the list adapter. Only senders
 * holding VariableConstants.BROADCAST_PERMISSION can reach the receiver.
 */
package com.dalvetra.ideliver_driver.home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dalvetra.ideliver_driver.pojo.Chat;
import com.dalvetra.ideliver_driver.utility.VariableConstants;

/**
 * Lists the customer's chat messages as they arrive.
 */
public class ChatActivity extends Activity {

    private ArrayAdapter<String> messages;
    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView lvChat = new ListView(this);
        messages = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        lvChat.setAdapter(messages);
        setContentView(lvChat);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Chat chat = (Chat) intent.getSerializableExtra("chat");
                // Intents without a chat extra are ignored.
                if (chat != null) {
                    messages.add(chat.getMsg());
                }
            }
        };
        // Registered in onCreate and removed in onDestroy, so messages arrive only while this
        // activity exists.
        registerReceiver(receiver, new IntentFilter("com.jaiecom.ideliver_driver.message"),
                VariableConstants.BROADCAST_PERMISSION, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }
}
