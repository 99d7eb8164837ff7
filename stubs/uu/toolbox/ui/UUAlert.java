// Stand-in for the uu.toolbox library: simple message boxes over android.app.AlertDialog.
package uu.toolbox.ui;

import android.app.AlertDialog;
import android.content.Context;

public final class UUAlert
{
    public enum ButtonType
    {
        Positive,
        Negative
    }

    public interface ButtonDelegate
    {
        void onButtonTapped(ButtonType buttonType);
    }

    public static void showMessageBox(Context context, int titleId, int messageId, int positiveButtonId, int negativeButtonId, ButtonDelegate delegate)
    {
        showMessageBox(context, context.getString(titleId), context.getString(messageId),
                context.getString(positiveButtonId), context.getString(negativeButtonId), delegate);
    }

    public static void showMessageBox(Context context, String message, String buttonText, ButtonDelegate delegate)
    {
        showMessageBox(context, null, message, buttonText, null, delegate);
    }

    public static void showMessageBox(Context context, String title, String message, String positiveButton, String negativeButton, ButtonDelegate delegate)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);

        if (positiveButton != null)
        {
            builder.setPositiveButton(positiveButton, (dialog, which) -> notify(delegate, ButtonType.Positive));
        }

        if (negativeButton != null)
        {
            builder.setNegativeButton(negativeButton, (dialog, which) -> notify(delegate, ButtonType.Negative));
        }

        builder.show();
    }

    private static void notify(ButtonDelegate delegate, ButtonType buttonType)
    {
        if (delegate != null)
        {
            delegate.onButtonTapped(buttonType);
        }
    }
}
