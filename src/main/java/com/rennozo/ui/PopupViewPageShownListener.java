/*
 * Keeps the mediator's currentSelected in step with the page that is on screen.
 */
package com.rennozo.ui;

import com.rennozo.ui.fling.PageEventObserver;
import com.rennozo.ui.fling.PageView;
import com.rennozo.util.Log;

/**
 * 页面显示事件
 *
 *  1. 记录当前选择的页面
 *  2. 页面变化时通知
 */
class PopupViewPageShownListener implements PageEventObserver {

    final PopupViewMediator mediator;

    PopupViewPageShownListener(PopupViewMediator mediator) {
        this.mediator = mediator;
    }

    @Override
    public void onPageShown(PageView page) {
        if(Log.D()) Log.d(PopupViewMediator.TAG, "onPageShown id="+page.pageKey);

        // 记录当前选中页
        if(mediator.currentSelected != page) {
            // Pages compare by reference, so showing the same page again changes nothing; the
            // field is set before onPageChanged so the mediator already sees the new page.
            mediator.currentSelected = page;

            mediator.onPageChanged(page);
        }
    }

}
