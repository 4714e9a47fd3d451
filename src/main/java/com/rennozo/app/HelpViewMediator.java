/*
 * Supplies the pages of the help screen to SimpleViewMediator. Each page number from 0 to 2 gets
 * the help layout with its own picture and indicator image, taken from Help's arrays. A page
 * outside that range, or a null page, produces no view. Page changes need no extra handling.
 */
package com.rennozo.app;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rennozo.R;
import com.rennozo.ui.SimpleViewMediator;
import com.rennozo.ui.fling.PageView;
import com.rennozo.util.ImageUtils;
import com.rennozo.util.Log;

class HelpViewMediator extends SimpleViewMediator {
	
	final Help help;
	
	HelpViewMediator(Help _help, Context context, FrameLayout fl, int count) {
		super(context, fl, count);
		
		this.help = _help;
	}
	
	@Override
	protected View getView(PageView pageView) {
		View convertView = null;
		if (pageView != null) {
			int pageNum = pageView.getPageNumber();
			// The first page is built while the base constructor runs, before the help field is
			// set, so the screen is taken from the page's context.
			Help help = (Help) pageView.getContext();
			// Only three pages are built, so Help.helpImages and Help.circleImages need at least
			// three entries each.
			if (pageNum >= 0 && pageNum < 3) {
				if (Log.D())
					Log.d(help.logTag, "getView pageNum=" + pageNum);
				convertView = help.getLayoutInflater().inflate(
						R.layout.help, null);
				
				ImageView imgView = (ImageView)convertView.findViewById(R.id.img_help);
				ImageUtils.setImageResourceSafely(imgView, Help.helpImages[pageNum]);
				
				imgView = (ImageView)convertView.findViewById(R.id.img_circle);
				ImageUtils.setImageResourceSafely(imgView, Help.circleImages[pageNum]);
			}
		}
		return convertView;
	}
	
	@Override
	public void onPageChanged (PageView pageView) {
	}
}
