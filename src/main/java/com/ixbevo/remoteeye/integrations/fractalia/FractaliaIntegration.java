/*
 * Shows a one-button informational dialog, but only when the app's company name string resource
 * matches the expected name, ignoring case.
 */
package com.ixbevo.remoteeye.integrations.fractalia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ixbevo.remoteeye.R;

public class FractaliaIntegration {


    public static void showDialog(Context ctx) {
        // Any other company name returns before anything is built, so other configurations never
        // see this dialog.
        if (!ctx.getString(R.string.company_name).equalsIgnoreCase("fractalia")) return;

        // The outside-touch setting is applied to the dialog returned by show(), so taps outside
        // it don't close it and the button is the usual way out.
        new AlertDialog.Builder(ctx)
                .setMessage("Tras establecer la conexión privada y segura con el técnico de soporte, usted podrá finalizar la misma cerrando la aplicación. A partir de ese momento, el técnico no tendrá acceso remoto a su dispositivo.")
                .setTitle(" ").setIcon(R.drawable.logor)
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .show()
                .setCanceledOnTouchOutside(false);
    }
}
