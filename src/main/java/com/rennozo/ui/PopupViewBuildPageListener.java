/*
 * Supplies page content by having the mediator build each page.
 */
package com.rennozo.ui;

import com.rennozo.ui.fling.PageProvider;
import com.rennozo.ui.fling.PageView;

/**
 * 提供页面内容
 *
 */
class PopupViewBuildPageListener implements PageProvider {

    final PopupViewMediator mediator;

    PopupViewBuildPageListener(PopupViewMediator mediator) {
        this.mediator = mediator;
    }

    @Override
    public boolean fillPage(PageView page) {
        mediator.buildPage(page);
        // Always reports success, whatever buildPage did.
        return true;
    }

}
