/*
 * Static helpers for a Korean vocabulary app. They map mark counts to levels, level icons and
 * names, and build star filter colors and masks. They also resolve folders under external storage,
 * build mail intents, clean text for HTML display, apply the locale and font, and show small
 * dialogs for test size, numeric ranges and colors. Most settings live in the private "koreanmemo"
 * SharedPreferences file, which many methods open by name. Static fields hold process-wide state
 * that the calls rely on: cached folder paths, the loaded typeface, the forced locale, lazily read
 * premium and trial flags, the last picked color, and testCount, which dialogs set before invoking
 * their callback.
 */
package com.belnovio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtalix.CustomNumberPicker;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;
import com.rating.dialog.RatingDialog;
import com.belrevel.BelreVelDialog;
import com.belrevel.StarSwatch;
import com.belrenex.VocabSession;
import com.words.koreans.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class KoreanMemoUtils
{
	static public boolean debugFlag;
 	public static int defaultWidth = 480;
 	public static int defaultPadding = 16;
 	private static String grammarPath;
 	private static String webdictPath;
 	private static String notesPath;
 	
    /**
     * Returns the lowest mark count of a level, matching the thresholds in countToLevel. Index 4
     * gives 1000, and countToLevel gives 4 for counts from 1000 up to 1499. Indices outside 0..29
     * return 0, the same as level 0.
     */
    static public int levelToCount(int levelIdx)
    {
    	if(levelIdx==0)
    		return 0;
    	else if(levelIdx==1)
    		return 100;
    	else if(levelIdx==2)
    		return 250;
    	else if(levelIdx==3)
    		return 500;
    	else if(levelIdx==4)
    		return 1000;
    	else if(levelIdx==5)
    		return 1500;
    	else if(levelIdx==6)
    		return 2000;
    	else if(levelIdx==7)
    		return 3000;
    	else if(levelIdx==8)
    		return 4000;
    	else if(levelIdx==9)
    		return 5000;
    	else if(levelIdx==10)
    		return 6000;
    	else if(levelIdx==11)
    		return 7000;
     	else if(levelIdx==12)
    		return 8000;
    	else if(levelIdx==13)
    		return 9000;
    	else if(levelIdx==14)
    		return 10000;
    	else if(levelIdx==15)
    		return 12000;
    	else if(levelIdx==16)
    		return 15000;
    	else if(levelIdx==17)
    		return 20000;
    	else if(levelIdx==18)
    		return 25000;
    	else if(levelIdx==19)
    		return 30000;
    	else if(levelIdx==20)
    		return 40000;
    	else if(levelIdx==21)
    		return 50000;
    	else if(levelIdx==22)
    		return 75000;
    	else if(levelIdx==23)
    		return 100000;
    	else if(levelIdx==24)
    		return 150000;
    	else if(levelIdx==25)
    		return 200000;
    	else if(levelIdx==26)
    		return 300000;
    	else if(levelIdx==27)
    		return 500000;
    	else if(levelIdx==28)
    		return 750000;
    	else if(levelIdx==29)
    		return 1000000;
    	else
    		return 0;
    }
    
	/**
	 * RGB values without alpha; index 0 is near-white. getStarCount gives users who are neither
	 * premium nor trial the first 6 entries, and all 19 otherwise.
	 */
	static public int[] starColors = {
			0xFEFEFE, 0xEA0000, 0xEC6600, 0xEFEF00, 0x00DA00, 0x0000EA, 0x8000EF, 0xFA8C83,
			0xFDA930, 0xF3FF7F, 0x85FA5D, 0x6969FA, 0xFF80FF, 0xEF0060, 0x800000, 0x9A9A1B,
			0x008000, 0x0080FF, 0xFF00FF
	};

	/**
	 * Reads premiumState and trialState directly rather than through isPremium or isTrial. Until
	 * one of those has loaded the stored value, the state is 0 and the count is 6.
	 */
	public static int getStarCount()
	{		
		return ((KoreanMemoUtils.premiumState==99) || (KoreanMemoUtils.trialState==99)) ? starColors.length : 6; 
	}
	
    /**
     * Turns a starColors entry into a translucent color with alpha 0x9F. The index wraps modulo
     * the table length, so 19 maps back to 0. Unchecked stars keep the hue but get 40% of the
     * saturation and 80% of the value, which dims them against checked ones.
     */
    private static int getStarColor(int index, boolean check)
    {
     	float hsv[] = new float[3];
    	Color.colorToHSV(starColors[index % starColors.length], hsv);
     	
    	if(!check)
     	{
     		hsv[1] *= 0.40f;
     		hsv[2] *= 0.80f;
     	}
     	return Color.HSVToColor(0x9F, hsv);
    }
    
    /**
     * A null preferences name reads the shared koreanmemo file; any other name opens that private
     * preference file instead.
     */
    public static int getStarMask(Context ctx, String preferences, boolean enableSpecial)
    {
    	SharedPreferences settings;

    	if(null==preferences)
        	settings = getPreferences(ctx);
        else
        	settings = ctx.getSharedPreferences(preferences, Context.MODE_PRIVATE);
    		
    	return readStarMask(settings, enableSpecial);
    }

     /**
      * Builds a bitmask of enabled star filters, where a missing key counts as enabled. Star i,
      * from 1 up to count-1, sets bit i-1. Star 0 takes the top bit, count-1, only when
      * enableSpecial is set. With 6 stars all enabled and enableSpecial true, stars 1..5 set bits
      * 0..4 and star 0 sets bit 5, giving 63.
      */
     private static int readStarMask(SharedPreferences settings, boolean enableSpecial)
    {
    	int nMask = 0;
    	
    	for(int i=1;i<KoreanMemoUtils.getStarCount();i++)
    	{
    	    if(settings.getBoolean("btnStar" + i, true))
                nMask |= (1 << (i - 1));
    	}
    	
     	if(enableSpecial && settings.getBoolean("btnStar0", true))
     		nMask |= (1 << (KoreanMemoUtils.getStarCount() - 1));
    	
     	return (nMask);
    }

    /**
     * Evaluated once during class initialization, while premiumState and trialState still hold 0.
     * getStarCount therefore returns 6 here and the mask is 0x3F (63); later premium or trial
     * changes do not alter it.
     */
    final public static int starMask = (1 << getStarCount()) - 1;
    
    /**
     * Uses the rounded ratio of image to request on the axis that shrinks least, so the decoded
     * bitmap stays about the requested size on at least one side. For a 1200x1600 image and a
     * request of 480x800, the height ratio is 2 and the width ratio is round(2.5)=3, so 2 is used.
     * Images already within the request use 1.
     */
    private static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth)
        {
            
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }
    
    /**
     * Prefers ACTION_SENDTO with a mailto: URI, carrying address, subject and body percent-encoded
     * into the query. If no activity resolves it, falls back to ACTION_SEND typed message/rfc822
     * with the same fields as extras, wrapped in a chooser titled with the subject.
     */
    public static Intent createMailIntent(Context ctx, String mailto, String subject, String body)
    { 
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        String uriText =
                "mailto:" + Uri.encode(mailto) + 
                "?subject=" + Uri.encode(subject) + 
                "&body=" + Uri.encode(body);
        
        Uri uri = Uri.parse(uriText);
        sendIntent.setData(uri);
        if(!ctx.getPackageManager().queryIntentActivities(sendIntent, 0).isEmpty())
       		return sendIntent;
        
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ mailto }); 
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        return Intent.createChooser(emailIntent, subject);
    }
    
    /**
     * Data longer than 50000 characters is written to a temp file in the external cache folder and
     * attached through EXTRA_STREAM, with body as the message text. Shorter data, or any failure
     * while creating or writing the file, falls through to createMailIntent with data appended to
     * body.
     */
    public static Intent createMailIntentWithAttachment(Context ctx, String mailto, String subject, String body, String data)
    { 
         try
         {
            if( data.length()>50000)
        	{ 
              	final String filename = "word_list";
               	// createTempFile adds a unique part after the word_list prefix, so repeated
               	// exports do not overwrite one another.
               	File tmpFile = File.createTempFile(filename, ".txt", ctx.getExternalCacheDir());
                 
                // The writer is closed before the intent is built, so the file holds all of data
                // by the time it is attached.
                try (FileWriter fw = new FileWriter(tmpFile))
                {
                    fw.write(data);
                }

                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ mailto });
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
                emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(tmpFile));
                return Intent.createChooser(emailIntent, subject);
             }
        }
        catch(Exception e)
        {
        }
        
        return createMailIntent(ctx, mailto, subject, body + data);
    }
    
    /**
     * Returns null instead of throwing when decoding runs out of memory or fails, so callers must
     * check the result; applyBackground then falls back to a resource image.
     */
    private static Bitmap decodeSampledBitmap(String fileName,
            int reqWidth, int reqHeight)
    {
        try
        {
            final BitmapFactory.Options options = new BitmapFactory.Options();

            // On API 11 and up, a bounds-only pass reads the size without allocating pixels, and
            // the real decode uses the computed factor. Older versions skip the measuring pass and
            // always sample by 6.
            if (Build.VERSION.SDK_INT >= 11)
            {
                // First decode with inJustDecodeBounds=true to check dimensions
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(fileName, options);

                // Calculate inSampleSize
                options.inSampleSize = calculateInSampleSize(options, reqWidth,
                        reqHeight);
            } else
            {
                options.inSampleSize = 6;
            }

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(fileName, options);
        } catch (OutOfMemoryError | Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

   /**
    * Name of the last icon file whose download was started, kept for the life of the process.
    * Repeated calls for a missing icon start a new download only when the level's icon name
    * changes.
    */
   private static String lastIconName = null;

   /**
    * Returns the icon for the level reached with marks, scaled to a sizePx square; -1 means 36 dp
    * from getIconSizePx and 0 means the file's own size. Returns null when storage is not mounted
    * or nothing is available. A stored iconNN._png is used when present. Otherwise other level
    * icons are deleted, a download is started, and the copy of the last downloaded icon in
    * current_level.png_ is returned meanwhile.
    */
   static public Drawable getIconDrawable(Context ctx, int marks, int sizePx)
    {
     	if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED))
			return null;

		String detailFileID;
		String iconIndex;
		// Levels below 3 share the first icon
	    switch (countToLevel(marks))
	    {
	     case 3:
	    	detailFileID="0B2IVF8Wfy4JbWTJ5Y2dSbFBSNGM";
	    	iconIndex="03";
	    	break;
	     case 4:
	    	detailFileID="0B2IVF8Wfy4JbOHlMcVh2OWVHVXc";
	    	iconIndex="04";
	    	break;
	     case 5:
	    	detailFileID="0B2IVF8Wfy4JbV2NHYzdBNzZDQWc";
	    	iconIndex="05";
	    	break;
	     case 6:
	    	detailFileID="0B2IVF8Wfy4JbVFJocWczZXA1T1E";
	    	iconIndex="06";
	    	break;
	     case 7:
	    	detailFileID="0B2IVF8Wfy4JbeWg1T21WSjVyVU0";
	    	iconIndex="07";
	    	break;
	     case 8:
	    	detailFileID="0B2IVF8Wfy4JbWkxScHFsOFdpdGc";
	    	iconIndex="08";
	    	break;
	     case 9:
	    	detailFileID="0B2IVF8Wfy4JbbDN6bUdVVlk0YlU";
	    	iconIndex="09";
	    	break;
	     case 10:
	    	detailFileID="0B2IVF8Wfy4JbTVhySjZlWXZObEE";
	    	iconIndex="10";
	    	break;
	     case 11:
	    	detailFileID="0B2IVF8Wfy4JbVFFTdGNMVUwyVFk";
	    	iconIndex="11";
	    	break;
	     case 12:
	    	detailFileID="0B2IVF8Wfy4JbdTRxNnViUjBRS1E";
	    	iconIndex="12";
	    	break;
	     case 13:
	    	detailFileID="0B2IVF8Wfy4JbSEtNdEM0QmNQNzA";
	    	iconIndex="13";
	    	break;
	     case 14:
	    	detailFileID="0B2IVF8Wfy4JbZHJyWVJhUUFYSmM";
	    	iconIndex="14";
	    	break;
	     case 15:
	    	detailFileID="0B2IVF8Wfy4JbeWNBM3lnZkNRbWs";
	    	iconIndex="15";
	    	break;
	     case 16:
	    	detailFileID="0B2IVF8Wfy4JbcVFpM3k5N1pCTzg";
	    	iconIndex="16";
	    	break;
	     case 17:
	    	detailFileID="0B2IVF8Wfy4Jba0FBNFdvU1Z1aXM";
	    	iconIndex="17";
	    	break;
	     case 18:
	    	detailFileID="0B2IVF8Wfy4JbcXVadVpibGdqM28";
	    	iconIndex="18";
	    	break;
	     case 19:
	    	detailFileID="0B2IVF8Wfy4JbS3VEdm1nOXJvVjQ";
	    	iconIndex="19";
	    	break;
	     case 20:
	    	detailFileID="0B2IVF8Wfy4JbRHFmeVEyOUw4c0U";
	    	iconIndex="20";
	    	break;
	     case 21:
	    	detailFileID="0B2IVF8Wfy4JbM2tzel9sOHVjNjQ";
	    	iconIndex="21";
	    	break;
	     case 22:
	    	detailFileID="0B2IVF8Wfy4JbaGhSdUVyZkQtQjQ";
	    	iconIndex="22";
	    	break;
	     case 23:
	    	detailFileID="0B2IVF8Wfy4JbdHN0OWNZcGpnRmc";
	    	iconIndex="23";
	    	break;
	     case 24:
	    	detailFileID="0B2IVF8Wfy4JbTEdOUjdJR2ZUZ0U";
	    	iconIndex="24";
	    	break;
	     case 25:
	    	detailFileID="0B2IVF8Wfy4JbQjlpRGFLSnlJVkk";
	    	iconIndex="25";
	    	break;
	     case 26:
	    	detailFileID="0B2IVF8Wfy4JbWmxnYkdZcDBaaUk";
	    	iconIndex="26";
	    	break;
	     case 27:
	    	detailFileID="0B2IVF8Wfy4Jbdlp6d2pVaWloTFE";
	    	iconIndex="27";
	    	break;
	     case 28:
	    	detailFileID="0B2IVF8Wfy4JbNTB5TmlXbFNmakU";
	    	iconIndex="28";
	    	break;
	     case 29:
	        detailFileID="0B2IVF8Wfy4JbcnRvT2ZaOEVpakU";
	    	iconIndex="29";
	        break;
	    default :
	    	detailFileID="0B2IVF8Wfy4JbbElsc2l5X1NnQ3c";
	    	iconIndex="01";
	    	break;
	    }

        try
        {
        	String iconDir = getIconDirectory(true);
        	// The ._png suffix still ends in "png", so the cleanup loop below treats these files
        	// as icons.
        	File file = new File(iconDir, "icon"+iconIndex+"._png");
        	if(file.exists())
        	{
        		if(sizePx==-1)
        			sizePx = getIconSizePx(ctx);
        		if(sizePx==0)
        			return Drawable.createFromPath(file.getAbsolutePath());

        		Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
        		Bitmap resized = Bitmap.createScaledBitmap(bm, sizePx, sizePx, false);
        		bm.recycle();
        		return new BitmapDrawable(ctx.getResources(), resized);
        	}

        	// Remove icons of other levels and the old level image
        	try
        	{
        		File dir = new File(iconDir);
        		if(dir.exists())
        		{
        			for(File fp : dir.listFiles())
        			{
        				String name = fp.getName();
        				// current_level.png_ ends with an underscore, so neither test matches it
        				// and the fallback copy survives the cleanup.
        				if(name.startsWith("icon") && name.endsWith("png"))
        				{
        					if(!name.equals(file.getName()))
        						fp.delete();
        				}
        				else
        				if(name.equals("current_level.png"))
        					fp.delete();
        			}
        		}
        	}
        	catch(Exception e)
        	{
        		
        	}
        	
        	// Starts a download only when this icon name differs from the last one requested in
        	// this process. The completion callback copies the finished file into
        	// current_level.png_.
        	if(lastIconName==null || !file.getName().equals(lastIconName))
        	{
 		    	new DriveDownloader(detailFileID, 1, file.getName(),
 		    			(success, fp) -> copyToCurrentLevel(success, fp));
        		
        		lastIconName = file.getName();
        	}
        
        	// Fallback while the level's own icon is missing, sized by the same rules as above.
        	File levelFile = new File(iconDir, "current_level.png_");
        	if(levelFile.exists())
        	{
        		if(sizePx==-1)
        			sizePx = getIconSizePx(ctx);
        		if(sizePx==0)
        			return Drawable.createFromPath(levelFile.getAbsolutePath());

        		Bitmap bm = BitmapFactory.decodeFile(levelFile.getAbsolutePath());
        		Bitmap resized = Bitmap.createScaledBitmap(bm, sizePx, sizePx, false);
        		bm.recycle();
        		return new BitmapDrawable(ctx.getResources(), resized);
        	}
        }
        catch(Exception e)
        {
        	
        }
        
        return null;
    }

	// Keeps a copy of the downloaded icon as the fallback level image
	private static void copyToCurrentLevel(boolean success, File fp)
	{
		// A failed download leaves the previous fallback copy untouched.
		if(success)
		{
			try
			{
				// The copy is named current_level.png_ and placed beside the downloaded file;
				// getIconDrawable reads that name from the icon folder.
				File f = new File(fp.getParent(), "current_level.png_");

				try (FileChannel in = new FileInputStream(fp).getChannel();
						FileChannel out = new FileOutputStream(f).getChannel())
				{
					// Both channels close when the block ends, and any I/O error is ignored.
					in.transferTo(0, in.size(), out);
				}
			}
			catch(Exception e)
			{
				
			}
		}
	}

    /**
     * Uses the external cache when external storage is mounted, else the internal cache. Returns
     * null if either call throws.
     */
    static public File getCacheDirectory(Context ctx)
    {
    	File cacheDir=null;
 
    	try
    	{
        	if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        		cacheDir = ctx.getExternalCacheDir();
        	else
        		cacheDir = ctx.getCacheDir();
    	}
    	catch(Exception e)
    	{
    		
    	}
    	
    	return cacheDir;
    }
    
    /**
     * Removes each run from '<' through the next '>', tags and their contents alike. Text with no
     * '<' is returned as is. A '<' with no later '>' drops the rest of the string, so "a<b>c<d"
     * gives "ac".
     */
    static public String stripTags(String html)
    {
        if (html == null)
            return null;
        if (-1 == html.indexOf('<'))
            return html;
        int length = html.length();
        StringBuilder out = new StringBuilder(length);
        for (int i = 0; i < length; ++i)
        {
            char c = html.charAt(i);
            if (c == '<')
            {
                int nextGt = html.indexOf('>', i);
                if (-1 == nextGt)
                    return out.toString();
                i = nextGt;
                continue;
            }
            out.append(c);
        }
        
        return out.toString();
    }
    
    /**
     * Text put into a URL query as typed: spaces and '+' become %20, and & # ? are escaped so
     * that they cannot end the value. Other characters, Hangul among them, are left as they are.
     */
    public static String escapeQueryText(String text)
    {
        return text.replaceAll("[ +]", "%20").replace("&", "%26").replace("#", "%23").replace("?", "%3F");
    }

    /**
     * Shortens a meaning for display. It converts HTML to plain text and drops bracketed parts
     * ([], {}, 【】, <>, ()) with their brackets. It stops at the first ';' or ',' reached after
     * more than nLong characters are kept; separators reached earlier are kept. For "apple
     * (fruit); pear" with nLong 3, "apple " is kept, the parenthesis skipped, and the ';' ends the
     * scan, giving "apple". An opening bracket with no closing one ends the text there.
     */
    public static String truncateText(String str, int nLong)
    {
    	String html = toPlainText(str);
    	if(html==null)
    		return str;
    	StringBuilder szText = new StringBuilder(html.length());
    	for(int i=0; i<html.length(); ++i)
    	{
    		char ch = html.charAt(i);
    		if(ch==';' || ch==',')
    		{
    			if(szText.length()>nLong)
    				break;
    		}
    		else
    		if(ch=='[' || ch=='{' || ch=='【' || ch=='<' || ch=='(')
    		{
    			// Skip the bracketed part
    			int index;
    			if(ch=='[')
    				index = html.indexOf(']', i);
    			else
    			if(ch=='{')
    				index = html.indexOf('}', i);
    			else
    			if(ch=='【')
    				index = html.indexOf('】', i);
    			else
    			if(ch=='<')
    				index = html.indexOf('>', i);
    			else
    				index = html.indexOf(')', i);
    			if(index<0)
    				break;
    			i = index;
    			continue;
    		}
    		
    		szText.append(ch);
    	}
    	
    	return szText.toString().trim();
    }
    
	/**
	 * Resolves a folder under kor_memo.rc in the external storage root, or that root itself for a
	 * null name. Returns null when storage is not mounted, when the folder is missing and isCreate
	 * is false, or when mkdirs fails.
	 */
	private static String getDirectory(String folderTmpl, boolean isCreate)
	{
		String path = null;

		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "kor_memo.rc";
		else
			return null;
		
  		if(null != folderTmpl)
    		path += File.separator + folderTmpl;
    		   		
		File fp = new File(path);
		if(!fp.exists())
		{
			if(!isCreate)
				return null;
			if(!fp.mkdirs())
				return null;
		}
		return fp.getAbsolutePath();
	}
	
	static public String getDataDirectory(boolean create)
	{
		return getDirectory(null, create);
	}
	
	/**
	 * Typeface loaded from the m_fontTypeFace path. clearTypeface drops it so the next
	 * loadTypeface reads the preference again.
	 */
	static private Typeface cachedTypeface = null;
	
	static public void clearTypeface()
	{
		cachedTypeface = null;
	}
	
	/**
	 * Number of questions for the next test; showTestCountDialog sets it before calling its
	 * callback.
	 */
	static public int testCount=10;
	
	/**
	 * Color that the color picker's OK button reports. The change listener updates it, and being
	 * static it is shared by every picker dialog.
	 */
	static private int pickedColor;
	
	/**
	 * Locale forced on the app, or null to follow the system. applyLanguage fills it once from
	 * preferences, so later changes to UseLanguage are seen only after it is set back to null.
	 */
	static public Locale locale;
	
	/**
	 * UseLanguage codes: 0 keeps the system language, 1 is China, 2 is Taiwan, 3 is Japan, and
	 * anything else is English. The check against config.locale compares references, so a
	 * different Locale object with the same value still triggers updateConfiguration.
	 */
	static public void applyLanguage(Activity ctx)
	{
		if(locale==null)
		{
			SharedPreferences settings = ctx.getSharedPreferences("koreanmemo", Context.MODE_PRIVATE);

			int nattaUnai = settings.getInt("UseLanguage", 0);
			if(nattaUnai!=0)
			{
				switch(nattaUnai)
				{
				case 1:
					locale = Locale.CHINA;
					break;
				case 2:
					locale = Locale.TAIWAN;
					break;
				case 3:
					locale = Locale.JAPAN;
					break;
				default:
					locale = Locale.ENGLISH;
					break;
				}
			}
		}
		
		if(locale!=null)
		{
			try
			{
				Resources res = ctx.getResources();
				final Configuration config = res.getConfiguration();
				if(config.locale!=locale)
				{
					Locale.setDefault(locale);
					config.locale = locale;
					res.updateConfiguration(config,  res.getDisplayMetrics());
				}
			}
			catch(Exception e)
			{
				
			}
		}
	}

	/**
	 * Writes the forced locale into the configuration passed in and pushes it to the resources, so
	 * that configuration carries the chosen language. Does nothing when no locale is forced.
	 */
	public static void applyLocale(Activity ctx, Configuration config)
	{
		if(locale!=null)
		{
			try
			{
				config.locale = locale;
				Locale.setDefault(locale);
				Resources res = ctx.getResources();
				res.updateConfiguration(config,  res.getDisplayMetrics());
			}
			catch(Exception e)
			{
				
			}
		}
	}
	
	static public interface FinishCallback
	{
		void onFinish();
	}
	
	/**
	 * Sets testCount and then calls callback.onFinish, taking the first case that applies: the
	 * whole list when showAll is set; the stored test_count (default 10) when the m_bBtnTestCount
	 * preference is on; 10 when the list has at most 10 words; otherwise the user's pick from a
	 * dialog. An empty list shows a toast, and the callback is not called then, nor if anything
	 * throws.
	 */
	public static void showTestCountDialog(final Activity ctx, final boolean showAll, final FinishCallback callback)
	{
		try
		{
			if(VocabSession.getInstance().isCurrentEmpty())
			{
				showToastResource(ctx,R.string.no_data);
				return;
			}

			final int maxCount = VocabSession.getInstance().getCurrentList().size();
			
			if (showAll) 
			{
				KoreanMemoUtils.testCount = maxCount;			
				callback.onFinish();
				return;
			}
			SharedPreferences preferences = KoreanMemoUtils.getPreferences(ctx);
			
			boolean b = preferences.getBoolean("m_bBtnTestCount", false);
			if(b)
			{
				KoreanMemoUtils.testCount = preferences.getInt("test_count", 10);
				
				callback.onFinish();
				return;
			}

			// One option per started block of ten, capped at nine. 35 words give 34/10+1 = 4
			// options, the first 4 entries of test_num_array, and a list over 80 words gets all
			// nine.
			int numCount = (maxCount - 1) / 10 + 1;
			if(numCount>9)
				numCount = 9;
			
			if(numCount<=1)
			{
				KoreanMemoUtils.testCount = 10;			
				callback.onFinish();
				return;
			}
			
			// Only the first numCount labels are copied, so the resource array must hold at least
			// that many entries.
			final String[] item_test = new String[numCount];
			System.arraycopy(ctx.getResources().getTextArray(R.array.test_num_array), 0,
					item_test, 0, numCount);
	
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setTitle(R.string.test_items);
			builder.setIcon(R.drawable.quiz_item1);
	
			builder.setItems(item_test,
					(dialog, item) -> onTestCountSelected(maxCount, callback, dialog, item));
	
			builder.show();
		}
		catch(Exception e)
		{
			
		}
	}
			
	/**
	 * Maps the clicked row to a count: rows 0 to 7 give 10 to 80 (row 2 gives 30). Row 8, shown
	 * only when there are nine options, means the whole list.
	 */
	private static void onTestCountSelected(final int maxCount, final FinishCallback callback, final DialogInterface dialog, final int item)
	{
		dialog.dismiss();

  	    KoreanMemoUtils.testCount = (item!=8) ? ((item + 1) * 10) : maxCount;
		
		callback.onFinish();
	}
		
	/**
	 * Opens the private koreanmemo file that most settings here use. Several methods open it by
	 * name with mode 0, the value of MODE_PRIVATE.
	 */
	public static SharedPreferences getPreferences(Context ctx)
	{
		SharedPreferences sp = ctx.getSharedPreferences("koreanmemo",
				android.content.Context.MODE_PRIVATE);
		
		return(sp);
	}
	
	public static SharedPreferences.Editor getEditor(Context ctx)
	{
		SharedPreferences.Editor editor = getPreferences(ctx).edit();
		return(editor);
	}
	
	/**
	 * Applies the stored font to each view id. When no font is set and needFallback is true, the
	 * default typeface is used; otherwise the views are left alone. A missing id or a view that is
	 * not a TextView only skips that id, since each has its own try.
	 */
	public static void applyTypefaceToIds(Activity ctx, boolean needFallback, int[] idList)
	{
		Typeface tp = loadTypeface(ctx.getApplicationContext());
		if(needFallback && (tp==null))
			tp = Typeface.DEFAULT;
		if(tp!=null)
		{
			for(int id : idList)
			{
    			try
    			{
    				((TextView)ctx.findViewById(id)).setTypeface(tp);
    			}
    			catch(Exception e)
    			{
    			
    			}
			}
		}
	}
	
	/**
	 * Same font choice as applyTypefaceToIds, and null views are skipped. One try covers the whole
	 * loop, so an exception leaves the remaining views unchanged.
	 */
	public static void applyTypeface(Activity ctx, boolean needFallback, TextView...params)
	{
		Typeface tp = loadTypeface(ctx.getApplicationContext());
		if(needFallback && (tp==null))
			tp = Typeface.DEFAULT;
		if(tp!=null)
		{
			try
			{
				for(TextView tv : params)
				{
					if(tv!=null)
						tv.setTypeface(tp);
				}
			}
			catch(Exception e)
			{
			
			}
		}
	}
	
	/**
	 * Loads the font lazily from the m_fontTypeFace path. With no path, or when loading fails,
	 * nothing is cached and the preference is read again on the next call.
	 */
	static public Typeface loadTypeface(Context ctx)
	{
		if(cachedTypeface==null)
		{
			try
			{
				final SharedPreferences prefs = ctx.getSharedPreferences("koreanmemo",
						android.content.Context.MODE_PRIVATE);
		     	String fontPath = prefs.getString("m_fontTypeFace" , null);
				if(fontPath!=null)
				{
					cachedTypeface = Typeface.createFromFile(new File(fontPath));
				}
			}
			catch(Exception e)
			{
				
			}
		}
		return cachedTypeface;
	}

	/**
	 * Prepares user text for fromHtml: '=' and the full-width '＝' become '≈', newlines become
	 * <br>, and other control characters such as tabs and carriage returns are dropped. The regex
	 * then turns any <...> with no lowercase letter or '/' inside into full-width brackets.
	 * Lowercase tags such as the inserted <br> stay markup, while "<1>" or "<B>" show as text.
	 */
	static public String escapeForHtml(String text)
	{
		final StringBuffer output = new StringBuffer();
		int i;
		for (i = 0; i < text.length(); ++i)
		{
			if (text.charAt(i) == '=' || text.charAt(i)=='＝')
			{
				output.append('≈');
			}
			else 
			if (text.charAt(i) == '\n')
			{
				output.append("<br>");
			}
			else
			if(Character.isISOControl(text.charAt(i)))
			{
				continue;
			}
			else
				output.append(text.charAt(i));
		}

	
		String str =  output.toString();
		str = str.replaceAll("<([^a-z/]*?)>", "＜$1＞");
		
		return (str);
	}

	static public Spanned fromHtml(String html)
	{
		Spanned spanned;
		
		// FROM_HTML_MODE_LEGACY on API 24 and newer parses like the single-argument call used on
		// older versions.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
			spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
		else
			spanned = Html.fromHtml(html);
			
		return(spanned);
	}
	
	static public String toPlainText(String html)
	{
		if(html==null)
			return null;
		
        // Only text containing a closing tag is parsed. "a<br>b" or "a &amp; b" come back
        // unchanged and untrimmed.
        if(html.indexOf("</")==-1)
            return html;
		
        // Only this path converts entities and tags; trim also removes the newlines the conversion
        // adds around block tags such as <p>.
        Spanned spanned = fromHtml(html);
        
        return(spanned.toString().trim());
	}
	
	/**
	 * Looks up the string and shows it with showToast; an unknown resource id is ignored rather
	 * than thrown.
	 */
	public static void showToastResource(Context ctx, int resourceId)
	{
		try
		{
			String msg = ctx.getString(resourceId);
	        showToast(ctx, msg);
		}
		catch(Exception e)
		{
			
		}
	}
			
	/**
	 * 36 dp converted to pixels and truncated: density 2.0 gives 72, and 1.5 gives 54.
	 */
	private static int getIconSizePx(Context ctx)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		
		return (int)(metrics.density * 36.0);
	}
	

    /**
     * Not cached, unlike the notes, grammar and webdict folders, so storage is checked on every
     * call.
     */
    static public String getIconDirectory(boolean create)
    {
    	return getDirectory("icon", create);
    }

    static public String getNotesDirectory(boolean create)
    {
    	// Cached once it is non-null; a null result, from missing storage or create being false,
    	// is retried on the next call. Once cached, the create flag no longer matters.
    	if(notesPath==null)
    	{
    		notesPath = getDirectory("notes", create);
    	}
    	
    	return notesPath;
    }

    static public String getUserClassifyDirectory(boolean create)
    {
    	return getDirectory("user_classify", create);
    }

    
    static public String getVoiceDirectory(boolean create)
    {
    	return getDirectory("voice", create);
    }
    
    static public String getFontDirectory(boolean create)
    {
    	return getDirectory("font", create);
    }

	/**
	 * Shows a picker dialog that back or an outside touch cannot dismiss, and passes the chosen
	 * value to callback on OK; Cancel just closes it. A non-negative min on API 11 and up uses the
	 * platform NumberPicker, and other cases use CustomNumberPicker. The title reads "Range: min ~
	 * max", with prefix in parentheses when one is given.
	 */
	public static void showRangePicker(
			final Context ctx, 
			int min, int max, int value,
			final String prefix, 
			final ValueCallback callback)
	{
		RelativeLayout layout = new RelativeLayout(ctx);
		// The 150x150 size is in pixels; the picker is centred horizontally inside it.
		RelativeLayout.LayoutParams rLayoutParams = new RelativeLayout.LayoutParams(150, 150);
		RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
		lparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layout.setLayoutParams(rLayoutParams);

		AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
		
		if(!(min<0 || Build.VERSION.SDK_INT<11))
		{
			if (Build.VERSION.SDK_INT >= 11)
			{
				final NumberPicker np = new NumberPicker(ctx);
				np.setMaxValue(max);
				np.setMinValue(min);
				np.setValue(value);
				layout.addView(np, lparams);
	
				alert.setPositiveButton(R.string.ok,
						(dialog, itemValue) -> onRangePicked(np, callback, dialog, itemValue));
			}
		}
		else
		{
			final CustomNumberPicker np = new CustomNumberPicker(ctx);
			np.setMinValue(min);
			np.setMaxValue(max);
			np.setValue(value);
			layout.addView(np, lparams);
	
			alert.setPositiveButton(R.string.ok,
					(dialog, itemValue) -> onLegacyRangePicked(callback, np, dialog, itemValue));
		}
	
		String rng = "Range: " + min + " ~ " + max;
		if (prefix != null)
			rng += "(" + prefix + ")";
		alert.setTitle(rng);
		alert.setView(layout);
		alert.setCancelable(false)
				.setNegativeButton(R.string.cancel,
						(dialog, itemValue) -> onNegativeCancel(dialog, itemValue));
	
		alert.create().show();
	}
	
	private static void onRangePicked(final NumberPicker np, final ValueCallback callback, final DialogInterface dialog, final int itemValue)
	{
		// Clearing focus first makes the picker take in a value still being typed in its text
		// field before getValue reads it.
		np.clearFocus();
		if (callback != null)
			callback.onGetValue(np.getValue());
		dialog.dismiss();
	}
	
	private static void onLegacyRangePicked(final ValueCallback callback, final CustomNumberPicker np, final DialogInterface dialog, final int itemValue)
	{
 		if (callback != null)
			callback.onGetValue(np.getValue());
		dialog.dismiss();
	}

	private static void onNegativeCancel(final DialogInterface dialog, final int itemValue)
	{
		dialog.cancel();
	}

	public static void showColorPicker(
			Context ctx, 
			int centerColor, 
			final TaskCallback callback)
	{
		final Dialog dialog = new Dialog(ctx);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.pickcolor);

		Button okButton = (Button) dialog.findViewById(R.id.btnOK);
		okButton.setOnClickListener(view -> onOkClicked(dialog, callback, view));

		Button cancelButton = (Button) dialog.findViewById(R.id.btnCancel);
		cancelButton.setOnClickListener(view -> onCancelClicked(dialog, view));

		ColorPicker picker = (ColorPicker) dialog.findViewById(R.id.picker);
		OpacityBar opacityBar = (OpacityBar) dialog.findViewById(R.id.opacitybar);
		SaturationBar saturationBar = (SaturationBar) dialog.findViewById(R.id.saturationbar);
		ValueBar valueBar = (ValueBar) dialog.findViewById(R.id.valuebar);

		picker.addOpacityBar(opacityBar);
		picker.addSaturationBar(saturationBar);
		picker.addValueBar(valueBar);

		// Reset for each dialog, so OK with no change returns centerColor; the listener below then
		// follows every color the picker reports.
		pickedColor = centerColor;

		picker.setOldCenterColor(centerColor);
		picker.setOnColorChangedListener(color1 -> KoreanMemoUtils.setPickedColor(color1));
		picker.setShowOldCenterColor(true);

		dialog.show();
	}

	private static void setPickedColor(int color)
	{
        pickedColor =  color;
	}

	private static void onOkClicked(final Dialog dialog, final TaskCallback callback, final View view)
	{
		dialog.dismiss();
		// Reports the last color delivered to the change listener, or the dialog's starting color.
		callback.onTaskCompleted(pickedColor);
	}

	private static void onCancelClicked(final Dialog dialog, final View view)
	{
		dialog.cancel();
	}

	public static void showBelreVel(
				Context ctx,
				SharedPreferences settings,
				View anchor,
				boolean singleSelect,
				int currentStar,
				boolean wrapAround,
				StarSwatch.SwatchSelectListener listener)
	{
		// The multi-select argument is the inverse of singleSelect; 6, currentStar and wrapAround
		// pass straight through.
		BelreVelDialog dlg = new BelreVelDialog(ctx, settings, 6, currentStar, !singleSelect, wrapAround);
		
		dlg.setListener(listener);
	    dlg.showAt(anchor);
	}
	
    /**
     * Shows a short toast centred 50 px above the middle, with the launcher icon inserted before
     * the text. The toast's view is used as a LinearLayout, and if any step throws, no toast is
     * shown.
     */
    public static void showToast(Context ctx, String message)
    {
    	try
    	{
        	Toast toast = Toast.makeText(ctx, message, Toast.LENGTH_SHORT);

            toast.setGravity(Gravity.CENTER, 0, -50);
            LinearLayout toastLayout = (LinearLayout) toast.getView();
            
    		ImageView icon = new ImageView(ctx);
    		icon.setImageResource(R.drawable.ic_launcher);
    		toastLayout.addView(icon, 0);
    		
    		toast.show();
    	}
    	catch(Exception e)
    	{
    		
    	}
    }
    
    /**
     * 0 until loaded from preferences, 99 for premium, 2 for not premium; stored under the key
     * sitrverda.
     */
    private static int premiumState = 0;

    /**
     * Ignored while setLocked(true) is in effect. Otherwise updates the cached state and saves it
     * asynchronously with apply.
     */
    public static void setPremium(Context ctx, boolean premium)
    {
    	if(KoreanMemoUtils.locked)
    		return;
    	
    	premiumState = premium ? 99 : 2;

		SharedPreferences.Editor edt = ctx.getSharedPreferences("koreanmemo", 0).edit();
		edt.putInt("sitrverda", premiumState);
		edt.apply();
    }
    

    /**
     * While true, setPremium and setTrial return without changing the cached or stored flags.
     */
    static private boolean locked = false;
    
    /**
     * Reads the stored flag only while the cache is 0, and a missing key gives 2, not premium.
     * After that, only setPremium changes the result.
     */
    static public boolean isPremium(Context ctx)
    {
    	if(premiumState==0)
    		premiumState = ctx.getSharedPreferences("koreanmemo", 0).getInt("sitrverda", 2);
    	
    	return premiumState==99;
    }
    
    /**
     * Same scheme as premiumState: 0 unloaded, 99 trial, 3 not trial.
     */
    private static int trialState = 0;
    
    static public void setLocked(boolean lock)
    {
    	KoreanMemoUtils.locked = lock;
    }
    		   
    static public void setTrial(Context ctx, boolean trial)
    {
    	if(KoreanMemoUtils.locked)
    		return;

    	trialState = trial ? 99 : 3;

		SharedPreferences.Editor edt = ctx.getSharedPreferences("koreanmemo", 0).edit();
		edt.putInt("daolnwodeerf", trialState);
		edt.apply();
    }
    
    static public boolean isTrial(Context ctx)
    {
    	// A missing key gives 3, not trial; the stored value is read only while the cache is 0.
    	if(trialState==0)
    		trialState = ctx.getSharedPreferences("koreanmemo", 0).getInt("daolnwodeerf", 3);
    	
    	return trialState==99;
    }

	/**
	 * Sets a view background from the background_style preference. Style 1 draws a random vertical
	 * gradient, and style 2 loads the m_sBackground image sampled to the requested size. Any other
	 * style, or a style-2 image that is unset, missing or undecodable, gets a random resource from
	 * arrResIds. Errors are swallowed and leave the background as it was.
	 */
	public static void applyBackground(final Context ctx, final View view, int[] arrResIds, int reqWidth, int reqHeight)
	{
		try
		{
			SharedPreferences prefs = ctx.getSharedPreferences(
					"koreanmemo",
					android.content.Context.MODE_PRIVATE);
			int style = prefs.getInt("background_style", 0);

			Drawable drawable = null;

			if (style == 1)
			{
				// Start color has red 64 to 127 and green and blue 55 to 254. The end color swaps
				// green and blue and inverts them at 60%: with g 55 and b 255, the end is rgb(38,
				// 0, 120).
				int r = 64 + ((int) (Math.random() * 1024) % 64);
				int g = 0x37 + ((int) (Math.random() * 1024) % 200);
				int b = 0x37 + ((int) (Math.random() * 1024) % 200);
				int startColor = Color.rgb(r, g, b);
				int endColor = Color.rgb(38, (int) ((256.0 - b) * 0.6), (int) ((256.0 - g) * 0.6));

				drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{startColor, endColor});
				((GradientDrawable) drawable).setCornerRadius(0f);
			} else if (style == 2)
			{
				final String fileName = prefs.getString("m_sBackground", null);
				if ((fileName != null) && !fileName.equals(""))
				{
					if ((new File(fileName)).exists())
					{
						Bitmap bitmap = KoreanMemoUtils.decodeSampledBitmap(
								fileName, reqWidth, reqHeight);
						if (bitmap != null)
							drawable = new BitmapDrawable(ctx.getResources(), bitmap);
					}
				}
			}

			if (drawable != null)
			{
				// setBackground exists from API 16; older versions use setBackgroundDrawable.
				if (Build.VERSION.SDK_INT >= 16)
					view.setBackground(drawable);
				else
					view.setBackgroundDrawable(drawable);
			} else
				view.setBackgroundResource(arrResIds[((int) (Math.random() * 9) % arrResIds.length)]);
		}
		catch(Exception e)
		{

		}
	}

	/**
	 * When a store app is present, a RatingDialog with setLaunchCount(1) is shown first; the about
	 * dialog appears in either case. Its buttons show storage details, open the store page (only
	 * while a network is connected), and close.
	 */
	public static void showAboutDialog(final Activity act)
	{
		if (hasMarketActivity(act))
		{
			RatingDialog rateDialog = new RatingDialog(act);

			rateDialog.setLaunchCount(1).show();
		}

		String versionName = "version:";
		try
		{
			versionName += act.getPackageManager()
					.getPackageInfo(act.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e)
		{
			versionName += "Unknown";
		}
		AlertDialog.Builder ab = new AlertDialog.Builder(act);
		ab.setMessage(act.getString(R.string.about_content) + versionName);
		ab.setPositiveButton(R.string.store_place, (dialog, itemValue) -> showStorageInfo(act, dialog, itemValue));
		if(isNetworkConnected(act))
			ab.setNegativeButton(R.string.updateversion,
					(dialog, itemValue) -> onUpdateClicked(act, dialog, itemValue));
		ab.setNeutralButton(R.string.cancel, (dialog, itemValue) -> onNeutralCancel(dialog, itemValue));
		ab.show();
	}

	private static void onCloseCancel(final DialogInterface dialog, final int itemValue)
	{
		dialog.cancel();
	}

	private static void onNeutralCancel(final DialogInterface dialog, final int itemValue)
	{
		dialog.cancel();
	}

	private static void onUpdateClicked(final Activity act, final DialogInterface dialog, final int itemValue)
	{
		openMarket(act);
		dialog.dismiss();
	}

    /**
     * Builds a plain-text storage report: whether external storage is writable, the data folder,
     * and the size and date of the mark and score files and their .bak copies when present.
     * Without writable storage, it reports read-only or missing storage and the app's external
     * files folder. Resolving the data folder creates it when it is missing.
     */
    private static void showStorageInfo(Activity act, DialogInterface dialog, int itemValue)
    {
    	dialog.dismiss();
    	
    	String info = "";
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
        	info += "\nStorage info:";
        	info += "\n*.external storage writable";
        	
    		String path = KoreanMemoUtils.getDataDirectory(true);
        	if(path!=null)
        	{
        		info += "\n*.save path:"+path;
        		File fp = new File(path, "marks15.rc");
        		if(fp.exists())
        			info += "\n*.mark file:"+fp.getName()+", size:"+fp.length()+", date:"+SimpleDateFormat.getDateInstance().format(new Date(fp.lastModified()));
        		fp = new File(path, "marks15.bak");
        		if(fp.exists())
        			info += "\n*.backup mark file:"+fp.getName()+", size:"+fp.length()+", date:"+SimpleDateFormat.getDateInstance().format(new Date(fp.lastModified()));
        		fp = new File(path, "test_score.rc");
        		if(fp.exists())
        			info += "\n*.score file:"+fp.getName()+", size:"+fp.length()+", date:"+SimpleDateFormat.getDateInstance().format(new Date(fp.lastModified()));        		
        		fp = new File(path, "test_score.bak");
        		if(fp.exists())
        			info += "\n*.backup score file:"+fp.getName()+", size:"+fp.length()+", date:"+SimpleDateFormat.getDateInstance().format(new Date(fp.lastModified()));        		        				
        	}
        	else
        		info += "\n*.can not create dictdata_rm";
        	
        }
        else
        {
        	info += "\nStorage info:";
        	if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY))
        		info += "\n*.external storage readonly";
        	else
        		info += "\n*.no external storage";
   
        	File fp = act.getExternalFilesDir(null);
        	if(fp!=null)
        	{
        		info += "\n*.external file dir";
        		info += "\n*.file dir = "+fp.getAbsolutePath();
        	}
        	else
        		info += "\n*.no external file dir";
        }
		
    	AlertDialog.Builder builder = new AlertDialog.Builder(act);
    	
    	builder.setMessage(info).setNeutralButton(R.string.quit,
    		(mdialog, mitemValue)-> onCloseCancel(mdialog, mitemValue))
    			.show();
    	
     }

	/**
	 * True when some activity that handles a market: search URI belongs to a package whose name
	 * contains "android". The ComponentName is built only to record that a match was found.
	 */
	public static boolean hasMarketActivity(Context ctx)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri
				.parse("market://search?q=dummy"));
		PackageManager manager = ctx.getPackageManager();
		List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);

		ComponentName cn = null;
		final String googleActName = "android";
		for (ResolveInfo resInfo : infos)
		{
			ActivityInfo actInfo = resInfo.activityInfo;
			String packageName = actInfo.applicationInfo.packageName;
			if (!packageName.contains(googleActName))
				continue;
			cn = new ComponentName(packageName, actInfo.name);
			break;
		}

		return (cn != null);
	}

	public static String getGrammarDirectory(boolean create)
	{
		// Cached like the notes folder: a null result is retried, and once a path is set the
		// create flag is ignored.
		if(grammarPath==null)
			grammarPath = getDirectory("grammar", create);
		return (grammarPath);
	}

	public static String getWebdictDirectory(boolean create)
	{
		if(webdictPath==null)
			webdictPath = getDirectory("webdict", create);
		
		return (webdictPath);
	}

	public static interface ValueCallback
	{
         void onGetValue(int value);
	}

	public static interface TaskCallback
	{
        void onTaskCompleted(int color);
	}

	/**
	 * Chooses the checked or unchecked swatch image by bSpecial and tints it with the matching
	 * star color. A chosen_color of 0 leaves the image untinted, so starColors[0] is never applied
	 * here.
	 */
	static public void setStarImage(ImageView ib, int chosen_color, boolean bSpecial)
	{
		if(bSpecial)
			ib.setImageResource(R.drawable.star_check_swatch);
		else
			ib.setImageResource(R.drawable.star_uncheck_swatch);

		if(chosen_color==0)
			ib.clearColorFilter();
		else
			ib.setColorFilter(KoreanMemoUtils.getStarColor(chosen_color, bSpecial));

		ib.setBackgroundResource(R.drawable.iv_bg_oval);
	}
	
	/**
	 * Level names come from level_name_array; a level past the array's end uses its last name.
	 */
	public static String getLevelName(Context ctx, int i)
	{
		int j = countToLevel(i);
		String[] arr = ctx.getResources().getStringArray(R.array.level_name_array);
		return (arr[j < arr.length ? j : (arr.length-1)]);
	}

	/**
	 * Lower bounds match levelToCount: 1200 marks is level 4 (1000 to 1499). Counts under 100,
	 * negatives included, are level 0, and 1000000 or more is level 29.
	 */
	private static int countToLevel(int i)
	{
		return (i < 100) ? 0
				: (i < 250) ? 1
				: (i < 500) ? 2
				: (i < 1000) ? 3
				: (i < 1500) ? 4
				: (i < 2000) ? 5
				: (i < 3000) ? 6
				: (i < 4000) ? 7
				: (i < 5000) ? 8
				: (i < 6000) ? 9
				: (i < 7000) ? 10
				: (i < 8000) ? 11
				: (i < 9000) ? 12
				: (i < 10000) ? 13
				: (i < 12000) ? 14
				: (i < 15000) ? 15
				: (i < 20000) ? 16
				: (i < 25000) ? 17
				: (i < 30000) ? 18
				: (i < 40000) ? 19
				: (i < 50000) ? 20
				: (i < 75000) ? 21
				: (i < 100000) ? 22
				: (i < 150000) ? 23
				: (i < 200000) ? 24
				: (i < 300000) ? 25
				: (i < 500000) ? 26
				: (i < 750000) ? 27
				: (i < 1000000) ? 28
				: 29;
	}

	/**
	 * Returns the UseLanguage code, using the same codes as applyLanguage, and never returns 0. A
	 * stored 0 is resolved from the system locale: Chinese in CN gives 1, Chinese elsewhere 2,
	 * Japanese 3, and anything else 4, which applyLanguage treats as English.
	 */
	public static int getLanguageIndex(Context ctx)
	{
    	int nAttaUnai = KoreanMemoUtils.getPreferences(ctx).getInt("UseLanguage", 0);
		if(nAttaUnai==0)
		{
	    	String languageToLoad = ctx.getResources().getConfiguration().locale.getLanguage();
			// Chinese
	    	if(languageToLoad.equals("zh"))
	    	{
	    		String country = ctx.getResources().getConfiguration().locale.getCountry();
	    		if(country.equals("CN"))
	    			nAttaUnai = 1;
	    		else
	    			nAttaUnai = 2;
	    	}
	    	else
			// Japanese
	    	if(languageToLoad.equals("ja"))
	    	{
	    		nAttaUnai = 3;
	    	}
	    	else
	    	{
	    		nAttaUnai = 4;
	    	}
		}
		
		return(nAttaUnai);
	}

	/**
	 * Checks only the active network: no network, or one not connected, gives false.
	 */
	public static boolean isNetworkConnected(Context act)
	{
		ConnectivityManager connMgr = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnected());
	}

	/**
	 * Moves the list only when itemIndex is outside the visible rows, and the last visible row
	 * counts as outside. A null list or an out-of-range index does nothing.
	 */
	public static void scrollToPosition(ListView lv, int itemIndex)
	{
		if(lv==null)
			return;
		
		if(itemIndex<0 || itemIndex>=lv.getCount())
			return;
		
		int first = lv.getFirstVisiblePosition();
		int last = lv.getLastVisiblePosition();
		if(itemIndex<first)
		{
			lv.setSelection(itemIndex);
		}
		else
		if(itemIndex>=last)
		{
			lv.setSelection(itemIndex);
		}
	}
	
	/**
	 * Returns a festival greeting from mission_festival_array, or the generic mission_festivalday
	 * text when none applies. Matching runs only when the year check passes, the current time is
	 * not before mission_everyday (default now), and no mission_festival_ flag exists for today's
	 * year_month_day key. Entries have the form key=name, where key is "C" plus the solar
	 * month/day or "L" plus LunarDate's month-day string; the first match wins.
	 */
	public static String getFestivalMessage(Context ctx)
	{
		Date d = new Date(System.currentTimeMillis());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy", Locale.US);
		if(2014<Integer.valueOf(sdf.format(d)))
		{
			SharedPreferences sp = ctx.getSharedPreferences("koreanmemo", 0);
			long the_day = sp.getLong("mission_everyday", d.getTime());
			if((d.getTime()>=the_day) && !sp.getBoolean("mission_festival_"+(new SimpleDateFormat("yyyy_M_d", Locale.US)).format(d), false))
			{
				String key1 = "C"+(new SimpleDateFormat("M/d", Locale.US)).format(d);
				String key2 = "L";
				LunarDate lunarCalendar = new LunarDate(d); 
				// In a leap lunar month key2 stays a bare "L", so lunar entries with a month-day
				// do not match that day.
				if(!lunarCalendar.isLeapMonth()) 
					key2 += lunarCalendar.toMonthDayString(); 

				String[] festivals = ctx.getResources().getStringArray(R.array.mission_festival_array);
				
				for(String festival : festivals)
				{
					int nequ = festival.indexOf('=');
					if(nequ==-1)
						continue;
					String key = festival.substring(0, nequ);
					if(!key.equals(key1) && !key.equals(key2))							
						continue;
					// The message is the festival name placed between the mission_festival1 and
					// mission_flearn2 strings.
					return ctx.getResources().getString(R.string.mission_festival1)+festival.substring(nequ+1)+ctx.getResources().getString(R.string.mission_flearn2);
				}
			}
		}
		
		return ctx.getResources().getString(R.string.mission_festivalday);
	}

	/**
	 * Opens the app's store page. It uses the market: scheme when hasMarketActivity finds a store
	 * app and the https store page otherwise. NEW_TASK is needed because ctx may not be an
	 * activity.
	 */
	private static void openMarket(Context ctx)
    {
		if(hasMarketActivity(ctx))
    	{
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=com.jaldaren"));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
			ctx.startActivity(intent);
    	}
    	else
    	{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.jaldaren"));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
            ctx.startActivity(intent);
    	}
    }
}
