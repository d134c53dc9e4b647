/*
 * Lets the user pick a log through a dialog and sends a log file by email from the activity stored
 * by setMainActivity, which must be set first. The dialog reports its choice to native code via
 * onSelectLogResult. sendMail attaches a readable file to an ACTION_SEND chooser, or shows a toast
 * naming the path.
 */
package com.bralevo.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.bralevo.PokerLog;

import java.io.File;

public class LogHelper
{
    private static Activity mainActivity_ = null;

    public static void setMainActivity(Activity mainActivity)
    {
        PokerLog.i(LogHelper.class.getName(), "setMainActivity()");
        mainActivity_ = mainActivity;
    }

    private static Activity _getMainActivity()
    {
        return mainActivity_;
    }

    public static void showSelectLogDialog()
    {
        PokerLog.d(LogHelper.class.getName(), "showSelectLogDialog");
        // Dialogs must be built and shown on the UI thread, so this may be called from any thread.
        _getMainActivity().runOnUiThread(new Runnable()
        {
            public void run() {
                PokerLog.d(LogHelper.class.getName(), "showSelectLogDialog Runnable");
                AlertDialog.Builder builder = new AlertDialog.Builder(_getMainActivity());
                builder.setTitle("Log");
                builder.setMessage("Select Log:");
                builder.setPositiveButton("Prev Log", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The codes passed are 1 for the previous log, 2 for the current log and 0
                        // for cancel.
                        onSelectLogResult(1);
                    }
                });

                builder.setNeutralButton("Current Log", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onSelectLogResult(2);
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onSelectLogResult(0);
                    }
                });

                AlertDialog alert = builder.create();
                // Back-press and outside-touch dismissal are disabled, so the dialog closes only
                // through a button and every close reports a result.
                alert.setCancelable(false);
                alert.setCanceledOnTouchOutside(false);
                alert.show();
            }
        });
    }

    public static void sendMail(String path)
    {
        PokerLog.d(LogHelper.class.getName(), "sendMail: " + path);
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("text/plain");
        email.putExtra(Intent.EXTRA_SUBJECT, "Poker QT Log");
        email.putExtra(Intent.EXTRA_TEXT, "Poker QT Log");

        File file = new File(path);
        // A missing or unreadable file shows a short toast with the path, and no chooser opens.
        if (file.exists() && file.canRead())
        {
            email.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            _getMainActivity().startActivity(Intent.createChooser(email, "Send email..."));
        }
        else
        {
            Toast.makeText(_getMainActivity(), "Attachment Error: " + path, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Receives 0, 1 or 2 from the dialog buttons above.
     */
    public static native void onSelectLogResult(int result);

}
