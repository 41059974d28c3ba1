/*
 * Callback that delivers three Message lists at once: new, old and history.
 */
package com.peldebex.cust.sanitation.response;

import com.peldebex.cust.sanitation.entity.Message;

import java.util.ArrayList;

public interface OnMsgLoad {
    void onLoad(
            ArrayList<Message> newList, ArrayList<Message> oldList,
            ArrayList<Message> historyList
    );
}
