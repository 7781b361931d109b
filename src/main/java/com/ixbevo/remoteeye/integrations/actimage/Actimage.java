/*
 * Activity that, on creation, starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP, so activities
 * above an existing MainActivity in the task are cleared.
 */
package com.ixbevo.remoteeye.integrations.actimage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixbevo.remoteeye.MainActivity;

public class Actimage extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(getApplicationContext(), MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }
}
