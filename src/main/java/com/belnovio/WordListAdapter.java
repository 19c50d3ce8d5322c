/*
 * Adapts a list of word maps to ListView rows showing the "Kr" word, the "Ch" or "UsI" meaning, a
 * star mark, a score/date label and a speak button. Every row edit (marks, the "dsp" flag, score,
 * date) is written straight into the shared item maps, followed by notifyDataSetChanged and, for
 * persistent changes, WordBook's dirty flag. Speaking uses SpeechTask when web search and web
 * speech are both on, otherwise the platform TextToSpeech engine, whose readiness onInit records
 * in VocabSession.enabled. Tapping the word, meaning, star or score label opens a dialog, popup,
 * picker or web search built from that row's map. Call release when finished so the TTS engine is
 * shut down.
 */
package com.belnovio;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtalix.WordActionDialog;
import com.dorrorio.to_web_activity;
import com.belrenex.VocabSession;
import com.belrenex.WordBook;
import com.words.koreans.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * WordListAdapter: BaseAdapter for displaying the vocabulary word list in the ListView.
 *
 * Displays each word row with: word name (Korean), meaning (Chinese/Japanese/English),
 * mark star icon, date/score label, and speak button.
 * Handles TTS speech synthesis via TextToSpeech and SpeechTask (web-based TTS).
 * Supports gesture detection for tap/long-press to open popup dialogs.
 * Row background color alternates between rowColors[2]/rowColors[3].
 */
public class WordListAdapter extends BaseAdapter implements TextToSpeech.OnInitListener, Html.ImageGetter {
    /**
     * Indices 0 and 1 are the word and meaning text colors; indices 2 and 3 are the backgrounds
     * for even and odd rows.
     */
    private int[] rowColors = { Color.BLACK, 0xff1c3c1c, Color.WHITE, 0xe0f7f7e3 };
    private boolean webSearchEnabled = false; // use web dictionary?
    private boolean useWebSpeak = true; // use web speech sythesizer to speak the word?
    /**
     * Set while a speak request is in progress and cleared two seconds later by resetSpeaking, so
     * taps inside that window are ignored.
     */
    private boolean speaking = false;
    private boolean chineseSoundEnabled = false; // play chinese sound?
    /**
     * Turned false the first time the engine rejects the meaning's locale; after that speakRow no
     * longer voices non-ASCII meanings.
     */
    private boolean japaneseFallbackOk = true;
    /**
     * Turned false the first time Locale.US is rejected; ASCII words then use whatever locale is
     * current, and ASCII meanings are skipped.
     */
    private boolean usEnglishOk = true;
	private TextToSpeech tts = null;
    private LayoutInflater inflater;
	private List<Map<String, String> > items;
	private float textSize = 2.0f;
	/**
	 * Mode 2 shows word and meaning with no switch button; mode 0 hides the meaning and mode 1
	 * hides the word unless the row has "dsp"; any other mode hides both unless "dsp" is set.
	 */
	private int displayMode = 2;
	private boolean showScore = true;
	private boolean showDate = true;
	private boolean showStars = true;
	private boolean useUsageSentence = false;
	/**
	 * Set by showMarkMenu and toggleMark, and read later by the setMark callback, so the mark menu
	 * knows which row it is editing.
	 */
	private HashMap<String, String> currentItem = null;
	private WordActionDialog popupView = null;
	private Typeface typeface = null;
    private UpdateListener updateListener = null;

    @SuppressWarnings("deprecation")
    private Spanned toSpanned(String html) {
        Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, this, null);
        } else {
            result = Html.fromHtml(html, this, null);
        }
        return result;
    }

    /**
     * Assumes every list entry is a HashMap; a different Map implementation would make this cast
     * throw. Returns null for a position outside the list.
     */
    private HashMap<String, String> getItemMap(int position) {
        return (HashMap<String, String>)getItem(position);
    }

    private void speakRow(int position, View target) {
        HashMap<String, String> item = getItemMap(position); if (item == null) return;
        String ww = item.get("Kr");
        if (ww != null && ww.length()>0) {
            // HTML markup is removed first, then commas, periods, tildes, hyphens and ellipses
            // become spaces, so the engines pause instead of reading the symbols aloud.
            ww = toSpanned(ww).toString().replaceAll("[,.~\\-\u2026]", " ");
        }

        // The delayed reset is only posted once the guard passes, so one tap schedules exactly one
        // reset.
        if (speaking) return;

        new Handler().postDelayed(this::resetSpeaking, 2000);
        speaking = true;

        String cc = null;
        // Language code shared by the SpeechTask call and the TTS locale choice below: 3 or 2 for
        // language indices 1 and 2, 5 for index 3, 0 for anything else.
        int s=2;
        if (chineseSoundEnabled) {
            String c = item.get( useUsageSentence && item.containsKey("UsI") ? "UsI" : "Ch" );
            int kmLangIndex = KoreanMemoUtils.getLanguageIndex(inflater.getContext());
            // For language indices 1 and 2 the meaning is cut to 4 through truncateText. If its
            // byte count differs from its char count, meaning non-ASCII text under UTF-8, Latin
            // letters, braces and parentheses are removed, so only the native script is read.
            if (kmLangIndex==1
                    ||kmLangIndex==2
                    ) {
                c = KoreanMemoUtils.truncateText(c, 4);
                if (c!=null && c.getBytes().length != c.length())
                    c = c.replaceAll("[a-zA-Z{}()]", "");
                s=( kmLangIndex==1? 3 : 2 );
            } else {
                c = KoreanMemoUtils.truncateText(c, 15);
                if (kmLangIndex==3) s = 5;
                else s = 0;
                // A period in the first five characters counts as a prefix and is dropped when it
                // sits before index 3 or the text starts with a, c, e, i, n, p or v. Example:
                // "adj.big" has i=3 and starts with 'a', so c becomes "big"; if one character or
                // none follows the dot, c is kept.
                int i = c != null ? c.indexOf('.') : -1;
                if (i!=-1 && i<5) {
                    char ch1 = Character.toLowerCase(c.charAt(0));
                    if (i<3 || ch1=='a' || ch1=='c' || ch1=='e' || ch1=='i'	|| ch1=='n'	|| ch1=='p'	|| ch1=='v') {
                        String ll = c.substring(i+1);
                        if (ll.length()>1) c = ll;
                    }
                }
            }
            cc = c;
            if (cc!=null) cc = cc.replaceAll("[,.~\\-\u2026]", " ");
        }

        if (webSearchEnabled && useWebSpeak) {
            if (ww!=null) {
                SpeechTask.stopPlayer();
                // Copies are needed because cc and s are reassigned above, and a lambda can
                // capture only effectively final locals.
                String textCh = cc;
                int langCodeCh = s;
                // Any clip still playing is stopped first. The word is fetched with code 4, and
                // its completion callback then speaks the meaning with code s, so both play in
                // order rather than over each other.
                new SpeechTask(inflater.getContext(), 4, ww, true,
                		() -> speakText(textCh, langCodeCh)).execute();
            }
        }
        else if (VocabSession.getInstance().enabled && tts != null) {
            if (ww!=null) {
                // Under a UTF-8 default charset, equal byte and char counts mean the text is pure
                // ASCII. Such words are voiced in US English. If that locale is refused,
                // usEnglishOk stays false and this and later ASCII words use the Korean voice.
                if (ww.getBytes().length == ww.length() && usEnglishOk) {
                    if (tts.setLanguage(Locale.US)>=0) {
                        tts.speak(ww, TextToSpeech.QUEUE_FLUSH, null);
                    } else {
                        usEnglishOk = false;
                        tts.setLanguage(Locale.KOREAN);
                        tts.speak(ww, TextToSpeech.QUEUE_FLUSH, null);
                    }
                    tts.setLanguage(Locale.KOREAN);
                }else{
                    tts.speak(ww, TextToSpeech.QUEUE_FLUSH, null);
                }
            }

            // Both meaning paths use QUEUE_ADD plus 750 ms of silence, so the meaning follows the
            // word after a pause instead of cutting it off as QUEUE_FLUSH would.
            if (chineseSoundEnabled && cc!=null) {
                // check for a latin_only cc
                if (cc.getBytes().length == cc.length() && usEnglishOk) {
                    if(tts.setLanguage(Locale.US)<0) {
                        usEnglishOk = false;
                    } else {
                        tts.playSilence(750, TextToSpeech.QUEUE_ADD, null);
                        tts.speak(cc, TextToSpeech.QUEUE_ADD, null);
                    }
                } else {
                    // Once a non-ASCII locale has failed, the method returns here, skipping the
                    // meaning for this tap and for all later ones.
                    if (!japaneseFallbackOk) return;
                    // Codes 2 and 3 select Locale.CHINA, 5 selects Locale.JAPAN and any other code
                    // selects Locale.US; a negative setLanguage result means the locale was
                    // refused.
                    if( (s==2
                                ||s==3)
                            ? tts.setLanguage(Locale.CHINA)<0 : 
                            (s==5)
                                ? tts.setLanguage(Locale.JAPAN)<0 :
                                tts.setLanguage(Locale.US)<0) {
                        japaneseFallbackOk = false;
                    } else {
                        tts.playSilence(750, TextToSpeech.QUEUE_ADD, null);
                        tts.speak(cc, TextToSpeech.QUEUE_ADD, null);
                    }
                }
                tts.setLanguage(Locale.KOREAN);
            }
        }
    }

    /**
     * Runs as the completion callback of the web word request. It checks chineseSoundEnabled
     * again, since the option can change while the word is still being fetched.
     */
    private void speakText(String query, int s) {
        if (chineseSoundEnabled && query!=null&&query.length()!=0
                ) {
            new SpeechTask(inflater.getContext(), s, query, true, null).execute();
        }
    }

    private void resetSpeaking() {
		speaking = false;
	}

	/**
	 * Stores the mark as a single digit character: a mark of 3 becomes "3". Does nothing when no
	 * row has been chosen through showMarkMenu or toggleMark.
	 */
	private void setMark(int mark) {
		if (currentItem != null) {
			currentItem.put("Mk", String.valueOf((char) (mark + '0')));
			WordBook.getInstance().setDirty(true);
			notifyDataSetChanged();
		}
		
	}

    /**
     * Any mark other than "0" is cleared to "0"; a missing or "0" mark becomes "3". Returning true
     * consumes the long click, so the star's short-click menu does not open as well.
     */
    private boolean toggleMark(int position, View target) {
		currentItem = getItemMap(position); if (currentItem == null) return true;
		
		if (currentItem.containsKey("Mk") && '0' != currentItem.get("Mk").charAt(0)) {
				currentItem.put("Mk", "0");
		} else {
			// no mark yet, set mark 3
			currentItem.put("Mk", "3");			
		}
		
		WordBook.getInstance().setDirty(true);
		notifyDataSetChanged();
		return true;
	}

    private void showMarkMenu(int position, View target) {
		currentItem = getItemMap(position); if (currentItem == null) return;

		int checked = 0;
		// Subtracting 48, the code of '0', turns the stored digit back into a number, so "3" gives
		// 3; with no "Mk" the menu opens with 0 selected.
		if (currentItem.containsKey("Mk")) checked = (int)currentItem.get("Mk").charAt(0)-48;
		
		KoreanMemoUtils.showBelreVel(inflater.getContext(), null, target, true, checked, true, this::setMark);
	}

    /**
     * Flips the presence of "dsp". In display modes other than 2, a flagged row shows both word
     * and meaning. No dirty flag is set, so the flag is not treated as a book change.
     */
    private void toggleHidden(int position, View target) {
        HashMap<String, String> item = getItemMap(position); if(null == item) return;
		
		if (item.containsKey("dsp")) {
			item.remove("dsp");
		}
		else {
			item.put("dsp", "1");
		}
		
		notifyDataSetChanged();
	}

    public WordListAdapter(Context context, List<Map<String, String>> items, float textSize) {
		this.inflater = LayoutInflater.from(context);
		this.items = items;
		this.textSize = textSize;
		
		// The engine starts asynchronously and reports through onInit, so speech by TTS works only
		// after that callback has run.
		tts = new TextToSpeech(context, this);
		
		// Network state is read once at this point; setSoundOptions is the only other place that
		// changes it.
		webSearchEnabled = KoreanMemoUtils.isNetworkConnected(context);
		SharedPreferences prefs = context.getSharedPreferences("koreanmemo", Context.MODE_PRIVATE);
		if (prefs != null) {
			useWebSpeak = prefs.getBoolean("UseWebSpeak", true);
			chineseSoundEnabled = prefs.getBoolean("web_chinese_snd", true);
		}
		popupView = new WordActionDialog(inflater.getContext());
		typeface = KoreanMemoUtils.loadTypeface(context);
	}
	
	/**
	 * Marks are stored 1-9 with "no mark" as 0, and bit mark-1 of matchMask selects which marks
	 * change. Example with matchMask 5 (binary 101) and setTo 0: marks 1 and 3 are removed, mark 2
	 * stays, unmarked rows stay. Returns the number of rows changed, and marks the book dirty only
	 * when that number is above zero.
	 */
	public int setMarkForMatching(int matchMask, int setTo) {
		int cc = 0;
		for (Map<String, String> mp : items) {
			if(null == mp) continue;
			int mark = 0;
			if (mp.containsKey("Mk")) {
				mark = (int)mp.get("Mk").charAt(0) - '0';
			}
			if ( setTo == mark) continue;
			// Unmarked rows ignore the mask and always receive a positive setTo; a mark equal to
			// setTo was already skipped above.
			if (mark == 0 && setTo > 0) {
			} else if (mark > 0) {
				if ((matchMask&(1 << (mark-1)))==0) continue;
			} else continue;					
			if (setTo > 0) {
				mp.put("Mk", String.valueOf((char) ( setTo + '0')));
			} else {
				mp.remove("Mk");
			}
			cc++;
		}
		if (cc>0) {
			WordBook.getInstance().setDirty(true);
		}
		return cc;
	}
	
	/**
	 * Stops speech and shuts down the engine. Clearing the field disables every TTS path guarded
	 * by tts != null.
	 */
	public void release() {		
		if (tts != null) {
			tts.stop();
			tts.shutdown();
			tts = null;
		}
	}
	
	public void setTextSize(float textSize, boolean update) {
		this.textSize = textSize;
		this.typeface = KoreanMemoUtils.loadTypeface(inflater.getContext());
		if (update) notifyDataSetChanged();
	}
	
	/**
	 * position is an index into rowColors, 0 to 3 as described at that field, and not a list row;
	 * other values throw ArrayIndexOutOfBoundsException.
	 */
	public void setRowColor(int position, int color, boolean update) {
		this.rowColors[position] = color;
		if (update) notifyDataSetChanged();
	}
	
	public void setDisplayMode(int mode, boolean update) {
		this.displayMode = mode;
		if (update) notifyDataSetChanged();
	}

    public void setUpdateListener(UpdateListener listener) {
		updateListener = listener;
	}
	
	/**
	 * The string "0" removes "So" from every row; any other value is written unchanged into every
	 * non-null row.
	 */
	public void setScore(String scoreStr, boolean update) {
		boolean clearScore = scoreStr.equals("0");
		
		for(Map<String, String> mp: items) {
			if (null == mp) continue;
			if (clearScore) {
				if(mp.containsKey("So")) {
					mp.remove("So");
				}
			} else {
				mp.put("So", scoreStr);				
			}
		}
		
		if (update) notifyDataSetChanged();
	}
	
	public void setItems(List<Map<String, String>> items) {
		this.items = items;
		notifyDataSetChanged();
	}
	

	public void clearHidden(boolean update) {
		for (Map<String, String> mp : items) {
			if (null == mp) continue;
			if (mp.containsKey("dsp")) {
				mp.remove("dsp");
			}
		}
		
		if (update) notifyDataSetChanged();
	}
	
	/**
	 * Matching entries are collected first and removed in one call afterwards, since removing
	 * during the for-each would throw ConcurrentModificationException.
	 */
	public void removeHidden(boolean update) {
        List<Map<String, String>> unorder_items = new ArrayList<>();
		
		for(Map<String, String> mp : items) {
			if (null == mp) continue;
			if (!mp.containsKey("Ne")) {
				// add items to be removed into List
				unorder_items.add(mp);
			}
		}
		// now remove all items in the List from the adapter's list
		items.removeAll(unorder_items);
		
		if (update) notifyDataSetChanged();
	}
	
	public void setPopupItemListener(boolean onTapModify, WordActionDialog.OnRemoveListener listener) {
		if (popupView != null) popupView.setOnRemoveListener(onTapModify, listener);
	}
	
	public void setPopupTouchListener(boolean editEnabled, boolean onTapModify, WordActionDialog.OnModifyListener modifyListener) {
		if (popupView != null) popupView.configure(editEnabled, onTapModify, modifyListener);
	}
	
	public void setSoundOptions(boolean useWebSpeak, boolean chineseSoundEnabled, boolean webSearchEnabled) {
		this.useWebSpeak = useWebSpeak;
		this.chineseSoundEnabled = chineseSoundEnabled;
		this.webSearchEnabled = webSearchEnabled;
	}
	
	public void setShowScore(boolean showScore, boolean update) {
		this.showScore = showScore;
		if (update) notifyDataSetChanged();
	}
	
	public void setShowDate(boolean showDate, boolean update) {
		this.showDate = showDate;
		if (update) notifyDataSetChanged();
	}
	
	public void setShowStars(boolean showStars, boolean update) {
		this.showStars = showStars;
		if (update) notifyDataSetChanged();
	}
	public void setShowUsage(boolean showUsage, boolean update) {
		this.useUsageSentence = showUsage;
		if (update) notifyDataSetChanged();
	}	
	/**
	 * An empty string removes "Da" from every row; any other string is written to every row as is.
	 */
	public void setDate(String dateString, boolean update) {
		boolean clearDate = dateString.equals("");
		
		for(Map<String, String> mp: items){
			if (clearDate) {
				if(mp.containsKey("Da")) {
					mp.remove("Da"); 
				}
			} else {
				mp.put("Da", dateString); 
			}
		}
		
		if (update) notifyDataSetChanged();
	}

	public int getCount() {
		if (items != null) return items.size();
		else return 0;
	}

    /**
     * Called by Html for each <img> tag that getView writes. The first source character picks the
     * icon: '1' note_book, '2' arrow_right, anything else (the "3" tag) no_wifi. A 'C' in second
     * place stacks user_upright over it. Either result is sized as a square of star_button_size
     * pixels.
     */
    @Override
    public Drawable getDrawable(String arg0) {
        int resId = R.drawable.no_wifi;

        switch (arg0.charAt(0)) {
            case '2':
                resId = R.drawable.arrow_right;
                break;
            case '1':
                resId = R.drawable.note_book;
                break;
        }

        Drawable drawable = ContextCompat.getDrawable(inflater.getContext(), resId);

        // Bounds are set on the whole LayerDrawable so both layers are drawn at the same square
        // size.
        if (arg0.length()>1 && arg0.charAt(1)=='C') {
            resId = R.drawable.user_upright;
            Drawable drawable2 = ContextCompat.getDrawable(inflater.getContext(), resId);
            LayerDrawable layers = new LayerDrawable(new Drawable[]{drawable, drawable2});
            layers.setBounds(0, 0,
                    inflater.getContext().getResources().getDimensionPixelSize(R.dimen.star_button_size),
                    inflater.getContext().getResources().getDimensionPixelSize(R.dimen.star_button_size));

            return layers;
        } else {
            drawable.setBounds(0, 0, inflater.getContext().getResources().getDimensionPixelSize(R.dimen.star_button_size),
                    inflater.getContext().getResources().getDimensionPixelSize(R.dimen.star_button_size));

            return drawable;
        }
    }

	/**
	 * Returns null instead of throwing when the list is null or the position is out of range,
	 * which lets callers test for null.
	 */
	public Object getItem(int position) {
		return items != null ? 
				(position >= 0 && position < items.size()) ?
						items.get(position) : null : null;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * A recycled row must end up with every visible property set again, which is why each
	 * visibility below is assigned in both branches.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemViewHolder holder;
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.dict_row, parent, false);
			
			holder = new ItemViewHolder();
            holder.word = convertView.findViewById(R.id.ItemName);
            holder.meaning = convertView.findViewById(R.id.ItemInfo);
            holder.number = convertView.findViewById(R.id.ItemNumber);
            holder.star = convertView.findViewById(R.id.ivStar);
            holder.speechButton = convertView.findViewById(R.id.ItemSpeechBtn);
            holder.switchButton = convertView.findViewById(R.id.ItemSwitchTag);

			convertView.setTag(holder);
		}
		else
			holder = (ItemViewHolder) convertView.getTag();
		
		if (items == null) {
			return convertView;
		}

		HashMap<String, String> item = (HashMap<String, String>) items.get(position);
		if (item != null) {
			String ww = item.get("Kr");
            String cc = item.get(useUsageSentence && item.containsKey("UsI") ? "UsI" : "Ch");
			
			holder.word.setTextColor(rowColors[0]);
			holder.meaning.setTextColor(rowColors[1]);

            // Meaning text is only replaced when non-empty; a recycled row may keep stale text
            // here, but the check further down hides the view in that case.
            if (cc != null && cc.length()>0 ) {
                holder.meaning.setText(toSpanned(cc));
            }

			if(typeface != null) {
				holder.word.setTypeface(typeface);
				holder.meaning.setTypeface(typeface);
			}

			boolean addedToKmap = false;
			// addedToKmap stays false in mode 2, but mode 2 shows word and meaning anyway, so the
			// flag has no effect there.
			if (displayMode != 2) {
				addedToKmap = item.containsKey("dsp");
				holder.switchButton.setVisibility(View.VISIBLE);
				holder.switchButton.setOnClickListener(v -> toggleHidden(position, v));
			}
			else {
				holder.switchButton.setVisibility(View.GONE);
			}

            boolean canOpen = false;
            // Example: in mode 1 a row without "dsp" hides the word and shows the meaning; after
            // toggleHidden adds "dsp", both are shown.
            if (displayMode != 0 && displayMode != 2 && !addedToKmap) {
                holder.word.setVisibility(View.GONE);
            } else {
                holder.word.setVisibility(View.VISIBLE);

                // check if exisits offline
                String imgTag;
                // Picks the icon tag and whether a tap on the word opens a search: "1" for a word
                // file present offline, "2" when it can be searched on the web, "3" when neither
                // is possible, in which case canOpen stays false.
                if(popupView.hasWordFile(ww)) {
                    imgTag = "1";
                    canOpen = true;
                } else if(!webSearchEnabled) {
                    imgTag = "3";
                } else {
                    imgTag = "2";
                    canOpen = true;
                }

                if (VocabSession.getInstance().isShowUsi() && item.containsKey("UsI")) {
                    imgTag += "C"; // 2 characters
                }
                if(null != ww && ww.length()>0) {
                    // The tag is appended to the word as an inline image after an en space, so the
                    // icon becomes the last character of the TextView text; GestureTouchListener
                    // relies on this to tell icon taps from word taps.
                    ww = ww + "&ensp;<img src=" + imgTag + "/>";

                    holder.word.setText(toSpanned(ww));
                    holder.word.setOnTouchListener(new GestureTouchListener(position, canOpen));
                }
            }

			if (displayMode != 1 && displayMode != 2 && !addedToKmap) {
				holder.meaning.setVisibility(View.GONE);
			} else {
				holder.meaning.setVisibility(View.VISIBLE);

				if(webSearchEnabled) {
					holder.meaning.setClickable(true);
					holder.meaning.setOnTouchListener(new WebSearchTouchListener(position));
				}
			}

			// The word is always drawn two units larger than the meaning.
			holder.word.setTextSize(textSize+2);
			holder.meaning.setTextSize(textSize);

			// These checks run after the mode logic, so an empty word or meaning stays hidden even
			// if the mode above made it visible.
			if (null == ww || ww.length()==0) {
				holder.word.setVisibility(View.GONE);
			}
			if (null == cc || cc.length()==0) {
				holder.meaning.setVisibility(View.GONE);
			}
			
			// A "So" value that is not a number leaves scoreNum at 0 but is still shown as text.
			// With showDate the date goes on a second line, as in "-3\n04/12".
			if (showScore) {
				int scoreNum = 0;
				String scoreStr = "";
				try {
					if (item.containsKey("So")) {
						scoreStr = item.get("So");
						scoreNum = Integer.valueOf(scoreStr);
					}
				} catch (Exception e) {
				}
				if (showDate && item.containsKey("Da")) {
					scoreStr += "\n" + item.get("Da");
				}
				
				holder.number.setText(scoreStr);

				// Example: "-7" is drawn red, "-2" in the 0xffff00ff color, and "12", "0" or a
				// non-numeric score in blue.
				if (scoreNum <= -5) {
					holder.number.setTextColor(Color.RED);
				} else if (scoreNum < 0) {
					holder.number.setTextColor(0xffff00ff);
				} else {
					holder.number.setTextColor(Color.BLUE);
				}
			} else if (showDate && item.containsKey("Da")) {
				holder.number.setText(item.get("Da"));
				holder.number.setTextColor(Color.BLUE);
			} else {
				holder.number.setText("");
			}			
			// The listener is cleared when neither score nor date is shown, so an empty label on a
			// recycled row does not open the dialog.
			holder.number.setOnClickListener((showScore || showDate) ? new ScoreDateDialogListener(position) : null);
			holder.number.setVisibility(View.VISIBLE);
			
			if (showStars) {
				holder.star.setVisibility(View.VISIBLE);
				int checked = 0;

				if (item.containsKey("Mk")) {
					// Same digit decoding as showMarkMenu; with no "Mk" the star is drawn
					// unchecked.
					checked = (int)item.get("Mk").charAt(0)-48;
				}
				KoreanMemoUtils.setStarImage(holder.star, checked, true);
				holder.star.setOnClickListener(v -> showMarkMenu(position, v));
				holder.star.setOnLongClickListener(v -> toggleMark(position, v));
			} else {
				holder.star.setVisibility(View.GONE);
			}
			// The button is offered if either path could speak; speakRow decides at tap time which
			// path it takes.
			if (VocabSession.getInstance().enabled || (useWebSpeak && webSearchEnabled)) {
				holder.speechButton.setVisibility(View.VISIBLE);
                holder.speechButton.setOnClickListener(v -> speakRow(position, v));
			} else {
				holder.speechButton.setVisibility(View.GONE);
			}	
		}
		
		// Backgrounds alternate by position: row 0 uses rowColors[2], row 1 rowColors[3], row 2
		// rowColors[2] again.
		convertView.setBackgroundColor(rowColors[position % 2 + 2]);
		return convertView;
	}

    /**
     * Holds the six child views found once per inflated row and is stored as the row's tag, so
     * recycled rows skip the findViewById lookups.
     */
    private class ItemViewHolder {
        TextView word;
        TextView meaning;
        TextView number;
        ImageView star;
        Button speechButton;
        Button switchButton;
    }
	
	/**
     * Touch listener on the meaning TextView that opens a web search
     * for the word under the released touch point.
     */
    @SuppressLint("ClickableViewAccessibility")
	private class WebSearchTouchListener implements View.OnTouchListener {
		private int position;

        WebSearchTouchListener(int position) {
			this.position = position;
		}

        @Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				TextView textView = (TextView)v;
				Layout layout = textView.getLayout();
				int x = (int)event.getX();
				int y = (int)event.getY();
				
				if (layout != null) {
					// The touch point becomes a character offset into the laid-out meaning. The
					// plain text below has the same length, since each stripped symbol is replaced
					// by exactly one space, so the offset also indexes searchString.
					int line = layout.getLineForVertical(y);
					int offset = layout.getOffsetForHorizontal(line, x);
					HashMap<String, String> item = getItemMap(position);
					if (item == null) return true;
					
					String searchString = item.get(useUsageSentence && item.containsKey("UsI") ? "UsI" : "Ch");
					
					if(searchString == null || searchString.length() == 0) 
						return true;

					int len = 0;
					int j = 0, k, i = 0;
					searchString = toSpanned(searchString).toString().replaceAll("[,;()]", " ");
					k = searchString.length();
					// j becomes the index after the last space before offset, and k the first
					// space at or after it, or the string end. Example: "to eat food" with offset
					// 4 finds the space at 2 (j=3), then the space at 6 (k=6), so the target is
					// "eat". At offset 0 the loop never runs and the whole string is used.
					for(i=searchString.length();-1 != i && len < offset; ) {
						i = searchString.indexOf(" ", len+1);
						if(-1 != i) {
							if(i < offset) {
								j = i+1;
							}
							else {
								k=i;
								break;
							}
						}
						len = i;
					}
					
					// One trailing period, comma, semicolon or question mark is dropped from the
					// word's end.
					char c =  searchString.charAt(k-1);
					if(c == '.' || c == ',' || c == ';' || c == '?') k--;
					
					if(j < k) {
						String target = searchString.substring(j, k);
						// Only the text after the last period is kept, so "n.apple" searches for
						// "apple".
						int dot = target.lastIndexOf(".");
						if(-1 != dot) {
							target = target.substring(dot+1);
						}
						
						if(webSearchEnabled) {
							Intent intent=new Intent(inflater.getContext(), to_web_activity.class);
							Bundle bundle=new Bundle();
							bundle.putString("searchkey", target);
							intent.putExtras(bundle);
							inflater.getContext().startActivity(intent);
						}
					}
				}
			}
			return true;
		}
	}
	
	/**
	 * Tells taps from long presses by itself, using the down position and time, instead of relying
	 * on the view's click handling. showPopup is the canOpen value from getView.
	 */
	private class GestureTouchListener implements View.OnTouchListener
	{
		private int downX = 0;
		private int downY = 0;
		private long downTime = 0;
		private int position;
		private boolean showPopup;

        GestureTouchListener(int position, boolean showDict) {
			this.position = position;
			this.showPopup = showDict;
		}

        @SuppressLint("ClickableViewAccessibility")
        @Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			int intX = (int)motionEvent.getX();
			int intY = (int)motionEvent.getY();
			
			switch(motionEvent.getActionMasked()) 
			{
				case MotionEvent.ACTION_DOWN:
				{
					downX = intX;
					downY = intY;
					downTime = System.currentTimeMillis();
					break;
				}
				case MotionEvent.ACTION_UP:
				{
					//check if it was a click
					if(Math.abs(intX - downX)<=5 && Math.abs(intY - downY)<=5) {
						// A press within 5 pixels that lasts over 1000 ms counts as a long press
						// and opens the word; longer movements are ignored as scrolls.
						if (System.currentTimeMillis() - downTime > 1000) {
							//long press
							HashMap<String, String> item = getItemMap(position);
							if (item != null && popupView != null)
								popupView.openWord(item);
							break;
						}
							
						TextView widget = (TextView) view;
						Layout layout = widget.getLayout();
						if(layout != null && popupView != null) {
							intX = (int)motionEvent.getX();
							intY = (int)motionEvent.getY();
							int line = layout.getLineForVertical(intY);
							int offset = layout.getOffsetForHorizontal(line, intX);
							// The word text ends in the image character added by getView. An
							// offset before that last character is a tap on the word and opens a
							// web search only when showPopup is true; a tap on the icon always
							// shows the popup.
							int KorWordLen = widget.getText().toString().length();

							HashMap<String, String> item = getItemMap(position);
							if (item != null) {
								if(KorWordLen -1> offset) {
									if (showPopup) {
										popupView.openWebSearch(item);
									}
								} else {
									popupView.show(view, item);
								}
							}								
						}							
					}
					
					break;
				}
				default:
					break;
			}
			
			// Every event is consumed, so the TextView's own click and selection handling never
			// sees these touches.
			return true;
		}		
	}

	/**
	 * TTS counts as usable only if the engine started and accepted Locale.KOREAN; any failure or
	 * exception disables it through the shared VocabSession flag and shows a toast.
	 */
	@Override
	public void onInit(int status) {
		try {
			if (status == TextToSpeech.SUCCESS && tts != null) {
				int result = tts.setLanguage(Locale.KOREAN);
				
				VocabSession.getInstance().enabled = (result >= 0);
			} else {
				Toast.makeText(inflater.getContext(), R.string.speak_err, Toast.LENGTH_LONG).show();
				VocabSession.getInstance().enabled = false;
			}
		} catch (Exception e) {
			Toast.makeText(inflater.getContext(), R.string.speak_err, Toast.LENGTH_LONG).show();
			VocabSession.getInstance().enabled = false;
		}		
	}
	
	private static void setButtonNumber(Button btn, int num) {
		try {
			btn.setText(String.valueOf(num));
		} catch (Exception e1) {
		}			
	}

	private static void cancel(DialogInterface dialog, int which){
		dialog.cancel();
	}
	
	/**
	 * Months are compared as year*12+month and days are ignored. An earlier month shows the
	 * infinity sign; otherwise the zero-based month is shown plus one, so month 0 and day 5 give
	 * "01/05".
	 */
	private static void updateDateButton(Button btn, int startMonth, DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		String s = (year * 12 + monthOfYear < startMonth) ? "\u221e" : 
			String.format(Locale.getDefault(), "%02d/%02d", monthOfYear + 1, dayOfMonth);
		btn.setText(s);
	}
	
    /**
     * Builds a score-and-date dialog whose buttons hold the edited values as their text; nothing
     * is written to the item until OK calls saveMemo.
     */
    private class ScoreDateDialogListener implements View.OnClickListener {
        private int position;

        ScoreDateDialogListener(int position) {
    		this.position = position;
    	}    	
    	private void showDatePicker(Button btn, View target) {
			try {
				java.util.Calendar cm = java.util.Calendar.getInstance(); 
				int year = cm.get(java.util.Calendar.YEAR);
				int month = cm.get(java.util.Calendar.MONTH);
				int day = cm.get(java.util.Calendar.DAY_OF_MONTH);
				
				// Sets the cutoff nine months before the current month. If the current month is
				// March, any date before June of the previous year shows as the infinity sign.
				int startMonth = year * 12 + month - 9;
                final DatePickerDialog.OnDateSetListener dateListener = (DatePicker view, int year2, int month2, int dayOfMonth) -> updateDateButton(btn, startMonth, view, year2, month2, dayOfMonth);

				// Show a date picker preset to today
				new DatePickerDialog(inflater.getContext(), 
						dateListener, 
						year, month, day).show();
			} catch (Exception e) {
			}
		}

        /**
         * Button text that is not a number, including an empty score button, saves a score of 0.
         * The trimmed date text, including "" or the infinity sign, goes to WordBook.setAnswer,
         * and then the list and the update listener are refreshed.
         */
        private void saveMemo(Button btnScore, Button btnDate, DialogInterface dialog, int which) {
			int score = 0;
			String date;
			
			try {
				score = Integer.valueOf(btnScore.getText().toString().trim());
			} catch (Exception e1) {
			}

			try {
				date = btnDate.getText().toString().trim();
				HashMap<String, String> item = getItemMap(position);
				if (item != null) {
					WordBook.getInstance().setAnswer(item, score, date);
				}
				
				notifyDataSetChanged();
				
				if (updateListener != null) {
					updateListener.onUpdate();
				}
			}
			catch (Exception e) {
			}
		}

        /**
         * Starts the picker at the current button value, or 0 if that is not a number, within the
         * range -20 to 60. The chosen number goes back into the button text only.
         */
        private void showScorePicker(Button btn, View view) {
			int val = 0;
			try {
				val = Integer.valueOf(btn.getText().toString().trim());
			}
			catch (Exception e) {}
			
			KoreanMemoUtils.showRangePicker(inflater.getContext(), -20, 60, val, "score", value -> setButtonNumber(btn, value));
		}
		
    	/**
    	 * Returns without a dialog when the row no longer exists; empty buttons mean the item has
    	 * no "So" or "Da" yet.
    	 */
    	@Override
    	public void onClick(View v) {
			HashMap<String, String> item = getItemMap(position);
    		if (item == null) return;
            LinearLayout layout = new LinearLayout(inflater.getContext());
            layout.setOrientation(LinearLayout.VERTICAL);

            LinearLayout scoresLayout = new LinearLayout(inflater.getContext());
            scoresLayout.setOrientation(LinearLayout.HORIZONTAL);
            TextView tv = new TextView(inflater.getContext());
            tv.setText(R.string.test_score);
            scoresLayout.addView(tv);

            Button btnScore = new Button(inflater.getContext());
            if (item.containsKey("So")) {
                btnScore.setText(item.get("So"));
            }

            btnScore.setOnClickListener(view -> showScorePicker(btnScore, view));
            scoresLayout.addView(btnScore);
            layout.addView(scoresLayout);

            LinearLayout dateLayout = new LinearLayout(inflater.getContext());
            dateLayout.setOrientation(LinearLayout.HORIZONTAL);
            tv = new TextView(inflater.getContext());
            tv.setText(R.string.test_date);
            dateLayout.addView(tv);

            Button btnDate = new Button(inflater.getContext());
            if (item.containsKey("Da")) {
                btnDate.setText(item.get("Da"));
            }
            btnDate.setOnClickListener(view -> showDatePicker(btnDate, view));
            dateLayout.addView(btnDate);

            layout.addView(dateLayout);

            new AlertDialog.Builder(inflater.getContext())
                    .setView(layout)
                    .setPositiveButton(R.string.ok,
                            (dialog, which) -> saveMemo(btnScore, btnDate, dialog, which))
                    .setNegativeButton(R.string.cancel,
                            (dialog, which) -> cancel(dialog, which)).show();
    	}
    	
    }

    /**
     * Notified after a score or date is saved from the row dialog, so the owner can react to the
     * changed item.
     */
    public interface UpdateListener {
        void onUpdate();
    }
}
