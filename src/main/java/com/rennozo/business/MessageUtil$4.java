package com.rennozo.business;

import android.content.Context;
import android.content.Intent;
import android.text.style.URLSpan;
import android.view.View;

import com.rennozo.app.WebViewLocal;
import com.rennozo.util.Log;

/**
 * Overriding onClick replaces URLSpan's default view action, so links open in WebViewLocal with
 * the stored url, not href.
 */
final class MessageUtil$4 extends URLSpan
{
	final Context context;
	final String url;
	
	MessageUtil$4(String href, Context context, String url)
	{
		super(href);
		this.context = context;
		this.url = url;
	}
	
	@Override
	public void onClick(View v)
	{
		if(Log.D()) Log.d(MessageUtil.logTag, "URLSpan.onClick");
		Intent intent = new Intent(context, WebViewLocal.class);
		intent.putExtra("extra_url", url);
		context.startActivity(intent);
	}
}
