/*
 * Sends text to a web translation endpoint on an AsyncTask and hands the source and the translated
 * text to a callback on the main thread. translate makes a fresh instance for each request,
 * chooses a language pair from level and the device locale, and starts a GoogleTask.
 * translateGoogle and translateBaidu instead take a ready query fragment. Each task reads the
 * response into resultText in doInBackground; onPostExecute then calls deliver, which filters or
 * parses the text before calling the callback. sourceText, resultText and callback live on the
 * instance and are read by its tasks, so a second request on the same instance replaces the values
 * the first task reads.
 */
package com.belnovio;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public class Translator 
{
  public enum Engine {
    eGoogle,
    eBaidu,
  }
  public  interface TranslationCallback {
    void onTaskCompleted(String src,String dest);
  };

  private String sourceText = null;
  private String resultText = null;
  private TranslationCallback callback = null;

  public static void translate(Context context,Engine engine,int level,String src,TranslationCallback cb)
  {
      Translator	obj = new Translator();
      obj.translateWithEngine(context,engine,level,src,cb);
  }

  private void  translateWithEngine(Context context,Engine engine,int level,String src,TranslationCallback cb) 
  {
      sourceText = src;
      callback = cb;

      switch(engine)
      {
      // The eBaidu case starts no task, so no callback follows.
      case eBaidu:
          break;
      case eGoogle:
      default : 
          {
            String dir;
            // level picks the pair: 3 is Korean to Japanese, 4 is between English and Korean, and
            // any other value is Korean to Chinese.
            if( 3 == level ){ //JP
              dir = "&sl=ko&tl=ja";
            } else if( 4 == level ){ //US
              // Text counts as English when every char encodes to one byte in the default charset,
              // as plain ASCII does in UTF-8. So "hello" goes from en to ko, while Hangul text
              // goes from ko to en.
              boolean b = sourceText.getBytes().length == sourceText.length();
              if( b ) dir = "&tl=ko&sl=en";
              else    dir = "&sl=ko&tl=en";
            } else {
              // Simplified Chinese is used for a device locale in China, traditional Chinese
              // otherwise.
              boolean b = Locale.getDefault().getISO3Country().equalsIgnoreCase("CHN"); 
              if(b) dir = "&sl=ko&tl=zh-CN";
              else  dir = "&sl=ko&tl=zh-TW";
            }
          
            new GoogleTask().execute(dir);
          }
          break;
      }

  }

  private class GoogleTask extends AsyncTask<String,Void,Void> 
  {
      @Override
      protected Void doInBackground(String... type) 
      {
          fetch(type);
          return null;
      }

      protected Void  fetch(String ... type) {
          try {
              // computeTk supplies the tk value from the source text. type[0] carries the language
              // pair; the strings built in translateWithEngine begin with '&'.
              String up = SpeechTask.computeTk(sourceText);
              URL url = new URL("http://translate.google.com/translate_a/single?client=t"+ type[0] + "&dt=t&ie=UTF-8&oe=UTF-8&tk=" + up + "&q=" + URLEncoder.encode(sourceText,  "UTF-8"));

              URLConnection conn = url.openConnection();
              conn.setRequestProperty("User-Agent", "Something Else");

              BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
              try {
                // Only the first line of the response is kept.
                resultText = in.readLine();
              } finally {
                in.close();
              }

              // Drops the first two chars and cuts after the first "]]", keeping one ']'. For the
              // line [[["a","b"],["c","d"]],x this leaves ["a","b"],["c","d"].
              resultText = resultText.substring(2, resultText.indexOf("]]") + 1);

              StringBuilder sb = new StringBuilder();
              String[] parts = resultText.split("(?<!\\\\)\"");

              // Splitting on unescaped quotes puts the wanted texts at index 1, 5, 9 and so on. In
              // the example the pieces are [, a, ",", b, "],[", c, ",", d, ], which yields "ac".
              for (int i = 1; i < parts.length; i += 4) {
                sb.append(parts[i]);
              }
              // Turns each escaped \n into a newline, then drops the backslash before any other
              // escaped char.
              resultText = sb.toString().replace("\\n", "\n").replaceAll("\\\\(.)", "$1");
          } catch(Exception e) {
            e.printStackTrace();
            // Any failure leaves resultText null, which deliver then ignores.
            resultText = null;
          }
          return null;
      }

      @Override
      protected void  onPostExecute(Void result) {
        deliver(result);
      }

      protected void  deliver(Void result) {
          super.onPostExecute(result);
          if(callback != null )
          {
            // The callback fires only for a non-null result that differs from the source, so a
            // failed or unchanged translation produces no call.
            if( resultText != null && !resultText.equals(sourceText) ){
              callback.onTaskCompleted(sourceText, resultText);
            }
          }
      }
  }

  private class BaiduTask extends AsyncTask<String,Void,Void> 
  {
      @Override
      protected Void doInBackground(String... type) {
        fetch(type); return null;
      }

      protected Void  fetch(String ... type) {
          String  adgent = "Something Else";

          try {
              URL url = new URL("http://fanyi.baidu.com/v2transapi?" + type[0] + "&query=" + URLEncoder.encode(sourceText, "UTF-8"));
              URLConnection conn = url.openConnection();
              conn.setRequestProperty("User-Agent", adgent);

              InputStream in = conn.getInputStream();
              try {
                // The \A delimiter makes next return the whole stream as one token; an empty
                // stream leaves null.
                Scanner s = new Scanner(in).useDelimiter("\\A");
                resultText = s.hasNext() ? s.next() : null;
              } catch(Exception e) { }

              in.close();
          } catch(Exception e) { }
          return null;
      }

      @Override
      protected void  onPostExecute(Void result) {
        deliver(result);
      }

      protected void  deliver(Void result) {

          super.onPostExecute(result);
          if(callback != null )
          {
            // The do-while(false) lets each failed check break out to the single null-result
            // callback below.
            do {
              if(  resultText == null ) break;
              try {
                JSONObject jobject = new JSONObject(resultText);
                // resultText is reused to join each dst value of trans_result.data, one per line:
                // two entries with dst x and y give x, a newline, then y.
                resultText = "";
                if( jobject.has("trans_result") == false ) break;
                JSONArray jarry = jobject.getJSONObject("trans_result").getJSONArray("data");
                for( int i = 0; i < jarry.length(); ++i ){
                    try {
                      JSONObject tmpobj = jarry.getJSONObject(i);
                      if( tmpobj.has("dst") ){
                        if( resultText.length() >= 1 ){
                          resultText += "\n";
                        }
                        resultText += tmpobj.optString("dst");
                      }
                    } catch(Exception e) { }
                }//for
                if( resultText.length() > 0 ){
                  callback.onTaskCompleted(sourceText, resultText);
                  return;
                }
                break;
              } catch( Exception e ) { }
            } while( false );
            
            // Reached on a null response, unparsable JSON, a missing trans_result or no dst
            // values, so when callback is set this task always calls back exactly once.
            callback.onTaskCompleted(sourceText, null);
          }
      }
  }

  /**
   * The fields are set before the task starts because the task reads them on its background
   * thread; lang is appended to the query as given.
   */
  public void translateGoogle(String lang,String txt,TranslationCallback cb) 
  {
      sourceText = txt;
      callback = cb;
      new GoogleTask().execute(lang);
  }

  public void translateBaidu(String lang,String txt,TranslationCallback cb) 
  {
      sourceText = txt;
      callback = cb;
      new BaiduTask().execute(lang);
  }
}
