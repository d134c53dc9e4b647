package com.bralevo;

import android.content.Intent;

/**
 * IPokerBaseResultListener interface
 * gets the activity results that PokerActivity receives
 */
public interface IPokerBaseResultListener
{
    void onListenerResult(int requestCode, int resultCode, Intent data);
}
