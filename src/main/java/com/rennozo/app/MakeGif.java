/*
 * Previews the first of a list of captured images for GIF making and sets up the title-bar buttons
 * that cancel or start the work. initWithBundle takes the image paths and a camera number from the
 * launching intent and fails when the path list is missing or empty. fillContent relies on that
 * list holding at least one path, because it decodes filePaths.get(0). rotateBitmap shrinks that
 * image to a pixel budget and turns it by an angle chosen from cameraNum. deleteTempDirectory
 * removes the GIF temp directory and everything under it.
 */
package com.rennozo.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.rennozo.BaseActivity;
import com.rennozo.R;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.Log;

import java.io.File;
import java.util.ArrayList;

public class MakeGif extends BaseActivity
{
    ImageView cameraView;
    private Button leftButton;
    Button rightButton;
    ImageView progressView;
    ImageView progressBackView;
    ViewGroup.LayoutParams progressLayoutParams;

    private int cameraNum;
    int progressStepWidth;
    /**
     * Starts empty but is replaced by the intent's list in initWithBundle, which may be a list of
     * any length.
     */
    ArrayList<String> filePaths = new ArrayList<String>();
    String gifPath;


    @Override
    protected int getLayoutResId()
    {
        return R.layout.make_gif;
    }

    @Override
    protected int getTitleResId()
    {
        return R.string.makegif;
    }

    @Override
    protected void fillContent()
    {
        cameraView = (ImageView) findViewById(R.id.camera);
        // BitmapFactory.decodeFile returns null for an unreadable file, and rotateBitmap passes
        // null straight through, so the preview can be set to no image.
        Bitmap bmp = rotateBitmap(BitmapFactory.decodeFile(filePaths.get(0)));
        cameraView.setImageBitmap(bmp);
        progressView = (ImageView) findViewById(R.id.progress);
        progressBackView = (ImageView) findViewById(R.id.progress_backcolor);
        progressLayoutParams = progressView.getLayoutParams();
    }

    @Override
    protected void setupButtons()
    {
        super.setupButtons();
        RelativeLayout barTop = (RelativeLayout) findViewById(R.id.panel_bartop);
        // The top panel bar is hidden on this screen; only the title-bar buttons set up below stay
        // visible.
        barTop.setVisibility(View.GONE);
        leftButton = (Button) findViewById(R.id.title_bar_left_button);
        leftButton.setText("取消");
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(new MakeGifCloseListener(this));
        rightButton = (Button) findViewById(R.id.title_bar_right_button);
        rightButton.setText("制作");
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setOnClickListener(new MakeGifStartListener(this));
    }

    @Override
    protected boolean initWithBundle(Bundle bundle)
    {
        Intent intent = getIntent();
        // A missing extra gives null, and an empty list is treated the same way; both make
        // initWithBundle return false.
        this.filePaths = intent.getStringArrayListExtra("filePaths");
        if (this.filePaths != null && this.filePaths.size() != 0)
        {
            // With no camera extra, cameraNum is 0, which selects the 90-degree rotation in
            // rotateBitmap.
            this.cameraNum = intent.getIntExtra("currentCameraNum", 0);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Each pass multiplies both sides by 3/5 until w*h*3 drops below 16777216 (2^24), and gives up
     * with null if the area falls under 2500. For example, 4000x3000 gives 36,000,000, which is
     * over the limit, so it becomes 2400x1800 = 12,960,000 and the loop stops with a scale of 0.6.
     */
    Bitmap rotateBitmap(Bitmap origin)
    {
        if (origin == null)
        {
            return null;
        }
        int w = origin.getWidth();
        int h = origin.getHeight();
        // Shrink the target size by 3/5 until it fits the memory budget
        while (w * h * 3 >= 16777216)
        {
            w = w * 3 / 5;
            h = h * 3 / 5;
            if (w * h < 2500)
                return null;
        }
        Matrix matrix = new Matrix();
        matrix.postScale((float) w / origin.getWidth(), (float) h / origin.getHeight());
        // Camera 0 is turned 90 degrees and any other camera number 270, after scaling.
        if (this.cameraNum == 0)
        {
            matrix.postRotate(90.0F);
        }
        else
        {
            matrix.postRotate(270.0F);
        }
        Bitmap newBM = null;

        try
        {
            // The matrix scales the whole of origin down to the reduced w and h, and then
            // rotates it.
            newBM = Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), matrix, true);
        } catch (OutOfMemoryError e)
        {
            // Out-of-memory and any other exception both end with null being returned.
            Log.e(this.logTag, "OutOfMemoryError", e);
            newBM = null;
        }catch (Exception e)
        {
        }

        return newBM;
    }


    final void deleteTempDirectory()
    {
        deleteDirectory(new File(CommonUtils.getGifTempDir()));
    }


    /**
     * Works depth-first, clearing subdirectories and files before the directory itself, because
     * java.io.File.delete removes only empty directories.
     */
    private void deleteDirectory(File dir)
    {
        if (Log.D())
            Log.d(this.logTag, "start delete directory " + dir.getName());

        if (dir.exists())
        {
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++)
            {
                if (files[i].isDirectory())
                {
                    deleteDirectory(files[i]);
                }
                else
                {
                    files[i].delete();
                }
            }
        }
        if (Log.D())
            Log.d(this.logTag, "success delete directory " + dir.getName());
        // This runs even when dir does not exist; File.delete then simply returns false.
        dir.delete();
    }

}
