/*
 * Small helpers: a connectivity check, MD5 hex digests of a bitmap drawable or of a string, and a
 * dialog that shows an image with a positive button. Each digest is 32 lowercase hex characters,
 * built byte by byte. showImage builds its views on the calling thread and posts dialog creation
 * to the main looper. The optional callback runs only when the positive button is pressed.
 */
package com.privenex.tafad;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.privenex.taflib.helpers.LogHelper;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TafadUtil {
    public static String TAG = TafadUtil.class.getSimpleName();

    public static boolean isOnline(Context c) {
        boolean result = false;
        try {
            ConnectivityManager cm = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // A network that is connected or still connecting gives true; no active network or any
            // exception gives false.
            if (info != null) {
                if (info.isConnectedOrConnecting()) {
                    result = true;
                }
            }
        } catch(Exception e) {
            LogHelper.logx(e);
        }
        return result;
    }
    public static String md5(Drawable drawable) {
        // Only a BitmapDrawable works here; any other type makes this cast throw, and the method
        // does not catch it.
        Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The digest covers the PNG encoding of the bitmap, not its raw pixel buffer; PNG ignores
        // the quality value.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();

        // Stays empty if MD5 is unavailable, whereas the String overload returns null in that
        // case.
        String md5Sum = "";
        try {
            byte[] md5Bytes = MessageDigest.getInstance("MD5").digest(byteArray);
            StringBuilder sb = new StringBuilder();
            for(byte b : md5Bytes){
                // b&0xff turns the signed byte into 0..255, so %02x prints exactly two digits; for
                // example the byte -1 becomes "ff".
                sb.append(String.format("%02x", b&0xff));
            }
            md5Sum = sb.toString();

        } catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return md5Sum;
    }

    public static void showImage(final Activity activity, final Drawable drawable, final Runnable okCallback) {
        try {
            // A main-looper handler lets the dialog be built and shown on the UI thread whichever
            // thread calls this.
            Handler uiH = new Handler(Looper.getMainLooper());

            // The image sits in a FrameLayout that becomes the dialog's custom view.
            FrameLayout v = new FrameLayout(activity);
            ImageView imageView = new ImageView(activity);
            imageView.setImageDrawable(drawable);
            v.addView(imageView);

            uiH.post(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder= new AlertDialog.Builder(activity);

                    builder.setView(v);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // okCallback may be null, and closing the dialog without the positive
                            // button never runs it.
                            if(okCallback != null)
                                okCallback.run();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();

                }
            });
        } catch(Exception e){
            // Only errors while building views or posting are caught here; exceptions inside the
            // posted runnable happen later on the main thread and are not caught.
            LogHelper.logx(e);
        }
    }

    public static String md5(String s)
    {
        String digest = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so non-ASCII input hashes the same way
            // only where that charset is the same.
            byte[] hash = md.digest(s.getBytes());

            //converting byte array to Hexadecimal String
            StringBuilder sb = new StringBuilder();
            for(byte b : hash){
                sb.append(String.format


                        ("%02x", b&0xff));
            }
            digest = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            LogHelper.logx(e);
        }
        return digest;
    }
}
