/*
 * Callbacks that IxberiaActivity calls on each registered listener, after its own resume, pause
 * and activity-result handling.
 */
package com.ixberia.activity;

import android.content.Intent;

/**
 * 接收IxberiaActivity的生命周期和回调结果 <br>
 * Receives IxberiaActivity's lifecycle and activity results
 */
public interface IActivityResult {

    void onResume();

    void onPause();

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
