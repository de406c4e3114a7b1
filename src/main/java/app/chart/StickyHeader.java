/*
 * Keeps a floating section separator and the list's title view aligned with list scrolling. The
 * separator is inflated into the host's overlay, and y -300 parks it off screen. updateHeader
 * records the header height and the hidden position above listTop, and onScroll then slides both
 * views from there. Call updateHeader before onScroll, or the offsets start from zero.
 */
package app.chart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltetix.contour.it.R;

public class StickyHeader {
	
	private  TextView separatorView, titleView;

	boolean visible;
	float startY, hiddenY, headerHeight = 0;
	/**
	 * Static, so every instance shares it; the caller must set it before updateHeader, which
	 * copies it into startY.
	 */
	public static float listTop;
	float scrollOffset = 0;
	boolean pinned = false;
	
	private Context context;
	private ItemActionListener host;
	
	public StickyHeader(Context context, ItemActionListener host) {
		this.context= context;
		this.host = host;
		visible = true;
		LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		separatorView = (TextView) inflator.inflate(R.layout.list_item_separator, null);
		separatorView.setY(-300);
		this.host.addOverlay(separatorView);
		separatorView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
		titleView = (TextView) host.findChildView(R.id.listTitle);
	}
	

	public void updateHeader(View header, int position, boolean isHeader, String text) {
		headerHeight = header.getHeight();
		pinned = isHeader;
		String title = (String) ((TextView) header.findViewById(R.id.listTitle)).getText();
		startY = listTop;
		// Example: listTop 100 and header height 40 give hiddenY 60; onScroll(25) then places the
		// separator at 85 and the title at -15.
		hiddenY = startY - headerHeight;
		if (visible) {
			separatorView.setText(title);
			separatorView.setY(pinned? startY: hiddenY);
			titleView.setY(pinned? 0 : -headerHeight);
		} 
		(pinned ? separatorView:titleView).setText(text);
	}
	
	public void hideHeader() {
		separatorView.setY(-300);
		titleView.setY(0);
	}
	
	public void setTitle(String title) {
		if (title != null && title.length() > 0)
			titleView.setText(title);
	}

	public void resetHeader(boolean animate) {
		separatorView.setY(-300);
		titleView.setY(0);
		if (animate)
			titleView.setText(separatorView.getText());
	}
	
	public void onScroll(float scrollOffset) {
		this.scrollOffset = scrollOffset;
		separatorView.setY(hiddenY + scrollOffset);
		titleView.setY(this.scrollOffset - headerHeight);
	}
	
}
