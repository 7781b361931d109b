/*
 * Counts clicks on a view and shows a short toast on exactly the fortieth; later clicks keep
 * counting but never match again, so it shows once per instance.
 */
package com.ixbevo.remoteeye;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

public class EasterEgg {

    private int counter = 0;
    private final int NUMBER_TAPS = 40;

    public EasterEgg(View view, final Context context) {
        // Replaces any click listener already set on the view.
        view.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v)
            {
                counter++;
                if(counter == NUMBER_TAPS) {
                    Toast.makeText(context, "That was a great, great day!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

}
