package com.rennozo.app;

import android.widget.Toast;

import com.rennozo.R;

class ShowAddTodoErrorRunnable implements Runnable {
    final FlingMessagePopup owner;

    ShowAddTodoErrorRunnable(FlingMessagePopup owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Toast.makeText(this.owner.activity, R.string.network_exception_addtodo, 0).show();
    }
}
