/*
 * Static helpers shared by the app's screens. They cover a notification-permission check,
 * aspect-preserving bitmap scaling, array lookup, height formatting and a connectivity check.
 * Other helpers launch the in-app web view, show exit, renew and plain alert dialogs, and log out
 * by clearing the saved user id. The two message constants are the texts network code shows when a
 * request or its parsing fails.
 */
package uk.co.norsanor.alihsanmarriage;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.ConnectivityManager;

import androidx.core.content.ContextCompat;

public class Utils {
	public static final String NETWORK_ERROR = "Something went wrong. Couldn't connect to the server.";
	public static final String PARSE_ERROR = "Something went wrong. Couldn't parse data.";

	public static boolean has_notification_permission(Context context) {
		// This is true only when POST_NOTIFICATIONS is currently granted.
		return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
				== PackageManager.PERMISSION_GRANTED;
	}
	
	/**
	 * Fits the bitmap inside width by height without changing its aspect ratio. For example, a
	 * 400x200 source with a 100x100 target has ratios 4 and 2, so the width is kept and the height
	 * becomes 100/400*200 = 50, giving 100x50.
	 */
	public static Bitmap scale(Bitmap scaleBitmapImage, int width, int height) {
		int dstWidth = width;
		int dstHeight = height;

		// Whichever dimension overflows the target more is pinned to the target size, and the
		// other is derived from it.
		if ((float)scaleBitmapImage.getWidth()/(float)width >= (float)scaleBitmapImage.getHeight()/(float)height) {
			dstHeight = (int)( width / (float)scaleBitmapImage.getWidth() * scaleBitmapImage.getHeight());
		}
		else {
			dstWidth = (int)( height / (float)scaleBitmapImage.getHeight() * scaleBitmapImage.getWidth());
		}

		Bitmap dst = Bitmap.createBitmap( dstWidth, dstHeight, Bitmap.Config.ARGB_8888 );

		float ratioX = dstWidth / (float)scaleBitmapImage.getWidth();
		float ratioY = dstHeight / (float)scaleBitmapImage.getHeight();
		float middleX = dstWidth / 2.0f;
		float middleY = dstHeight / 2.0f;

		Matrix scaleMatrix = new Matrix();
		// Scaling about the centre of the destination, and drawing the source centred on that
		// point, maps it exactly into the destination. In the 400x200 example the source is drawn
		// at (-150, -75) and scaled by 0.25 about (50, 25), which lands it at 0..100 by 0..50.
		scaleMatrix.setScale( ratioX, ratioY, middleX, middleY );

		Canvas canvas = new Canvas( dst );
		canvas.setMatrix( scaleMatrix );
		// FILTER_BITMAP_FLAG turns on bilinear filtering so the downscaled image is smoothed
		// rather than sampled pixel by pixel.
		canvas.drawBitmap( scaleBitmapImage, middleX - scaleBitmapImage.getWidth() / 2.0f, middleY - scaleBitmapImage.getHeight() / 2.0f, new Paint( Paint.FILTER_BITMAP_FLAG ) );

		return dst;
	}
	
	/**
	 * Returns the first index where the element equals t. A null array and a missing value both
	 * yield 0, the same as a match at the first slot.
	 */
	public static int findIndex(String arr[], String t) 
    { 
  
        // if array is Null 
        if (arr == null) { 
            return 0; 
        } 
  
        // traverse the array 
        int len = arr.length; 
        int i = 0; 
  
        while (i < len) { 
  
            // if the i-th element is t 
            // then return the index 
            if (arr[i].equals(t)) { 
                return i; 
            } 
            else { 
                i = i + 1; 
            } 
        } 
        return 0; 
    } 
	
	/**
	 * Treats height as total inches. For example, 70 gives feet 70/12 = 5 and inches 70%12 = 10,
	 * which formats as 5' 10".
	 */
	public static String calculateHeight(Integer height) {
		int feet = height/12;
		int inches = height%12;
		
		String full_height = feet + "\' " + inches + "\"";
		return full_height;
	}
	
	public static boolean isNetworkAvailable(Context context) {
	    ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    // This is true only when an active network exists and reports itself as connected.
	    return (conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isConnected());
	}
	
	/**
	 * The three extras are the keys that WebViewActivity.onCreate reads back.
	 */
	public static void openWebView(Context context, String url, String title, Boolean openExternalLinks) {
		Intent intent = new Intent(context, WebViewActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("title", title);
		intent.putExtra("openExternalLinks", openExternalLinks);
		context.startActivity(intent);
	}
	
	public static void showExitDialog(final Activity activity, String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(msg)
        .setCancelable(false)
        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // "Yes" closes the given activity, while "No" only dismisses the dialog.
                activity.finish();
            }
        })
        .setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
	
	public static void showRenewDialog(final Activity activity, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message)
        .setCancelable(false)
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        })
        .setPositiveButton("Renew", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // "Renew" opens the plan screen on top of the current activity without finishing
                // it.
                activity.startActivity(new Intent(activity, RegPlanActivity.class));
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
	
	/**
	 * The OK handler is empty because pressing a dialog button already dismisses it; the dialog
	 * cannot be cancelled any other way.
	 */
	public static void showAlert(Context context, String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        builder.setTitle(title).setMessage(msg).setCancelable(false)
        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
	
	public static void logout(Activity activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("options", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Clearing saved user id from shared preferences
        editor.remove("user_id");
        // commit writes synchronously, so the user id is gone before the login screen starts and
        // reads preferences.
        editor.commit();

        activity.startActivity(new Intent(activity, LoginActivity.class));
        activity.finish();
    }
}
