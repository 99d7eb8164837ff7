package com.brivono.fs.ekey.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.brivono.fs.ekey.tools.LogManager;
import com.brivono.fs.ekey.tools.Logger;

/**
 * Static UI helpers. init() must be called before postRunnableOnUiThread, which checks for it.
 */
public class AndroidUiTools
{
  // reference to the main activity
  private static Activity rootActivity;
  
  private static final Logger logger = LogManager.getLogger(AndroidUiTools.class.getName());
  /**
   * The handler is bound to the main looper, so runnables posted from any thread run on the UI
   * thread.
   */
  private static final Handler handler = new Handler(Looper.getMainLooper());
  
  public static final void init(Activity rootAndroidActivity)
  {
    rootActivity = rootAndroidActivity;
  }
  
  private static final void checkInitialization()
  {
    if(rootActivity == null)
    {
      throw new UnsupportedOperationException("AndroidUiTools has not been initialized!");
    }
  }
  
  /**
   * This routine can be used to execute code on the Ui thread via a Runnable object
   . This should only be used for non-blocking operations

   * @param runnable
   */
  public static final void postRunnableOnUiThread(Runnable runnable)
  {
    // Throws UnsupportedOperationException until init() has stored a root activity, even though
    // posting uses only the handler.
    checkInitialization();
    // A null runnable is ignored. Exceptions from post are logged and not rethrown.
    if(runnable != null)
    {
      try {
        handler.post(runnable);
      } catch (Exception e) {
        logger.error("postRunnableOnUiThread", "", e);
      }
    }
  }
  
  public static final String cleanUpText(String text)
  {
    if(text != null)
    {
      // The 'standard' way Android displays newlines is via \n, not \r\n. This method
      // removes any \r characters being used
      text = text.replace("\r", "");
    }
    
    return text;
  }
  
  /**
   * This routine is used to replace linebreaks with spaces.

   * @param text
   * @return formatted text
   */
  public static final String formatAddress(String text)
  {
    if(text != null)
    {
      // "Main St\nSuite 2" becomes "Main St Suite 2". A \r is kept, so \r\n turns into "\r ".
      text = text.replace("\n", " ");
    }
    return text;
  }

  /**
   * This routine is used to parse the colon character from the label text
   * @param string
   * @return
   */
  public static final String stripColon(String string)
  {
    if(string != null)
    {
      // Removes every colon, not only a trailing one, then trims. "Name: " becomes "Name".
      string = string.replace(":", "").trim();
    }
    return string;
  }
  
  /**
   * This routine is used to remove any characters from the input string
   . that aren't whitelisted.
   . 
   * @param s - the input to check.  Valid characters are listed in the expression
   * @return - string with any invalid characters removed
   */
  public static final String removeInvalidCharacters(String s)
  {
    // Unlike the helpers above, null is not accepted and throws. Each run of disallowed characters
    // is dropped: "a#b%%c" becomes "abc".
    return s.replaceAll("[^A-Za-z0-9\\. \\,'!$@&*():;?\\-]+","");
  }
}
