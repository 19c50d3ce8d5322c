/*
 * Shows a popup holding a grid of test methods next to an anchor view, and reports the method the
 * user picks. The grid order comes from the "TestPickerList" preference string, and each confirmed
 * pick rewrites it with that method first. showAt sizes the popup for the screen, places it below
 * or above the anchor, points an arrow at the anchor, picks an animation style and starts the grid
 * animation. A click dismisses the popup and opens the test count dialog, whose callback saves the
 * order and then calls the listener set through setItemListener.
 */
package com.valtalix;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnovio.KoreanMemoUtils;
import com.jaldaren.memory_test_activity;
import com.jaldaren.run_word_hdltest_activity;
import com.jaldaren.test_one_handle;
import com.taltarix.bubble_pop_activity;
import com.taltarix.compete_activity;
import com.taltarix.little_word_activity;
import com.taltarix.puzzle_word_activity;
import com.taltarix.spell_seven_activity;
import com.words.koreans.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

public class TestPickerPopup extends BasePopup {
	/**
	 * Each constant's ordinal is what gets stored in "TestPickerList", so reordering or inserting
	 * constants changes which method a saved list refers to.
	 */
	enum TestMethod{
		eGame1(test_one_handle.class, 1, R.drawable.icon_question, R.string.test_method_1, true),
		eGame2(little_word_activity.class, 0, R.drawable.icon_little_word, R.string.test_method_2, false),
		eGame3(run_word_hdltest_activity.class, 1, R.drawable.icon_run_word, R.string.test_method_3, true),
		eGame4(test_one_handle.class, 2, R.drawable.icon_type_word, R.string.test_method_4, true), 
		eGame5(run_word_hdltest_activity.class, 2, R.drawable.icon_exchange, R.string.test_method_5, true), 
		eGame6(memory_test_activity.class, 1, R.drawable.icon_purble_pairs2, R.string.test_method_6, false), 
		eGame7(memory_test_activity.class, 2, R.drawable.icon_purble_pairs1, R.string.test_method_7, false), 
		eGame8(compete_activity.class, 0, R.drawable.icon_compete, R.string.test_method_8, false), 
		eGame9(bubble_pop_activity.class, 0, R.drawable.icon_bubble, R.string.test_method_9, false), 
		eGame10(spell_seven_activity.class, 0, R.drawable.icon_spell_seven, R.string.test_method_10, false), 
		eGame11(puzzle_word_activity.class, 0, R.drawable.icon_puzzle_word, R.string.test_method_11, false);
		
		Class<?> testClass;
		/**
		 * Passed unchanged to the listener as the players argument. Several constants share one
		 * activity class and differ only in this value.
		 */
		int players;
		int iconRes;
		int titleRes;
		/**
		 * Its negation is passed to showTestCountDialog when the method is clicked.
		 */
		boolean requiresUnlock;
		TestMethod(Class<?> c, int players, int iconRes, int titleRes, boolean requiresUnlock){
			this.testClass = c;
			this.players = players;
			this.iconRes = iconRes;
			this.titleRes = titleRes;
			this.requiresUnlock = requiresUnlock;
		}
		
		public int getIconRes(){return iconRes;}
		public int getTitleRes(){return titleRes;}
	}
	
	private Animation animation;
	private int index;
	
	private String title;
	
	private LayoutInflater inflater;
	private GridView gridView;
	private ImageView arrowUp;
	private ImageView arrowDown;
	
	private int alignment;
	private boolean animationEnabled;
	
	private ItemSelectedListener itemListener;
	

	/**
	 * A null title makes the constructor return before the inflater, animation and views are
	 * created. In that case no content view is set up.
	 */
	public TestPickerPopup(Context context, String title) {
		super(context);
		
		if (title==null) {
			return;
		}
		
		this.title = title;
		
		inflater = (LayoutInflater)context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		animation = AnimationUtils.loadAnimation(context, R.anim.rail);
		// overshooting curve for the grid's entry animation
		animation.setInterpolator(t -> {
			// Maps input 0..1 onto a downward parabola. At t=0 the value is 1.2-1.21=-0.01, it
			// peaks at 1.2 near t≈0.71, and at t=1 it is 1.2-0.2025≈0.998, so the grid overshoots
			// before settling.
			t *= 1.55f;
			t -= 1.1f;
			return 1.2f - t * t;
		});
		
		setupView(R.layout.test_picker_dialog);
		
		// 1 = left, 2 = right, 3 = center, 4 = follows the anchor position
		alignment = 4;
		animationEnabled = true;
		index = 0;
	}
	
	public interface ItemSelectedListener {
		void onItemSelected(Class<?> _class, int _players, String testName);
	}
	
	/**
	 * Builds the title bar and grid only when the layout contains the grid view. The content view
	 * is set in either case.
	 */
	private void setupView(int layoutResID) {
		contentView = inflater.inflate(layoutResID, null);
		gridView = (GridView) contentView.findViewById(R.id.gv_test_picker);
		arrowDown = (ImageView) contentView.findViewById(R.id.arrow_down);
		arrowUp = (ImageView) contentView.findViewById(R.id.arrow_up);
		
		if (gridView != null) {
			contentView.findViewById(R.id.title_bar).setVisibility(View.VISIBLE);
			TextView txt = (TextView) contentView.findViewById(R.id.test_title);
			txt.setText(title);
			
			gridView.setVisibility(View.VISIBLE);			
			TestPickerAdapter adapter = new TestPickerAdapter();
			gridView.setAdapter(adapter);
			gridView.setOnItemClickListener((a, v, i, id) -> onGridItemClick(a, v, i, id));
		}
		
		setContentView(contentView);
	}
	
	/**
	 * Chooses a slide style from the arrow direction. arrow_down means the popup sits above the
	 * anchor, so it gets a PopUp style; otherwise it gets a PopDown style.
	 */
	private void applyAnimationStyle(int screenWidth, int popupTargetXOffset, int anchorOrientRes) {
		ImageView arrow = (anchorOrientRes == R.id.arrow_down ? arrowDown : arrowUp);
		int arrowWidth = arrow.getMeasuredWidth();
		
		// Shifts the anchor's centre by half the arrow width so the comparisons below use the
		// arrow's left edge.
		popupTargetXOffset -= (arrowWidth / 2);
		
		switch (this.alignment) {
		case 1:
			popup.setAnimationStyle((anchorOrientRes == R.id.arrow_down) ? R.style.Animations_PopUpMenu_Left
					: R.style.Animations_PopDownMenu_Left);
			break;

		case 2:
			popup.setAnimationStyle((anchorOrientRes == R.id.arrow_down) ? R.style.Animations_PopUpMenu_Right
					: R.style.Animations_PopDownMenu_Right);
			break;

		case 3:
			popup.setAnimationStyle((anchorOrientRes == R.id.arrow_down) ? R.style.Animations_PopUpMenu_Center
					: R.style.Animations_PopDownMenu_Center);
			break;

		// Splits the screen into quarters. With width 1080 the bounds are 270 and 810, so an
		// anchor centre of 600 with a 40px arrow gives 580 and the center style.
		case 4:
			if (popupTargetXOffset <= screenWidth / 4) {
				popup.setAnimationStyle((anchorOrientRes == R.id.arrow_down) ? R.style.Animations_PopUpMenu_Left
						: R.style.Animations_PopDownMenu_Left);
			}
			else if (popupTargetXOffset > screenWidth / 4
					&& popupTargetXOffset < 3 * (screenWidth / 4)) {
				popup.setAnimationStyle((anchorOrientRes == R.id.arrow_down) ? R.style.Animations_PopUpMenu_Center
						: R.style.Animations_PopDownMenu_Center);
			}
			else {
				popup.setAnimationStyle((anchorOrientRes == R.id.arrow_down) ? R.style.Animations_PopUpMenu_Right
						: R.style.Animations_PopDownMenu_Right);
			}
		}
	}
	
	/**
	 * Dismisses first, then asks for the count. The method is saved and reported only from the
	 * dialog's callback, and any failure, such as a context that is not an Activity, is silently
	 * dropped.
	 */
	private void onGridItemClick(AdapterView<?> a, View v, int i, long id) {
		this.dismiss();
		try{
			TestMethod method = (TestMethod) gridView.getAdapter().getItem(i);
			KoreanMemoUtils.showTestCountDialog((Activity) context, !method.requiresUnlock, () -> onMethodChosen(method));
		}catch(Exception ex){}
	}
	
	private void onMethodChosen(TestMethod method)
	{
		try{
			TestPickerAdapter adapter = (TestPickerAdapter)gridView.getAdapter();
			adapter.saveSelection(method);
			if (itemListener!=null) {
				itemListener.onItemSelected(method.testClass, method.players, context.getString(method.getTitleRes()));
			}
		}catch(Exception ex){}
	}
	
	/**
	 * The last parameter receives the popup height from showAt. With orient 0, the first ternary
	 * selects arrowDown and the second selects arrowUp, so both arrows end up hidden.
	 */
	private void positionArrow(int anchorOrientRes, int anchorVertCenterXOff, int popupw){
		ImageView arrow = (anchorOrientRes == R.id.arrow_up ? arrowUp : arrowDown);
		ImageView hideArrow = (anchorOrientRes == R.id.arrow_up ? arrowDown : arrowUp);
		
		if (anchorOrientRes != 0) {
			arrow.setVisibility(View.VISIBLE);
			int arrowWidth = arrow.getMeasuredWidth();
			// Centres the arrow on the anchor's x offset inside the popup.
			int x = anchorVertCenterXOff - (arrowWidth / 2);
			// A down arrow sits at the popup's bottom edge and an up arrow at its top.
			int y = (anchorOrientRes != R.id.arrow_up) ? popupw - arrow.getMeasuredHeight() : 0;

			try {
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(arrow.getLayoutParams());
				param.setMargins(x, y, 0, 0);
				arrow.setLayoutParams(param);
			} catch (Exception ex) {
			}
		}
		else {
			arrow.setVisibility(View.INVISIBLE);
		}

		hideArrow.setVisibility(View.INVISIBLE);
	}
	
	public void showAt(View anchor) {
		try {

			// Prepared before measuring, so the window exists before its width and height are set.
			preparePopup();
			
			int[] location = new int[2];

			anchor.getLocationOnScreen(location);

			Rect anchorRect = new Rect(location[0], location[1],
					location[0] + anchor.getWidth(), location[1]
							+ anchor.getHeight());

			contentView.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

			DisplayMetrics metrics = new DisplayMetrics();
			windowManager.getDefaultDisplay().getMetrics(metrics);
			int screenWidth = metrics.widthPixels;
			int screenHeight = metrics.heightPixels;
			int popupWidth = 0;
			if (screenHeight>screenWidth) {//portrait
				// In portrait on a 1080x1920 screen, the popup is 864px wide with 3 columns. In
				// landscape it is 90% of the width with 5 columns.
				popupWidth = (int) (screenWidth * 0.8f);
				gridView.setNumColumns(3);
			}else{//landscape
				popupWidth = (int) (screenWidth * 0.9f);
				gridView.setNumColumns(5);
			}
			
			//determine the width first
			popup.setWidth(popupWidth);
			
			// Measured after the width and column count are set, so the measured height reflects
			// how many rows the grid wraps into.
			contentView.measure(0, ViewGroup.LayoutParams.WRAP_CONTENT);
			
			int popupHeight = contentView.getMeasuredHeight();

			// Caps the popup at three quarters of the screen height. The grid then has to scroll
			// within that height.
			if (popupHeight > screenHeight * 0.75f) {//limited height
				popupHeight = (int)(screenHeight * 0.75f);
				popup.setHeight(popupHeight);
			}
						
			int xPos = 0;
			
			if (screenWidth>popupWidth) {//limited width
				
				// Centres the popup first (xPos 108 in the 1080 example). If the anchor centre
				// lies left of the popup, the popup starts at the anchor's left edge; if it lies
				// right of the popup, the popup ends at the anchor's right edge.
				xPos = (screenWidth - popupWidth)/2;
				
				if (anchorRect.centerX() < (xPos)) {
					xPos = anchorRect.left;
				}
				else if ((xPos + popupWidth) < anchorRect.centerX()) {
					xPos = (anchorRect.right-popupWidth);
				}
			}			
			
			// The default stays vertically centred with orient 0 and no arrow when the popup fits
			// neither below nor above the anchor.
			int yPos =	(screenHeight - popupHeight) / 2;
			int orient = 0;
			
			// Below the anchor is preferred. Above is used only when the space above the anchor is
			// larger than the popup height.
			if (anchorRect.bottom + popupHeight < screenHeight) {
				yPos = anchorRect.bottom;
				orient = R.id.arrow_up;
			}
			else if (anchorRect.top > popupHeight) {
				yPos = anchorRect.top - popupHeight;
				orient = R.id.arrow_down;
			}
			
			positionArrow(orient, anchorRect.centerX()-xPos, popupHeight);

			applyAnimationStyle(screenWidth, anchorRect.centerX(), orient);
			
			// offset by the root view's screen position when the anchor belongs to another context
			if (this.context != anchor.getContext()) {
				int[] rootPos = new int[2];
				anchor.getRootView().getLocationOnScreen(rootPos);

				// Only positive root offsets are subtracted, which turns screen coordinates into
				// coordinates relative to the anchor's window.
				if (rootPos[0] > 0) {
					xPos = xPos - rootPos[0];
				}
				if (rootPos[1] > 0) {
					yPos = yPos - rootPos[1];
				}
			}

			// show window
			popup.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
			
			if (animationEnabled)
				gridView.startAnimation(animation);
			
		} catch (Exception ex) {
		}
	}
	
	public void setItemListener(ItemSelectedListener listener){
		itemListener = listener;
	}
	
	/**
	 * Holds the display order of the methods and persists it when a method is chosen.
	 */
	private class TestPickerAdapter extends BaseAdapter{
		ArrayList<TestMethod> methods = new ArrayList<>();
		public TestPickerAdapter(){
			SharedPreferences pReader = KoreanMemoUtils.getPreferences(context);
			// Reads a comma-separated list of ordinals such as "2,0,1,3,4,5,6,7,8,9,10,".
			// StringTokenizer skips the trailing comma.
			String tmethod = pReader.getString("TestPickerList", "");
			StringTokenizer token = new StringTokenizer(tmethod, ",");
			while(token.hasMoreTokens()){
				String num = token.nextToken();
				int inum = Integer.parseInt(num);
				methods.add(TestMethod.values()[inum]);
			}
			
			// A stored list with fewer entries than there are constants, including an empty one,
			// is replaced by declaration order.
			if (methods.size()<TestMethod.values().length) {
				methods.clear();
				List<TestMethod> list =  Arrays.asList(TestMethod.values());
				methods.addAll(list);
			}
		}
		
		/**
		 * Reached from each item view's own click listener and mirrors onGridItemClick.
		 */
		private void onItemClick(int i, View view){
			TestPickerPopup.this.dismiss();
			try{
				TestMethod method = (TestMethod) TestPickerPopup.this.gridView.getAdapter().getItem(i);
				KoreanMemoUtils.showTestCountDialog((Activity) context, !method.requiresUnlock,() -> onMethodSelected(method));
			}catch(Exception ex){}
		}
		
		private void onMethodSelected(TestMethod method){
			try{
				saveSelection(method);
				if (itemListener!=null) {
					itemListener.onItemSelected(method.testClass, method.players, context.getString(method.getTitleRes()));
				}
			}catch(Exception ex){}
		}
		
		// stores the order with the chosen method first
		void saveSelection(TestMethod method){
			SharedPreferences.Editor editor = KoreanMemoUtils.getEditor(context);				
			StringBuilder sb = new StringBuilder();
			sb.append(method.ordinal());
			sb.append(",");
			for (int i = 0; i < methods.size(); i++) {
				if (methods.get(i)!=method) {
					sb.append(methods.get(i).ordinal());
					sb.append(",");
				}
			}
			editor.putString("TestPickerList", sb.toString());
			editor.apply();
		}
		
		@Override
		public final int getCount() {
			return methods.size();
		}

		@Override
		public final Object getItem(int position) {
			// Returns null past the end, and getView then leaves the view unbound.
			if (position<methods.size()) {
				return methods.get(position);
			}
			return null;
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}
		
		private class ViewHolder {
			public ImageView icon;
			public TextView title;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;
			// Views are recycled. The holder is created once per inflated view, and icon, title
			// and click target are rebound on every call.
			if (view==null) {
				view = inflater.inflate(R.layout.menuaction_item_horizontal, parent, false);
				holder = new ViewHolder();
				holder.icon = (ImageView) view.findViewById(R.id.iv_icon);
				holder.icon.setPadding(3, 3, 3, 3);
				holder.title = (TextView) view.findViewById(R.id.tv_title);
				holder.title.setTextColor(Color.BLACK);
				holder.title.setTextAppearance(context, android.R.style.TextAppearance_Small);
				holder.title.setMaxLines(2);
				holder.title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
				view.setTag(holder);
			}
			else {
				holder = (ViewHolder) view.getTag();
			}
			
			TestMethod method = (TestMethod) getItem(position);
			if (method!=null) {
				holder.icon.setImageResource(method.getIconRes());
				holder.title.setText(method.getTitleRes());
				// The listener is replaced on each bind, so a recycled view always reports its
				// current position.
				view.setOnClickListener(v -> onItemClick(position, v));
			}
			
			return view;
		}
	}
	
}
